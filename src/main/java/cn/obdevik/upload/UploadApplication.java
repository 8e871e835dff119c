/*
 * Starts the Spring Boot upload service and scans both the upload and common packages, so shared
 * components such as ApplicationUtil become beans.
 */
package cn.obdevik.upload;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 文件上传服务启动类
 */
@SpringBootApplication(scanBasePackages = {"cn.obdevik.upload", "cn.obdevik.common"})
public class UploadApplication {

    public static void main(String[] args) {
        SpringApplication.run(UploadApplication.class, args);
    }

}
