/*
 * A Retrofit interface that POSTs one multipart file part to a full URL given on each call, since
 * @Url replaces the base URL, and reads the reply as UploadResultEntity.
 */
package com.chat.base.net.ud;

import com.chat.base.net.entity.UploadResultEntity;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

public interface UploadService {
    @Multipart
    @POST
    Call<UploadResultEntity> upload(@Url String url, @Part MultipartBody.Part file);
}
