/*
 * Declares the Retrofit calls made to the server's api.php script, where the mod and extra query
 * parameters select the operation. Every form-encoded method takes two field maps, one of integer
 * fields and one of string fields, and Retrofit merges both into a single form body. Each method
 * only builds a Call. Nothing is sent until the caller executes or enqueues it, and the reply is
 * parsed into the named Api type by the converter configured on the Retrofit instance.
 */
package com.alribex.hongkongitv.interfaces;

import com.alribex.hongkongitv.api.CollectionApi;
import com.alribex.hongkongitv.api.ColumnApi;
import com.alribex.hongkongitv.api.FavoritesApi;
import com.alribex.hongkongitv.api.UploadFaceApi;
import com.alribex.hongkongitv.api.UserApi;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface IServices {
    @FormUrlEncoded
    @POST("api.php?mod=index&extra=cat&")
    Call<ColumnApi> getCatData(@FieldMap Map<String, Integer> fieldIntMap, @FieldMap Map<String, String> fieldStringMap);

    @FormUrlEncoded
    @POST("api.php?mod=user&extra=get_user_info")
    Call<UserApi> getUserInfoData(@FieldMap Map<String, Integer> fieldIntMap, @FieldMap Map<String, String> fieldStringMap);

    @FormUrlEncoded
    @POST("api.php?mod=user&extra=login&")
    Call<UserApi> getLoginData(@FieldMap Map<String, Integer> fieldIntMap, @FieldMap Map<String, String> fieldStringMap);

    @FormUrlEncoded
    @POST("api.php?mod=user&extra=reg&")
    Call<UserApi> getRegData(@FieldMap Map<String, Integer> fieldIntMap, @FieldMap Map<String, String> fieldStringMap);

    @FormUrlEncoded
    @POST("api.php?mod=news&extra=cancel_collection")
    Call<CollectionApi> getCancelCollectionData(@FieldMap Map<String, Integer> fieldIntMap, @FieldMap Map<String, String> fieldStringMap);

    @FormUrlEncoded
    @POST("api.php?mod=user&extra=edit_user")
    Call<UserApi> getEditUserData(@FieldMap Map<String, Integer> fieldIntMap, @FieldMap Map<String, String> fieldStringMap);

    @FormUrlEncoded
    @POST("api.php?mod=user&extra=update_pwd")
    Call<UserApi> getUpdatePwdData(@FieldMap Map<String, Integer> fieldIntMap, @FieldMap Map<String, String> fieldStringMap);

    @FormUrlEncoded
    @POST("api.php?mod=user&extra=collection")
    Call<FavoritesApi> getCollectionData(@FieldMap Map<String, Integer> fieldIntMap, @FieldMap Map<String, String> fieldStringMap);

    /**
     * Not form-encoded: the caller supplies the complete RequestBody with its content type, and it
     * is sent unchanged.
     */
    @POST("api.php?mod=user&extra=upload_face")
    Call<UploadFaceApi> getUploadFaceData(@Body RequestBody requestBody);
}
