package com.chat.base.net;

import com.chat.base.config.ApiEndpoints;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit services on the API server's base URL.
 */
public class RetrofitUtils {
    private static final RetrofitUtils INSTANCE = new RetrofitUtils();

    /**
     * Records a failed upload's error text under the upload URL's path parameter.
     */
    private final OkHttpClient uploadClient = OkHttpUtils.getInstance().getOkHttpClient().newBuilder()
            .addInterceptor(chain -> {
                Request request = chain.request();
                String path = request.url().queryParameter("path");
                try {
                    Response response = chain.proceed(request);
                    if (!response.isSuccessful()) {
                        UploadErrorCapture.record(path, response.code() + " " + response.peekBody(1024).string());
                    }
                    return response;
                } catch (IOException e) {
                    UploadErrorCapture.record(path, e.toString());
                    throw e;
                }
            })
            .build();

    public static RetrofitUtils getInstance() {
        return INSTANCE;
    }

    public <T> T createService(Class<T> service) {
        return create(OkHttpUtils.getInstance().getOkHttpClient(), service);
    }

    public <T> T createUploadService(Class<T> service) {
        return create(uploadClient, service);
    }

    private static <T> T create(OkHttpClient client, Class<T> service) {
        return new Retrofit.Builder()
                .baseUrl(ApiEndpoints.baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(service);
    }

    private RetrofitUtils() {
    }
}
