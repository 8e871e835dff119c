/*
 * Spring service that stores files through a FileClient and turns any client exception into an
 * unchecked RuntimeException. Callers therefore get either the client's result string or a thrown
 * error. Single, directory-targeted, image and batch uploads all delegate to the client, and the
 * batch form calls the single-file upload once per element. The two deprecated members instead
 * write or copy files under static folders in the working directory.
 */
package cn.obdevik.upload.service;

import cn.obdevik.common.util.file.FileUtils;
import cn.obdevik.upload.client.FileClient;
import cn.obdevik.upload.constand.UploadConst;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文件上传Service
 * <p>
 * 该类定义了将文件上传到特定endpoint的方法
 * </p>
 */
@Component
public class UploadService {

    private static final Logger log = LoggerFactory.getLogger(UploadService.class);

    private final FileClient fileClient;

    @Autowired
    public UploadService(@Lazy FileClient fileClient) {
        this.fileClient = fileClient;
    }

    /**
     * 方法：上传文件
     * <p>
     * 该方法将文件上传到特定的endpoint
     * </p>
     *
     * @param file 要上传的文件
     * @return 返回文件上传后的URL
     */
    public String uploadFile(MultipartFile file) {
        try {
            return fileClient.upload(file);
        } catch (Exception e) {
            // Checked and unchecked failures alike are wrapped, with the original exception kept
            // as the cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * 方法：上传文件到指定目录
     * <p>
     * 该方法将文件上传到特定的endpoint的指定目录
     * </p>
     *
     * @param file 要上传的文件
     * @param dir  指定上传的目录
     * @return 返回文件上传后的URL
     */
    public String uploadFileToDir(MultipartFile file, String dir) {
        try {
            return fileClient.uploadToPath(file, dir);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 方法：上传BufferedImage图片
     * <p>
     * 该方法将BufferedImage的图片上传到特定的endpoint
     * </p>
     *
     * @param image 要上传的BufferedImage图片
     * @return 返回图片上传后的URL
     */
    public String upload(BufferedImage image) {
        try {
            return fileClient.upload(image);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 方法：复制文件
     * <p>
     * 该方法已废弃
     * </p>
     *
     * @param filePath 文件路径
     * @param file     文件名
     */
    @Deprecated
    private void copy(String filePath, String file) {
        //将文件复制到内部文件的位置
        File sourceFile = new File(filePath + file);
        String localPath = System.getProperty("user.dir") + UploadConst.srcStaticPath;
        try {
            File target = new File(localPath + "upload");
            if (!target.exists()) {
                log.debug("目标文件夹不存在，进行创建:" + localPath + "upload");
                target.mkdirs();  // 文件夹不存在，则创建
            }
            FileUtils.copyFileUsingFileChannels(sourceFile, new File(localPath + file));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 方法：上传文件
     * <p>
     * 该方法已废弃
     * </p>
     *
     * @param file       要上传的文件
     * @param targetPath 目标路径
     * @return 返回文件上传后的URL
     */
    @Deprecated
    public String uploadFile(MultipartFile file, String targetPath) {

        String path = null;

        try {
            // A missing file or original name yields null rather than an exception, the same
            // result as a failed write below.
            if (file == null || file.getOriginalFilename() == null) {
                return null;
            }
            // Extension is the text after the last dot, lowercased: "Photo.JPG" gives "jpg". With
            // no dot, lastIndexOf is -1, so "README" gives the whole name "readme".
            String fileExt = file.getOriginalFilename().substring(file.getOriginalFilename().lastIndexOf(".") + 1).toLowerCase();
            // A random UUID with hyphens stripped gives a 32-hex-character name, so the stored
            // name does not depend on the client's filename.
            String fileId = UUID.randomUUID().toString().replaceAll("-", "");
            // Example: targetPath "img" gives "/img/<32 hex>.jpg", which is both the location
            // under the static folder and the return value.
            path = "/" + targetPath + "/" + fileId + "." + fileExt;
            //将文件直接存到Static目录
            String upload = System.getProperty("user.dir") + "\\target\\classes\\static\\";
            // transferTo needs the target folder to exist; nothing in this method creates it.
            file.transferTo(new File(upload + path));
        } catch (Exception e) {

            e.printStackTrace();
            log.error("上传文件失败");
            // Any failure is logged and reported as null, so callers check for null instead of
            // catching.
            path = null;
        }
        return path;

    }

    /**
     * 方法：上传多个文件
     * <p>
     * 该方法将多个文件上传到特定的endpoint
     * </p>
     *
     * @param files 要上传的多个文件
     * @return 返回文件上传后的URL列表
     */
    public List<String> uploadFiles(MultipartFile[] files) {
        // Results keep the order of the files. The first upload that throws aborts the loop and no
        // list is returned. A null array throws NullPointerException, and an empty array yields an
        // empty list.
        List<String> paths = new ArrayList<>();
        for (MultipartFile file : files) {
            paths.add(uploadFile(file));
        }
        return paths;
    }
}
