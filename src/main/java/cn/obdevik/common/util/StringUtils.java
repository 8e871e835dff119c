/*
 * String helpers: a random 32-character hex UUID with its hyphens removed, and a test for null or
 * zero length.
 */
package cn.obdevik.common.util;

import java.util.UUID;

/**
 * 字符串工具
 */
public class StringUtils {

    /**
     * 生成不带横线的UUID
     */
    public static String generateUuid() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    public static boolean isEmpty(String str) {
        // A string of only whitespace counts as non-empty.
        return str == null || str.isEmpty();
    }

}
