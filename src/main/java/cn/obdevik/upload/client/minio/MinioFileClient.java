/*
 * Stores files as objects in MinIO through one MinioClient built from the endpoint and keys in
 * FileClientProperties. Uploads with generated names go through the two uploadToBucket overloads,
 * which name the object with a UUID and its extension and set the content type from
 * getContentType. The returned object name is the key that delete and getContent take, and both
 * look in the configured bucket. Only the MultipartFile uploads and delete make sure the bucket
 * exists first. The byte uploads and uploadToName assume it is already there.
 */
package cn.obdevik.upload.client.minio;

import cn.obdevik.common.util.HttpUtil;
import cn.obdevik.common.util.StringUtils;
import cn.obdevik.common.util.spring.ApplicationUtil;
import cn.obdevik.upload.client.FileClient;
import cn.obdevik.upload.client.FileClientProperties;
import cn.obdevik.upload.service.UploadUtil;

import io.minio.BucketExistsArgs;
import io.minio.GetObjectArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;
import io.minio.errors.ErrorResponseException;
import io.minio.errors.InsufficientDataException;
import io.minio.errors.InternalException;
import io.minio.errors.InvalidResponseException;
import io.minio.errors.MinioException;
import io.minio.errors.ServerException;
import io.minio.errors.XmlParserException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
public class MinioFileClient implements FileClient {

    private final MinioClient client;
    /**
     * Field initializers run before the constructor body, so properties is already set when the
     * constructor reads the endpoint and keys.
     */
    private final UploadUtil uploadUtil = ApplicationUtil.getApplicationContext().getBean(UploadUtil.class);
    private final FileClientProperties properties = ApplicationUtil.getApplicationContext().getBean(FileClientProperties.class);

    public MinioFileClient() {
        this.client = MinioClient.builder()
                .endpoint(buildEndpointURL())
                .credentials(properties.getAccessKey(), properties.getSecretKey())
                .build();
    }

    @Override
    public String upload(MultipartFile file) throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException {
        return uploadToBucket(file, properties.getBucket());
    }

    @Override
    public String upload(BufferedImage image) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Encodes in memory with the writer's default settings. The bare "jpg" that follows gives
        // a ".jpg" object typed image/jpeg.
        ImageIO.write(image, "jpeg", outputStream);
        try {
            return uploadToBucket(outputStream.toByteArray(), "jpg", properties.getBucket());
        } catch (MinioException | GeneralSecurityException e) {
            throw new IOException("上传图片失败", e);
        }
    }

    @Override
    public String upload(byte[] fileBytes, String fileExt) throws IOException, ServerException, InsufficientDataException, ErrorResponseException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException {
        return uploadToBucket(fileBytes, fileExt, properties.getBucket());
    }

    @Override
    public String uploadToName(byte[] fileBytes, String fileName) throws IOException, ServerException, InsufficientDataException, ErrorResponseException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException {
        // The name is used unchanged as the object key. A null array fails with
        // NullPointerException, not the IOException the local client raises.
        InputStream inputStream = new ByteArrayInputStream(fileBytes);
        // getFileExt returns the extension with its dot, or "" if there is none.
        String contentType = getContentType(uploadUtil.getFileExt(fileName));
        client.putObject(PutObjectArgs.builder()
                .bucket(properties.getBucket())
                .object(fileName)
                .stream(inputStream, fileBytes.length, -1)
                .contentType(contentType)
                .build());
        return fileName;
    }

    @Override
    public String uploadToPath(MultipartFile file, String bucketName) throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException {
        // The second argument is a bucket, not a folder. Objects stored here lie outside the
        // configured bucket that delete and getContent use.
        return uploadToBucket(file, bucketName);
    }

    @Override
    public void delete(String path) throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException {
        // Creates the bucket if it is missing, so a delete against a missing bucket leaves an
        // empty bucket behind.
        verifyBucket(properties.getBucket());
        client.removeObject(RemoveObjectArgs.builder()
                .bucket(properties.getBucket())
                .object(path)
                .build());
        log.info("File {} deleted successfully from bucket {}", path, properties.getBucket());
    }

    @Override
    public byte[] getContent(String path) throws Exception {
        try (InputStream inputStream = client.getObject(GetObjectArgs.builder()
                .bucket(properties.getBucket())
                .object(path)
                .build())) {

            // Defensive fallback that yields an empty array rather than failing.
            if (inputStream == null) {
                log.warn("File content is empty or not found for {}", path);
                return new byte[0];
            }

            // Copies the object in 8 KB chunks until read returns -1, so the whole object ends up
            // in memory.
            byte[] buffer = new byte[8192];
            int bytesRead;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }
            byte[] fileContent = byteArrayOutputStream.toByteArray();
            log.info("File content retrieved successfully for {}", path);

            return fileContent;

        } catch (ErrorResponseException | ServerException | IOException e) {
            // Errors from MinIO and I/O are rethrown unchanged. Any other exception, such as
            // InvalidKeyException, is wrapped in RuntimeException below.
            log.error("Error retrieving file content for {} from bucket {}: {}", path, properties.getBucket(), e.getMessage());
            throw e;
        } catch (Exception e) {
            log.error("Unexpected error occurred while retrieving file content for {} from bucket {}: {}", path, properties.getBucket(), e.getMessage());
            throw new RuntimeException("Unexpected error occurred during file retrieval", e);
        }
    }

    private String buildEndpointURL() {
        if (HttpUtil.isHttp(properties.getEndpoint()) || HttpUtil.isHttps(properties.getEndpoint())) {
            return properties.getEndpoint();
        } else {
            return String.format("https://%s", properties.getEndpoint());
        }
    }

    private void verifyBucket(String bucketName) throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException {
        // Takes one round trip to check, plus a second to create the bucket when it is absent.
        boolean isExist = client.bucketExists(BucketExistsArgs.builder().bucket(bucketName).build());
        if (!isExist) {
            client.makeBucket(MakeBucketArgs.builder().bucket(bucketName).build());
        }
    }

    private String uploadToBucket(MultipartFile file, String bucketName) throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException {
        verifyBucket(bucketName);

        String fileExt = uploadUtil.getFileExt(file);
        // fileExt already carries its dot here, or is "" for a name without one. For example, ".png" gives "<uuid>.png".
        String fileName = StringUtils.generateUuid() + fileExt;

        // file.getSize() gives the length, and try-with-resources closes the stream after the put.
        try (InputStream inputStream = file.getInputStream()) {
            client.putObject(PutObjectArgs.builder()
                    .bucket(bucketName)
                    .object(fileName)
                    .stream(inputStream, file.getSize(), -1)
                    .contentType(getContentType(fileExt))
                    .build());
        }

        return fileName;
    }

    private String uploadToBucket(byte[] fileBytes, String fileExt, String bucketName) throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException {
        // The dot is added here, so fileExt must be bare: "png" gives "<uuid>.png".
        String fileName = StringUtils.generateUuid() + "." + fileExt;
        // Left unclosed; a ByteArrayInputStream holds no system resources.
        InputStream inputStream = new ByteArrayInputStream(fileBytes);
        String contentType = getContentType(fileExt);

        client.putObject(PutObjectArgs.builder()
                .bucket(bucketName)
                .object(fileName)
                .stream(inputStream, fileBytes.length, -1)
                .contentType(contentType)
                .build());

        return fileName;
    }

    private String getContentType(String fileExt) {
        // Strips every dot after lowercasing, so ".PNG" and "png" both map to image/png. A
        // compound extension like "tar.gz" becomes "targz" and gets application/octet-stream, as
        // do "" and any unlisted extension.
        String extension = fileExt.toLowerCase().replace(".", "");
        switch (extension) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "txt":
                return "text/plain";
            case "pdf":
                return "application/pdf";
            case "doc":
                return "application/msword";
            case "docx":
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "xls":
                return "application/vnd.ms-excel";
            case "xlsx":
                return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "zip":
                return "application/zip";
            default:
                return "application/octet-stream";
        }
    }

}
