/*
 * Serves stored files back over HTTP, either as downloads or as inline image, PDF and MP4 content.
 * Each GET endpoint resolves its path variable against UploadUtil's upload directory. It rejects
 * names that do not exist or that canonicalise to a location outside that directory. Otherwise it
 * streams the file through DownloadService with a fixed content type. The download endpoint
 * reports a miss as a NOT_FOUND RequestResult, while the preview endpoints pass the response to
 * DownloadService's not-found handler.
 */
package cn.obdevik.upload.web;

import cn.obdevik.common.annotation.NoEncryption;
import cn.obdevik.common.util.StringUtils;
import cn.obdevik.common.vo.RequestResult;
import cn.obdevik.common.vo.StateCodeConst;
import cn.obdevik.upload.service.DownloadService;
import cn.obdevik.upload.service.UploadUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 文件接收控制器
 * <p>
 * 该控制器负责处理文件接收和相关操作
 * </p>
 */
@Controller
@RequestMapping("/receive")
@Api(tags = "文件接收")
public class ReceiveController {

    private static final Logger log = LoggerFactory.getLogger(ReceiveController.class);

    @Resource
    private DownloadService downloadService;

    @Resource
    private UploadUtil uploadUtil;

    /***
     * 文件下载
     * @param fileName 文件名
     */
    @ApiOperation("下载文件")
    @ResponseBody
    @RequestMapping(value = "/fetch/{fileName}", method = RequestMethod.GET)
    @NoEncryption
    public RequestResult fileDownload(@PathVariable String fileName, HttpServletResponse response) throws Exception {

        File downloadFile = new File(uploadUtil.getUploadPath() + File.separator + fileName);
        log.info("下载文件的完整路径：" + downloadFile.getAbsolutePath());
        // exists() is checked first, so canonicalisation only runs for files that are present. The
        // containment check then rejects names such as ../config that point outside the upload
        // directory.
        if (!downloadFile.exists() || !isInUploadDir(downloadFile)) {
            log.error("要下载的文件不存在：" + downloadFile.getAbsolutePath());
            return RequestResult.error(StateCodeConst.NOT_FOUND, "文件不存在");
        } else {
            // URLEncoder uses form encoding: a space becomes '+', and non-ASCII characters become
            // %XX UTF-8 bytes, so "a b.pdf" is sent as "a+b.pdf".
            fileName = URLEncoder.encode(fileName, "UTF-8");
            response.setHeader("Content-Disposition", "attachment;filename=" + fileName);

            downloadService.outputResponse(downloadFile, response);
            // The body has already been streamed into the response, so returning null adds nothing
            // more to it.
            return null;
        }
    }

    /**
     * 图片预览
     *
     * @param fileName 文件名
     */
    @ApiOperation("图片预览")
    @RequestMapping(value = "preview/{fileName}", method = RequestMethod.GET)
    @NoEncryption
    public void preview(@PathVariable String fileName, HttpServletResponse response, @RequestParam(value = "dir", required = false) String dir) throws Exception {
        // dir selects a subfolder. Without dir, the path is upload path + separator + name; with
        // dir "avatar", it is upload path + avatar + separator + name.
        File downloadFile = new File(uploadUtil.getUploadPath() + buildPath(dir) + fileName);
        if (!downloadFile.exists() || !isInUploadDir(downloadFile)) {
            log.error("文件不存在：" + downloadFile.getAbsolutePath());
            downloadService.previewNotFound(response);
        } else {
            // The content type is always image/jpeg, whatever the file's actual format.
            response.setContentType("image/jpeg");
            downloadService.outputResponse(downloadFile, response);
        }
    }

    /**
     * PDF预览
     */
    @ApiOperation("PDF预览")
    @RequestMapping(value = "pdf/{fileName}", method = RequestMethod.GET)
    @NoEncryption
    public void pdf(@PathVariable String fileName, HttpServletResponse response) throws Exception {
        File downloadFile = new File(uploadUtil.getUploadPath() + File.separator + fileName);
        if (!downloadFile.exists() || !isInUploadDir(downloadFile)) {
            log.error("文件不存在：" + downloadFile.getAbsolutePath());
            downloadService.previewNotFound(response);
        } else {
            response.setContentType("application/pdf");
            downloadService.outputResponse(downloadFile, response);
        }
    }

    /**
     * MP4格式视频预览
     */
    @ApiOperation("MP4视频预览")
    @RequestMapping(value = "video/{fileName}", method = RequestMethod.GET)
    @NoEncryption
    public void video(@PathVariable String fileName, HttpServletResponse response) throws Exception {

        File videoFile = new File(uploadUtil.getUploadPath() + File.separator + fileName);
        if (!videoFile.exists() || !isInUploadDir(videoFile)) {
            log.error("文件不存在：" + videoFile.getAbsolutePath());
            downloadService.previewNotFound(response);
        } else {
            response.setContentType("video/mp4");
            downloadService.outputResponse(videoFile, response);
        }
    }

    private String buildPath(String dir) {
        // An empty dir (by StringUtils.isEmpty) yields just the separator; otherwise dir is
        // followed by a separator, so the file name can be appended directly.
        return StringUtils.isEmpty(dir) ? File.separator : dir + File.separator;
    }

    // 只允许访问上传目录内的文件
    private boolean isInUploadDir(File file) throws IOException {
        // Both sides are canonical, so ".." segments and symbolic links are resolved before
        // comparing. Path.startsWith matches whole name elements, so /data/upload-old does not
        // count as inside /data/upload.
        return file.getCanonicalFile().toPath().startsWith(new File(uploadUtil.getUploadPath()).getCanonicalFile().toPath());
    }

}
