/*
 * Admin REST endpoints that accept uploads and return RequestResult bodies describing where the
 * stored files can be reached. Storage goes through UploadService. Single uploads add preview and
 * download links built from the agent prefix and the receive controller's routes. Batch uploads
 * return all stored paths as one string, and directory uploads return only the stored path.
 */
package cn.obdevik.upload.web;

import cn.obdevik.common.annotation.NoEncryption;
import cn.obdevik.common.vo.RequestResult;
import cn.obdevik.upload.constand.UploadConst;
import cn.obdevik.upload.service.UploadService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文件上传控制器
 * <p>
 * 该控制器负责处理文件上传相关操作
 * </p>
 */
@RestController
@RequestMapping(value = "admin/upload")
@CrossOrigin
@Api(tags = "文件上传")
public class UploadController {

    private static final Logger log = LoggerFactory.getLogger(UploadController.class);

    @Resource
    private UploadService uploadService;

    /**
     * 文件接收接口
     *
     * @param file 上传的文件
     * @param agent 代理地址
     * @return 返回文件接收结果
     */
    @PostMapping("upload")
    @ApiOperation("文件上传接口")
    @NoEncryption
    public RequestResult upload(MultipartFile file, String agent) {
        // uploadFile throws when the client fails, so the error branch below is reached only when
        // the client itself returns null.
        String path = uploadService.uploadFile(file);
        if (path != null) {
            // With agent "api" and path "x.png", url is api/receive/preview/x.png and downloadUrl
            // is api/receive/fetch/x.png.
            return RequestResult.success("上传成功").appendData("url", agent + UploadConst.preview + path)
                    .appendData("downloadUrl",agent + "/receive/fetch/" + path)
                    .appendData("file", path)
                    .appendData("message", "访问时请在该文件路径前加上本服务器地址");
        } else {
            return RequestResult.error("上传失败");
        }

    }
    /**
     * 文件接收接口
     *
     * @param files 上传的多个文件
     * @return 返回文件接收结果
     */
    @PostMapping("uploadInducts")
    @ApiOperation("文件上传接口")
    @NoEncryption
    public RequestResult uploadInducts(MultipartFile[] files)  {
        List<String> paths = uploadService.uploadFiles(files);
        // paths.toString() gives one string such as "[a.png, b.png]", not a JSON array. Any
        // failing file throws before this point.
        return RequestResult.success("上传成功").appendData("files", paths.toString());
    }

    /**
     * 文件接收接口
     *
     * @param file 上传的文件
     * @param dir 上传目录
     * @return 返回文件接收结果
     */
    @PostMapping("uploadToDir")
    @ApiOperation("上传文件到指定目录")
    @NoEncryption
    public RequestResult uploadToDir(MultipartFile file, @RequestParam("dir") String dir) {
        // dir is a required request parameter, so Spring rejects a request without it before this
        // method runs.
        String path = uploadService.uploadFileToDir(file, dir);
        if (path != null) {
            return RequestResult.success("上传成功")
                    .appendData("file", path)
                    .appendData("message", "访问时请在该文件路径前加上本服务器地址");
        } else {
            return RequestResult.error("上传失败");
        }

    }

}
