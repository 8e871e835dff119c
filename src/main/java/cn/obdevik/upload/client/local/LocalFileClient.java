/*
 * Stores files on disk under the upload path that UploadUtil supplies, and returns a path relative
 * to that base, which delete and getContent later take back. Most uploads are named with a
 * generated UUID plus an extension. getFinalPath joins a relative path to the base and rejects any
 * that normalizes outside it; uploadToName, uploadToPath, delete and getContent go through it.
 * uploadFile copies a MultipartFile, first swapping it for FileEncryptionUtil's encoded copy when
 * cryption is on.
 */
package cn.obdevik.upload.client.local;

import cn.obdevik.common.util.StringUtils;
import cn.obdevik.common.util.spring.ApplicationUtil;
import cn.obdevik.upload.client.FileClient;
import cn.obdevik.upload.client.FileClientProperties;
import cn.obdevik.upload.service.FileEncryptionUtil;
import cn.obdevik.upload.service.UploadUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import lombok.extern.slf4j.Slf4j;
import org.springframework.web.multipart.MultipartFile;

/**
 * 本地文件客户端
 *
 */
@Slf4j
public class LocalFileClient implements FileClient {

    /**
     * Looked up from the Spring context while the object is built, so ApplicationUtil must already
     * hold the context when this client is created.
     */
    private final UploadUtil uploadUtil = ApplicationUtil.getApplicationContext().getBean(UploadUtil.class);
    private final FileClientProperties properties = ApplicationUtil.getApplicationContext().getBean(FileClientProperties.class);


    @Override
    public String upload(MultipartFile file) {
        // The base and name are joined by plain concatenation, so the upload path must end in a
        // separator. Nothing is written for a null file or a file without an original name, yet
        // the name is still returned.
        String path = StringUtils.generateUuid() + uploadUtil.getFileExt(file);
        uploadFile(file, uploadUtil.getUploadPath() + path);
        return path;
    }

    @Override
    public String upload(byte[] fileBytes, String fileExt) throws IOException {
        // The dot is added here, so fileExt is passed bare: "png" gives "<uuid>.png".
        String path = StringUtils.generateUuid() + "." + fileExt;
        return uploadToName(fileBytes, path);
    }

    @Override
    public String upload(BufferedImage image) throws IOException {
        String path = StringUtils.generateUuid() + ".jpg";
        File outputFile = new File(uploadUtil.getUploadPath() + path);
        // 确保父目录存在
        outputFile.getParentFile().mkdirs();

        // 获取 ImageWriter
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
        // next() throws NoSuchElementException if no JPEG writer is registered.
        ImageWriter writer = writers.next();

        // 设置压缩参数
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // Quality 1 is the top of the 0 to 1 scale; explicit mode is needed for the setting to
        // take effect.
        param.setCompressionQuality(1);

        // 将图片写入到输出文件中
        try (ImageOutputStream outputStream = ImageIO.createImageOutputStream(outputFile)) {
            writer.setOutput(outputStream);
            writer.write(null, new IIOImage(image, null, null), param);
        }
        // Runs only after a successful write, since it sits after the try block.
        writer.dispose();

        return path;
    }

    @Override
    public String uploadToName(byte[] fileBytes, String fileName) throws IOException {
        // A null array raises IOException, while an empty array writes an empty file.
        if (fileBytes != null) {
            // No parent directory is created here, so a name with subfolders needs them to exist
            // already.
            try (FileOutputStream fileOutputStream = new FileOutputStream(getFinalPath(fileName))) {
                fileOutputStream.write(fileBytes);
            }
            log.info("文件已保存到：" + uploadUtil.getUploadPath() + fileName);
            return fileName;
        }
        throw new IOException("文件内容为空！");
    }

    @Override
    public String uploadToPath(MultipartFile file, String dir) {
        // Gives a relative path such as "avatars/<uuid>.png" on Unix-like systems.
        String path = dir + File.separator + StringUtils.generateUuid() + uploadUtil.getFileExt(file);
        String finalPath = getFinalPath(path);
        // 确保父目录存在
        new File(finalPath).getParentFile().mkdirs();
        uploadFile(file, finalPath);
        return path;
    }

    @Override
    public void delete(String path) {
        Path filePath = Paths.get(getFinalPath(path));
        try {
            // A failure here, such as a missing file, is caught and printed, so delete raises no
            // IOException. A rejected path still throws, because getFinalPath runs before the try.
            Files.delete(filePath);
            log.debug("文件已删除：" + uploadUtil.getUploadPath() + path);
        } catch (IOException e) {
            System.out.println("删除文件失败: " + e.getMessage());
        }
    }

    @Override
    public byte[] getContent(String path) throws Exception {
        return Files.readAllBytes(Paths.get(getFinalPath(path)));
    }

    /**
     * "../x" under base "/data/up/" normalizes to "/data/x", which is outside "/data/up", so it is
     * rejected. The unnormalized string is returned.
     */
    private String getFinalPath(String path) {
        String basePath = uploadUtil.getUploadPath();
        Path baseDir = Paths.get(basePath).toAbsolutePath().normalize();
        Path target = Paths.get(basePath + path).toAbsolutePath().normalize();
        if (!target.startsWith(baseDir)) {
            throw new IllegalArgumentException("非法的文件路径：" + path);
        }
        return basePath + path;
    }

    private void uploadFile(MultipartFile file, String path) {
        try {
            if (file == null || file.getOriginalFilename() == null) {
                return;
            }

            // Encode the file if cryption is enabled
            if (properties.getCryption()) {
                file = FileEncryptionUtil.encodeMultipartFileToBase64(file);
            }

            log.debug("试图上传文件至：" + path);
            file.transferTo(new File(path));
            log.debug("上传文件成功");
        } catch (Exception e) {
            // Any failure surfaces unchecked, so the MultipartFile uploads declare no checked
            // exceptions.
            throw new RuntimeException("上传文件失败");
        }
    }


}
