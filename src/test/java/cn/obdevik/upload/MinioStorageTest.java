/*
 * Runs the service with the minio client against an s3rver process on a free local port, and
 * checks results with a separate MinioClient that talks to the same server. The server is launched
 * from a DynamicPropertySource method, so its endpoint exists before the Spring context binds
 * obdevik.file.endpoint, and it is destroyed after all tests. Test order matters: the first test
 * needs the configured bucket to be absent.
 */
package cn.obdevik.upload;

import cn.obdevik.upload.client.FileClient;
import cn.obdevik.upload.service.UploadService;

import io.minio.BucketExistsArgs;
import io.minio.GetObjectArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.StatObjectArgs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static cn.obdevik.upload.LocalStorageTest.CONTENT;
import static cn.obdevik.upload.LocalStorageTest.data;
import static cn.obdevik.upload.LocalStorageTest.file;
import static cn.obdevik.upload.LocalStorageTest.post;
import static org.junit.jupiter.api.Assertions.*;

/**
 * obdevik.file.client=minio，对本机启动的MinIO替代服务（stubs/minio 的 s3rver）
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"obdevik.file.client=minio", "obdevik.file.bucket=test-bucket"})
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MinioStorageTest {

    // Shared by all tests; it starts before the context and stopStrver ends it.
    static Process s3rver;

    // Separate client used to inspect buckets and objects without going through the service.
    static MinioClient minio;

    @Autowired
    TestRestTemplate rest;

    @Autowired
    FileClient fileClient;

    @Autowired
    UploadService uploadService;

    @DynamicPropertySource
    static void startS3rver(DynamicPropertyRegistry registry) throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port, which is read and then released for s3rver
        // to take.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        s3rver = new ProcessBuilder("stubs/minio/node_modules/.bin/s3rver", "-s", "-a", "127.0.0.1", "-p", String.valueOf(port),
                "-d", Files.createTempDirectory("s3rver").toString()).inheritIO().start();
        // Tries to connect every 100 ms until a connection succeeds; after attempt 100, about ten
        // seconds in, the last connection error is rethrown.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        String endpoint = "http://127.0.0.1:" + port;
        // Registered as a supplier, so the endpoint is read when the context resolves its
        // properties.
        registry.add("obdevik.file.endpoint", () -> endpoint);
        // Built with s3rver's fixed credentials to inspect stored data directly.
        minio = MinioClient.builder().endpoint(endpoint).credentials("S3RVER", "S3RVER").build();
    }

    @AfterAll
    static void stopS3rver() {
        s3rver.destroy();
    }

    static byte[] read(String bucket, String name) throws Exception {
        return minio.getObject(GetObjectArgs.builder().bucket(bucket).object(name).build()).readAllBytes();
    }

    static String contentType(String name) throws Exception {
        // Stat reports the content type the service stored with the object in test-bucket.
        return minio.statObject(StatObjectArgs.builder().bucket("test-bucket").object(name).build()).contentType();
    }

    // Order 1 runs this before the unordered tests, one of which may create test-bucket itself;
    // here the upload must create it.
    @Test
    @Order(1)
    void uploadMakesConfiguredBucket() throws Exception {
        assertFalse(minio.bucketExists(BucketExistsArgs.builder().bucket("test-bucket").build()));
        String name = data(post(rest, "/admin/upload/upload", "file", file("a.txt")), "file");
        assertArrayEquals(CONTENT, read("test-bucket", name));
        assertArrayEquals(CONTENT, fileClient.getContent(name));
    }

    @Test
    void uploadToDirMakesThatBucket() throws Exception {
        // The dir value serves as the bucket name, and that bucket is created on demand; a name
        // without an extension is stored too.
        String name = data(post(rest, "/admin/upload/uploadToDir", "file", file("a.txt"), "dir", "other-bucket"), "file");
        assertArrayEquals(CONTENT, read("other-bucket", name));
        String plain = data(post(rest, "/admin/upload/uploadToDir", "file", file("README"), "dir", "other-bucket"), "file");
        assertArrayEquals(CONTENT, read("other-bucket", plain));
    }

    @Test
    void fileClientStoresWithContentTypeReadsAndDeletes() throws Exception {
        // Creates the bucket when this test runs without the ordered test having made it.
        if (!minio.bucketExists(BucketExistsArgs.builder().bucket("test-bucket").build())) {
            minio.makeBucket(MakeBucketArgs.builder().bucket("test-bucket").build());
        }
        String png = fileClient.upload(CONTENT, "png");
        // The content type follows the extension; a name without one is stored as
        // application/octet-stream.
        assertEquals("image/png", contentType(png));
        assertArrayEquals(CONTENT, fileClient.getContent(png));
        fileClient.uploadToName(CONTENT, "named");
        assertEquals("application/octet-stream", contentType("named"));
        fileClient.delete(png);
        // Reading a deleted object must throw, and any exception type passes.
        assertThrows(Exception.class, () -> fileClient.getContent(png));

        // Reads the 7x5 image back from storage and decodes it to confirm both dimensions.
        String jpg = uploadService.upload(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(fileClient.getContent(jpg)));
        assertEquals(7, image.getWidth());
        assertEquals(5, image.getHeight());
    }

}
