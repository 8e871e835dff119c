/*
 * Runs the upload service on a random port with local storage under a test path and drives it with
 * real HTTP requests through TestRestTemplate. Static helpers build multipart forms, post them and
 * pull values out of the data map in the JSON answer; CryptionTest and MinioStorageTest reuse
 * them. Most tests upload fresh content and then check the answer, the bytes under the upload path
 * and the read endpoints. The last tests call FileClient and UploadService directly and read the
 * Swagger document.
 */
package cn.obdevik.upload;

import cn.obdevik.upload.client.FileClient;
import cn.obdevik.upload.service.UploadService;
import cn.obdevik.upload.service.UploadUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 本地存储下的各项功能，经由启动的服务以真实HTTP请求
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "obdevik.file.path=/target/test-upload/")
class LocalStorageTest {

    /**
     * Mixes non-ASCII and ASCII text, so the byte comparisons cover more than plain ASCII; every
     * upload sends these same bytes.
     */
    static final byte[] CONTENT = "文件内容 content".getBytes(StandardCharsets.UTF_8);

    @Autowired
    TestRestTemplate rest;

    @Autowired
    UploadUtil uploadUtil;

    @Autowired
    FileClient fileClient;

    @Autowired
    UploadService uploadService;

    /**
     * Overrides getFilename because Spring's form converter sends a resource as a file part only
     * when it has a filename; the server also takes the stored extension from this name.
     */
    static ByteArrayResource file(String name) {
        return new ByteArrayResource(CONTENT) {
            @Override
            public String getFilename() {
                return name;
            }
        };
    }

    /**
     * Takes alternating field names and values; a repeated name adds another part under it, as
     * uploadInducts needs, and an odd count fails on the missing value. The JSON answer comes back
     * as a Map.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> post(TestRestTemplate rest, String url, Object... pairs) {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            form.add((String) pairs[i], pairs[i + 1]);
        }
        return rest.postForObject(url, form, Map.class);
    }

    /**
     * Casts the value to whatever type the caller assigns, so a wrong expectation fails with
     * ClassCastException at the call site.
     */
    @SuppressWarnings("unchecked")
    static <T> T data(Map<String, Object> result, String key) {
        return (T) ((Map<String, Object>) result.get("data")).get(key);
    }

    /**
     * Appends the name to the upload path as it is, so a name with a directory prefix works too.
     */
    byte[] stored(String name) throws Exception {
        return Files.readAllBytes(Paths.get(uploadUtil.getUploadPath() + name));
    }

    String uploaded() {
        return data(post(rest, "/admin/upload/upload", "file", file("a.bin")), "file");
    }

    @Test
    void uploadStoresUnderNewNameAndAnswersAddresses() throws Exception {
        Map<String, Object> result = post(rest, "/admin/upload/upload", "file", file("a.TXT"), "agent", "http://agent");
        String name = data(result, "file");
        // Expects 32 lowercase hex characters (a hyphenless UUID) followed by the extension,
        // lowercased from a.TXT to .txt.
        assertTrue(name.matches("[0-9a-f]{32}\\.txt"), name);
        assertArrayEquals(CONTENT, stored(name));
        // Both addresses start with the agent value sent in the form.
        assertEquals("http://agent/receive/preview/" + name, data(result, "url"));
        assertEquals("http://agent/receive/fetch/" + name, data(result, "downloadUrl"));
        assertNotNull(data(result, "message"));
        // A name without a dot gets a stored name without an extension.
        String plain = data(post(rest, "/admin/upload/upload", "file", file("README")), "file");
        assertTrue(plain.matches("[0-9a-f]{32}"), plain);
    }

    @Test
    void uploadInductsStoresEveryFile() throws Exception {
        String files = data(post(rest, "/admin/upload/uploadInducts", "files", file("a.txt"), "files", file("b.pdf")), "files");
        // The files value arrives as a list's text form, such as "[n1, n2]", so the brackets are
        // cut off and the rest is split on comma and space.
        String[] names = files.substring(1, files.length() - 1).split(", ");
        assertEquals(2, names.length);
        for (String name : names) {
            assertArrayEquals(CONTENT, stored(name));
        }
    }

    @Test
    void uploadToNewDirIsServedByPreviewWithDir() throws Exception {
        // nanoTime makes the directory new on each run, so uploadToDir has to create it.
        String dir = "dir" + System.nanoTime();
        String path = data(post(rest, "/admin/upload/uploadToDir", "file", file("a.png"), "dir", dir), "file");
        assertTrue(path.startsWith(dir + File.separator), path);
        assertArrayEquals(CONTENT, stored(path));
        // The answer is dir, the platform separator, then the generated name; cutting dir.length()
        // + 1 characters leaves the bare name for the dir query parameter.
        String name = path.substring(dir.length() + 1);
        assertArrayEquals(CONTENT, rest.getForObject("/receive/preview/" + name + "?dir=" + dir, byte[].class));
    }

    @Test
    void editorUploadsAnswerPreviewAddress() throws Exception {
        // The older editor endpoint answers errno 0 with a list of preview addresses built from
        // the url field.
        Map<String, Object> old = post(rest, "/editor/upload", "editorFile", file("a.png"), "url", "http://site");
        assertEquals(0, old.get("errno"));
        String url = ((List<String>) old.get("data")).get(0);
        assertTrue(url.startsWith("http://site/receive/preview/"), url);

        // editorUpload places the agent after the server root, giving root +
        // "/ag/receive/preview/" + name; the part after the last slash is the stored name.
        Map<String, Object> editor = post(rest, "/editor/editorUpload", "editorFile", file("a.png"), "agent", "ag");
        assertEquals(0, editor.get("errno"));
        String address = data(editor, "url");
        assertEquals(rest.getRootUri() + "/ag/receive/preview/", address.substring(0, address.lastIndexOf('/') + 1));
        assertArrayEquals(CONTENT, stored(address.substring(address.lastIndexOf('/') + 1)));
    }

    @Test
    void fetchGivesStoredBytesAsAttachmentOrNotFound() {
        String name = uploaded();
        ResponseEntity<byte[]> response = rest.getForEntity("/receive/fetch/" + name, byte[].class);
        assertArrayEquals(CONTENT, response.getBody());
        // Download sets an attachment disposition that names the stored file; a missing file gets
        // a JSON answer whose code field is 404.
        assertEquals("attachment;filename=" + name, response.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION));
        assertEquals(404, rest.getForObject("/receive/fetch/missing.txt", Map.class).get("code"));
    }

    @Test
    void previewsServeBytesWithTheirTypeAndRefuseUnknownOrOutside() {
        String name = uploaded();
        // Each preview kind answers with its own fixed content type even though the stored file
        // ends in .bin, and a missing file gives a 404 status.
        Map.of("preview", "image/jpeg", "pdf", "application/pdf", "video", "video/mp4").forEach((kind, type) -> {
            ResponseEntity<byte[]> response = rest.getForEntity("/receive/" + kind + "/" + name, byte[].class);
            assertArrayEquals(CONTENT, response.getBody());
            assertEquals(type, response.getHeaders().getContentType().toString());
            assertEquals(404, rest.getForEntity("/receive/" + kind + "/missing.txt", byte[].class).getStatusCodeValue());
        });
        // A dir that climbs out of the upload path must be refused with 404 rather than serving a
        // file found there.
        assertEquals(404, rest.getForEntity("/receive/preview/pom.xml?dir=../..", byte[].class).getStatusCodeValue());
    }

    @Test
    void fileClientWritesReadsAndDeletes() throws Exception {
        // Sends a 7x5 image through UploadService and reads it back to check that it was saved as
        // a decodable image of that width.
        String jpg = uploadService.upload(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB));
        assertEquals(7, ImageIO.read(new File(uploadUtil.getUploadPath() + jpg)).getWidth());

        assertArrayEquals(CONTENT, fileClient.getContent(fileClient.upload(CONTENT, "txt")));
        // uploadToName keeps the caller's name instead of generating one.
        assertEquals("named.txt", fileClient.uploadToName(CONTENT, "named.txt"));
        assertArrayEquals(CONTENT, fileClient.getContent("named.txt"));
        fileClient.delete("named.txt");
        assertFalse(new File(uploadUtil.getUploadPath() + "named.txt").exists());
        // A name that climbs out of the storage root is rejected.
        assertThrows(IllegalArgumentException.class, () -> fileClient.uploadToName(CONTENT, "../x"));
    }

    @Test
    void apiDocsListTheControllers() {
        // The Swagger 2 document must list one tag for each controller under these names.
        String docs = rest.getForObject("/v2/api-docs", String.class);
        for (String tag : new String[]{"文件上传", "文件接收", "富文本文件上传"}) {
            assertTrue(docs.contains("\"name\":\"" + tag + "\""), tag);
        }
    }

}
