/*
 * Picks the FileClient bean from the configured client name: "minio" yields a MinioFileClient,
 * while "local" or any other value yields a LocalFileClient.
 */
package cn.obdevik.upload.client;

import cn.obdevik.upload.client.local.LocalFileClient;
import cn.obdevik.upload.client.minio.MinioFileClient;

import javax.annotation.Resource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 文件配置类
 *
 */
@Configuration
public class FileClientConfig {

    @Resource
    private FileClientProperties fileClientProperties;

    @Bean
    public FileClient getFileClient() {
        // A null client name makes this String switch throw NullPointerException when the bean is
        // created.
        switch (fileClientProperties.getClient()) {
            case "local":
                return new LocalFileClient();
            case "minio":
                return new MinioFileClient();
            default:
                return new LocalFileClient();
        }
    }


}
