/*
 * Starts a full server with cryption enabled and checks over real HTTP that an uploaded file sits
 * on disk as the Base64 encoding of its bytes. Fetch and preview must both return the original
 * bytes. The content and the form helpers come from LocalStorageTest, while this class has its own
 * Spring context.
 */
package cn.obdevik.upload;

import cn.obdevik.upload.service.UploadUtil;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import static cn.obdevik.upload.LocalStorageTest.CONTENT;
import static cn.obdevik.upload.LocalStorageTest.data;
import static cn.obdevik.upload.LocalStorageTest.file;
import static cn.obdevik.upload.LocalStorageTest.post;
import static org.junit.jupiter.api.Assertions.*;

/**
 * obdevik.file.cryption=true：磁盘上为Base64，下载和预览给回原始内容
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"obdevik.file.path=/target/test-upload/", "obdevik.file.cryption=true"})
class CryptionTest {

    @Autowired
    TestRestTemplate rest;

    @Autowired
    UploadUtil uploadUtil;

    @Test
    void storedAsBase64AndServedDecoded() throws Exception {
        String name = data(post(rest, "/admin/upload/upload", "file", file("a.bin")), "file");
        // Reads the raw bytes straight from the upload path, without going through the service, so
        // the encoded form itself is compared.
        assertArrayEquals(Base64.getEncoder().encode(CONTENT), Files.readAllBytes(Paths.get(uploadUtil.getUploadPath() + name)));
        // Both read endpoints must decode; equal arrays here mean the Base64 layer was removed on
        // the way out.
        assertArrayEquals(CONTENT, rest.getForObject("/receive/fetch/" + name, byte[].class));
        assertArrayEquals(CONTENT, rest.getForObject("/receive/preview/" + name, byte[].class));
    }

}
