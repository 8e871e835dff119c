/*
 * Streams a stored file into an HTTP response, or marks a preview as missing. When cryption is on,
 * the file first goes through FileEncryptionUtil.decodeFileFromBase64. If that returns a separate
 * file, the method deletes it after writing.
 */
package cn.obdevik.upload.service;

import cn.obdevik.upload.client.FileClientProperties;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Service;

/**
 * 文件下载Service
 */
@Service
public class DownloadService {

    @Resource
    private FileClientProperties fileClientProperties;

    /**
     * 将文件内容写入响应并关闭输出流，加密保存的文件先解码
     *
     * @param file     文件
     * @param response 响应
     */
    public void outputResponse(File file, HttpServletResponse response) throws IOException {
        File output = fileClientProperties.getCryption() ? FileEncryptionUtil.decodeFileFromBase64(file) : file;
        try (OutputStream outputStream = response.getOutputStream()) {
            Files.copy(output.toPath(), outputStream);
        } finally {
            // Deletes only a file different from the stored one, so the original stays; the
            // finally block runs even when the copy fails.
            if (output != file) {
                Files.delete(output.toPath());
            }
        }
    }

    /**
     * 预览的文件不存在
     *
     * @param response 响应
     */
    public void previewNotFound(HttpServletResponse response) {
        // Sets only the status and writes no body.
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
    }

}
