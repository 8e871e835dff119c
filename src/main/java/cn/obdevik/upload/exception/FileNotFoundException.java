/*
 * Unchecked exception whose fixed message reports that a file was not found.
 */
package cn.obdevik.upload.exception;

public class FileNotFoundException extends RuntimeException {

    public FileNotFoundException() {
        super("文件没有找到");
    }

}
