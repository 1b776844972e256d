/*
 * Two string helpers: a blank test, and random letters and digits drawn from SecureRandom.
 */
package com.valmeza.livingdetection.util;

import java.security.SecureRandom;

public class StringUtil {
    private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * True for null, empty, or white space only.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * 生成指定长度的随机字母数字串
     */
    public static String getRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(62) picks each character uniformly from the 62 in RANDOM_CHARS; a length of
            // 0 gives "", and a negative length throws from the StringBuilder constructor.
            sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }
}
