/*
 * REST endpoints for rich-text editor uploads. Each stores the multipart field editorFile through
 * UploadService and prefixes the returned path with the /receive/preview/ route, which the receive
 * controller serves. Responses use the editor's JSON shape: errno 0, plus a data entry carrying
 * the link. Upload failures surface as exceptions rather than as a non-zero errno.
 */
package cn.obdevik.upload.web;

import cn.obdevik.common.annotation.NoEncryption;
import cn.obdevik.upload.constand.UploadConst;
import cn.obdevik.upload.service.UploadService;

import io.swagger.annotations.Api;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping(value = "editor")
@CrossOrigin
@Api(tags = "富文本文件上传")
public class EditorController {

    private static final Logger log = LoggerFactory.getLogger(EditorController.class);

    @Autowired
    private UploadService uploadService;

    @PostMapping("upload")
    @NoEncryption
    @Deprecated
    public Map<String, Object> upload(MultipartFile editorFile, String url) {
        Map<String, Object> result = new HashMap<>();
        // The caller supplies the base URL in url. The link is url + "/receive/preview/" + stored
        // path, returned in a one-element array.
        String path = UploadConst.preview + uploadService.uploadFile(editorFile);
        result.put("errno", 0);
        result.put("data", new String[]{url + path});
        return result;
    }

    @PostMapping("editorUpload")
    @NoEncryption
    public Map<String, Object> upload5(MultipartFile editorFile, @RequestParam(defaultValue = "") String agent, HttpServletRequest request) {
        String serverName = request.getServerName();
        String scheme = request.getScheme();
        String url = scheme + "://" + serverName + ":" + request.getServerPort();
        Map<String, Object> result = new HashMap<>();
        try {
            String path = agent + UploadConst.preview + uploadService.uploadFile(editorFile);
            Map<String, String> map = new HashMap<>();
            map.put("url", url + "/" + path);
            result.put("errno", 0);
            result.put("data", map);
        } catch (Exception ex) {
            // Every failure is rethrown, so a returned body always carries errno 0.
            throw new RuntimeException(ex);
        }
        return result;
    }

}
