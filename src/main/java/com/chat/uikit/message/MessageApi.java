package com.chat.uikit.message;

import com.alibaba.fastjson.JSON;
import com.chat.base.config.ApiEndpoints;
import com.chat.base.net.OkHttpUtils;

import java.io.IOException;
import java.util.List;

import app.ui2.ThreadUtils;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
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
        HttpUrl url = HttpUrl.get(ApiEndpoints.baseUrl).newBuilder()
                .addPathSegment("message").addPathSegment(messageId).addPathSegment("receipt")
                .addQueryParameter("readed", readed)
                .addQueryParameter("page_index", String.valueOf(page))
                .addQueryParameter("page_size", String.valueOf(pageSize))
                .build();
        Request request = new Request.Builder().url(url).get().build();
        OkHttpUtils.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ThreadUtils.post(() -> callback.onResult(-1, null));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body() != null ? response.body().string() : "";
                int status = response.code();
                List<MessageReceipt> receipts = null;
                if (response.isSuccessful()) {
                    try {
                        receipts = JSON.parseArray(body, MessageReceipt.class);
                    } catch (Exception e) {
                        status = -1;
                    }
                }
                int finalStatus = status;
                List<MessageReceipt> finalReceipts = receipts;
                ThreadUtils.post(() -> callback.onResult(finalStatus, finalReceipts));
            }
        });
    }

    private MessageApi() {
    }
}
