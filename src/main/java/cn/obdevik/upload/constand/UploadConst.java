/*
 * Path and URL prefix constants for file storage and preview links.
 */
package cn.obdevik.upload.constand;

public interface UploadConst {
    String srcStaticPath = "\\src\\main\\resources\\static\\";
    String imageBase64 = "data:image/jpg;base64,";
    String preview="/receive/preview/";
}
