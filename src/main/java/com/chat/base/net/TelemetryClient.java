package com.chat.base.net;

import com.chat.base.config.ApiEndpoints;

import org.json.JSONObject;

import java.io.IOException;

import app.ui2.Logger;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the app's event reports to {base}report/event, fire and forget: errors are only logged.
 */
public class TelemetryClient {
    private static final TelemetryClient INSTANCE = new TelemetryClient();

    public static TelemetryClient getInstance() {
        return INSTANCE;
    }

    public void track(String event, JSONObject data) {
        try {
            JSONObject body = new JSONObject();
            body.put("event", event);
            body.put("data", data);
            Request request = new Request.Builder()
                    .url(ApiEndpoints.baseUrl + "report/event")
                    .post(RequestBody.create(body.toString(), MediaType.parse("application/json; charset=utf-8")))
                    .build();
            OkHttpUtils.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.log("report " + event + " failed: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    response.close();
                }
            });
        } catch (Exception e) {
            Logger.log("report " + event + " failed: " + e.getMessage());
        }
    }

    private TelemetryClient() {
    }
}
