/*
 * Resolves the local upload directory from configuration and derives lowercase file extensions.
 * Spring injects obdevik.file.path (default /upload/) and obdevik.env (default dev) before initDir
 * runs. As a result, the directory exists on disk once the bean is ready.
 */
package cn.obdevik.upload.service;

import java.io.File;
import java.util.Objects;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文件上传工具
 */
@Component
public class UploadUtil {

    private static final Logger log = LoggerFactory.getLogger(UploadUtil.class);

    @Value("${obdevik.file.path:/upload/}")
    private String filePath;

    @Value("${obdevik.env:dev}")
    private String env;

    public String getUploadPath() {
        // In dev, the configured path is appended to the working directory, e.g. /home/app +
        // /upload/ = /home/app/upload/. In any other env it is used exactly as configured.
        if ("dev".equals(env)) {
            return System.getProperty("user.dir") + filePath;
        } else {
            return filePath;
        }
    }

    public String getFileExt(MultipartFile file) {
        // A null original filename throws NullPointerException here instead of yielding an empty
        // extension.
        return getFileExt(Objects.requireNonNull(file.getOriginalFilename()));
    }

    public String getFileExt(String fileName) {
        int dot = fileName.lastIndexOf(".");
        // Keeps the dot and lowercases: "a.B.PNG" gives ".png", and a name without a dot gives "".
        return dot < 0 ? "" : fileName.substring(dot).toLowerCase();
    }

    @PostConstruct
    public void initDir() {
        File dir = new File(getUploadPath());
        if (!dir.exists()) {
            log.debug("创建文件上传目录:{}", dir.getAbsolutePath());
            dir.mkdirs();
        }
    }


}
