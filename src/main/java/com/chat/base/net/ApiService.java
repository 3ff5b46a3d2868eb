package com.chat.base.net;

import com.chat.base.net.entity.PresignRequest;
import com.chat.base.net.entity.PresignResultEntity;
import com.chat.base.net.entity.UploadFileUrl;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface ApiService {
    @GET
    Call<UploadFileUrl> getUploadFileUrl(@Url String url);

    @POST
    Call<PresignResultEntity> presignUpload(@Url String url, @Body PresignRequest request);
}
