/*
 * Shared network settings: request timeout in seconds, the base service address, and two success
 * codes.
 */
package com.velmetec.videotrans.lib.http;

public class HttpConstant {

    /**
     * 默认超时时间
     */
    public static final int DEFAULT_TIME_SECONDS = 10;

    public static final String URL = "https://service.example/";

    public static final int HTTP_CODE_CORRECT = 1000;
    public static final int HTTP_CODE_CORRECT2 = 100;

}
