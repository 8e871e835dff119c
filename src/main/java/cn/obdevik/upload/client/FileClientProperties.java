/*
 * Binds obdevik.file.* settings: which storage client to use, whether local files are saved
 * Base64-encoded, and endpoint, credential and bucket values that stay null unless configured.
 */
package cn.obdevik.upload.client;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 文件客户端配置（obdevik.file.*）
 */
@Data
@Component
@ConfigurationProperties(prefix = "obdevik.file")
public class FileClientProperties {

    /**
     * 客户端类型：local 或 minio
     */
    private String client = "local";

    /**
     * 是否以Base64加密保存本地文件
     */
    private Boolean cryption = false;

    private String endpoint;

    private String accessKey;

    private String secretKey;

    private String bucket;

}
