package com.renlenex.social.export.gif.service;

import com.renlenex.social.export.gif.model.Token;
import com.renlenex.social.export.gif.model.UploadResponse;

import retrofit2.Call;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;

/**
 * Paths resolve against the base URL set in RestClient.
 */
public interface PhotosApiService {

    @FormUrlEncoded
    @POST("oauth2/token")
    Call<Token> requestToken();

    @Multipart
    @POST("files")
    Call<UploadResponse> upload();
}
