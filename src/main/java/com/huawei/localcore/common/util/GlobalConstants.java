package com.huawei.localcore.common.util;

/**
 * Settings shared by the completion parts.
 */
public final class GlobalConstants {
    private static final int MAX_XL_CONTEXT_TOKEN_NUM = 2048;

    private GlobalConstants() {
    }

    /**
     * Returns the most cross-file context length that one request keeps.
     */
    public static int getMaxXlContextTokenNum() {
        return MAX_XL_CONTEXT_TOKEN_NUM;
    }
}
