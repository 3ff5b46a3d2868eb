/*
 * Fetches one page of a message's receipts through the shared OkHttpUtils client and hands the
 * parsed list to a callback. The single instance lives in INSTANCE and is reached through
 * getInstance, and the private constructor keeps it the only one.
 */
package com.chat.uikit.message;

import com.alibaba.fastjson.JSON;
import com.chat.base.config.ApiEndpoints;
import com.chat.base.net.OkHttpUtils;

import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Request;
import receipt.MessageReceipt;

/**
 * The message API of the server.
 */
public class MessageApi {
    private static final MessageApi INSTANCE = new MessageApi();

    public interface ReceiptsCallback {
        /**
         * @param status   the HTTP status, or -1 when no answer came
         * @param receipts the page of receipts, or null
         */
        void onResult(int status, List<MessageReceipt> receipts);
    }

    public static MessageApi getInstance() {
        return INSTANCE;
    }

    /**
     * GET {base}message/{messageId}/receipt?readed=&page_index=&page_size=, called back on the main
     * thread.
     */
    public void getReceipts(String messageId, String readed, int page, int pageSize, ReceiptsCallback callback) {
        // The message id goes in as its own path segment, so OkHttp percent-encodes characters
        // such as a slash instead of splitting the path on them.
        HttpUrl url = HttpUrl.get(ApiEndpoints.baseUrl).newBuilder()
                .addPathSegment("message").addPathSegment(messageId).addPathSegment("receipt")
                .addQueryParameter("readed", readed)
                .addQueryParameter("page_index", String.valueOf(page))
                .addQueryParameter("page_size", String.valueOf(pageSize))
                .build();
        OkHttpUtils.getInstance().enqueue(new Request.Builder().url(url).get().build(), (status, body) -> {
            List<MessageReceipt> receipts = null;
            // Only a 2xx status gets its body parsed. Any other status reaches the callback
            // unchanged with null receipts, so a 404 gives onResult(404, null).
            if (status >= 200 && status < 300) {
                try {
                    receipts = JSON.parseArray(body, MessageReceipt.class);
                } catch (Exception e) {
                    // A 2xx body that cannot be parsed as a list of MessageReceipt is reported as
                    // -1 with null receipts, the same as when no answer came.
                    status = -1;
                }
            }
            callback.onResult(status, receipts);
        });
    }

    private MessageApi() {
    }
}
