/*
 * Declares the three backend endpoints Retrofit implements, each relative to the base URL set in
 * ApiManager and each passing the locale as a query parameter. Only init sends a form body, so it
 * alone is FormUrlEncoded for its packageNames field.
 */
package com.zenvetor.apptypes.api;

import com.zenvetor.apptypes.model.AppTypeResponse;
import com.zenvetor.apptypes.model.InitDTO;
import com.zenvetor.apptypes.model.SearchAppTypesResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiService {

    @FormUrlEncoded
    @POST("android/init")
    Call<InitDTO> init(@Field("packageNames") String packageNames, @Query("locale") String locale);

    @POST("android/get_app_type")
    Call<AppTypeResponse> getAppType(@Query("idAppType") int idAppType, @Query("locale") String locale);

    @GET("android/search_app_types")
    Call<SearchAppTypesResponse> getSearchedAppTypes(@Query("q") String query, @Query("locale") String locale);

}
