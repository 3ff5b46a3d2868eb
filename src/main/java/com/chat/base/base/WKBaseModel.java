package com.chat.base.base;

import com.chat.base.net.RequestResultListener;
import com.chat.base.net.RetrofitUtils;

import app.ui2.ThreadUtils;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Runs API service calls and hands their results to the main thread.
 */
public abstract class WKBaseModel {

    protected <T> T createService(Class<T> service) {
        return RetrofitUtils.getInstance().createService(service);
    }

    /**
     * onSuccess with the body of a 2xx answer, else onFail with the HTTP code (-1 when no answer
     * came) and a message.
     */
    protected <T> void request(Call<T> call, RequestResultListener<T> listener) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (response.isSuccessful()) {
                    T body = response.body();
                    ThreadUtils.post(() -> listener.onSuccess(body));
                } else {
                    String msg = response.message();
                    ThreadUtils.post(() -> listener.onFail(response.code(), msg));
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                ThreadUtils.post(() -> listener.onFail(-1, t.getMessage()));
            }
        });
    }
}
