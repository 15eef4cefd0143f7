/*
 * Declares two Retrofit calls against the client's base URL: a form-encoded POST to oauth2/token
 * that yields a Token, and a multipart POST to files that yields an UploadResponse.
 */
package com.renlenex.social.export.gif.service;

import com.renlenex.social.export.gif.model.Token;
import com.renlenex.social.export.gif.model.UploadResponse;

import java.util.Map;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;

public interface PhotosApiService {

    @FormUrlEncoded
    @POST("oauth2/token")
    Call<Token> requestToken(@FieldMap Map<String, String> fields);

    @Multipart
    @POST("files")
    Call<UploadResponse> upload(@PartMap Map<String, RequestBody> parts);
}
