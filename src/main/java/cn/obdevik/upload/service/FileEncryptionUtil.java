/*
 * Converts file content to and from Base64 text. Encoding reads an uploaded MultipartFile fully
 * into memory. It returns an in-memory MockMultipartFile with the same field name, original
 * filename and content type, but with Base64 bytes as content. Decoding reads a file of Base64
 * text and writes the raw bytes to a new temporary file, so decoding a saved encoded upload
 * restores the original bytes.
 */
package cn.obdevik.upload.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

import org.springframework.mock.web.MockMultipartFile;
import org.springframework.web.multipart.MultipartFile;

public class FileEncryptionUtil {

    /**
     * Output grows by about a third: every 3 input bytes become 4 ASCII characters, so a 300-byte
     * file yields 400 bytes, padded with '=' when the length is not a multiple of 3.
     */
    public static MultipartFile encodeMultipartFileToBase64(MultipartFile originalFile) throws Exception {

        // 读取原始文件的byte[]结果
        byte[] originalFileContent = originalFile.getBytes();


        // 使用Base64工具类，将原始文件的byte[]结果编码为Base64编码的byte[]
        byte[] encodedFileContent = Base64.getEncoder().encode(originalFileContent);

        // 使用 MockMultipartFile 创建一个模拟的 MultipartFile 对象
        MultipartFile encodedFile = new MockMultipartFile(
                originalFile.getName(),
                originalFile.getOriginalFilename(),
                originalFile.getContentType(),
                encodedFileContent
        );

        return encodedFile;
    }


    /**
     * Throws IllegalArgumentException if the content is not valid Base64. Nothing here deletes the
     * returned temporary file, so the caller owns its cleanup.
     */
    public static File decodeFileFromBase64(File originalFile) throws IOException {

        // 读取原始文件内容
        byte[] encodedFileContent = Files.readAllBytes(originalFile.toPath());

        // 使用Base64工具类，将编码后的文件内容解码为原始文件的byte[]结果
        byte[] decodedFileContent = Base64.getDecoder().decode(encodedFileContent);

        // 创建一个临时文件用于存储解码后的内容
        File decodedFile = File.createTempFile("decoded-", ".tmp");

        // 将解码后的内容写入临时文件
        try (FileOutputStream fos = new FileOutputStream(decodedFile)) {
            fos.write(decodedFileContent);
        }

        return decodedFile;
    }
}
