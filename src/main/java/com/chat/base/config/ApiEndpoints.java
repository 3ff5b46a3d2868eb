package com.chat.base.config;

/**
 * The API server's addresses. Both default to the stand-in server on this machine; a build for
 * another server, or a test, sets them before the first request.
 */
public final class ApiEndpoints {
    public static String baseUrl = "http://127.0.0.1:8090/v1/";
    public static String webBaseUrl = "http://127.0.0.1:8090/web/";

    private ApiEndpoints() {
    }
}
