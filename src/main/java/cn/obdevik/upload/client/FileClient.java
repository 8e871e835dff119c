package cn.obdevik.upload.client;

import io.minio.errors.ErrorResponseException;
import io.minio.errors.InsufficientDataException;
import io.minio.errors.InternalException;
import io.minio.errors.InvalidResponseException;
import io.minio.errors.ServerException;
import io.minio.errors.XmlParserException;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import org.springframework.web.multipart.MultipartFile;

/**
 * 文件客户端接口
 */
public interface FileClient {

    /**
     * 上传文件，并保存到指定路径
     *
     * @param file 上传的文件
     * @return 路径
     */
    String upload(MultipartFile file) throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException;

    /**
     * 上传文件，并保存到指定路径
     * 适用于图片类
     *
     * @param image 上传的图片
     * @return 路径
     */
    String upload(BufferedImage image) throws IOException;

    /**
     * 上传uuid文件，并保存到指定路径
     *
     * @param fileBytes 文件二进制内容
     * @param fileExt   文件后缀
     * @return 路径
     */
    String upload(byte[] fileBytes, String fileExt) throws IOException, ServerException, InsufficientDataException, ErrorResponseException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException;

    /**
     * 上传指定名称的文件，并保存到指定路径
     *
     * @param fileBytes 文件二进制内容
     * @param fileName  文件名称
     * @return 路径
     */
    String uploadToName(byte[] fileBytes, String fileName) throws IOException, ServerException, InsufficientDataException, ErrorResponseException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException;

    /**
     * 上传文件，保存到指定路径
     *
     * @param file 上传的文件
     * @param dir  保存目录
     * @return 路径
     */
    String uploadToPath(MultipartFile file, String dir) throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException;

    /**
     * 根据文件路径删除文件
     *
     * @param path 文件路径
     */
    void delete(String path) throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException;

    /**
     * 根据文件路径获取文件内容
     *
     * @param path 文件路径
     * @return 文件内容
     */
    byte[] getContent(String path) throws Exception;

}
