package cn.obdevik.common.util;

/**
 * HTTP工具
 */
public class HttpUtil {

    public static boolean isHttp(String url) {
        return url != null && url.startsWith("http://");
    }

    public static boolean isHttps(String url) {
        return url != null && url.startsWith("https://");
    }

}
