/*
 * Wraps a Retrofit ApiService in a process-wide singleton and turns each endpoint into a blocking
 * call that returns the parsed body or null. Each public method builds a Call with AppTypes.locale
 * and runs it through executeAndRetry for up to three attempts. It keeps the body only on HTTP
 * 200; otherwise it shows a toast through the context from the latest getInstance call. Because
 * Call.execute blocks, these methods must run off the main thread.
 */
package com.zenvetor.apptypes.api;

import android.content.Context;
import android.os.SystemClock;

import com.zenvetor.apptypes.AppTypes;
import com.zenvetor.apptypes.R;
import com.zenvetor.apptypes.model.AppTypeDTO;
import com.zenvetor.apptypes.model.AppTypeResponse;
import com.zenvetor.apptypes.model.InitDTO;
import com.zenvetor.apptypes.model.SearchAppTypesResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import hugo.weaving.DebugLog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

public class ApiManager {

    private static ApiManager mInstance = null;
    private static OkHttpClient mClient = null;
    /**
     * Context for toasts; get() returns null once the context has been collected, and that value
     * is passed straight to toastOnUiThread.
     */
    private WeakReference<Context> context;

    // constants
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Use retrofit
     */
    private ApiService mApiService = null;

    /**
     * Constructor
     */
    @DebugLog
    ApiManager() {
        // Dates in JSON responses are parsed with this pattern, which ends in a numeric zone
        // offset.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        // A new OkHttpClient replaces the static one each time an ApiManager is built; getInstance
        // builds only one ApiManager.
        mClient = new OkHttpClient();

        Retrofit retrofit = new Retrofit.Builder()
                // The apptypes.backendUrl system property points the app at another backend.
                .baseUrl(System.getProperty("apptypes.backendUrl", "https://www.backend.example"))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(mClient)
                .build();

        mApiService = retrofit.create(ApiService.class);
    }

    /**
     * @return the instance
     */
    public static ApiManager getInstance(Context c) {
        if (null == mInstance) {
            mInstance = new ApiManager();
        }
        // The context is replaced on every call, so toasts go to the most recent caller's context;
        // it is held weakly, so a finished caller can still be collected.
        mInstance.context = new WeakReference<>(c);
        return mInstance;
    }

    /**
     * To get init datas from API with Retrofit
     *
     * @return InitDTO, or null on failure
     */
    public InitDTO init(List<String> packageNames) {
        InitDTO initDTO = null;

        Timber.d("load init with Retrofit");
        // Package names travel as one form field joined by semicolons, e.g. ["a.b", "c.d"] becomes
        // "a.b;c.d".
        Call<InitDTO> call = mApiService.init(StringUtils.join(packageNames, ";"), AppTypes.locale);

        try {
            Response<InitDTO> response = executeAndRetry(call);

            // Only 200 counts as success; any other status left after the retries shows the
            // request-problem toast and returns null.
            if (response.code() == 200) {
                initDTO = response.body();
            } else {
                AppTypes.toastOnUiThread(context.get(), R.string.problem_with_request);
                Timber.d("problem_with_request");
            }
        } catch (IOException e) {
            AppTypes.toastOnUiThread(context.get(), R.string.connection_failed);
            Timber.d("connection_failed");
        }

        return initDTO;
    }

    /**
     * To get App Type from ID with Retrofit
     *
     * @return AppTypeDTO
     */
    public AppTypeDTO getAppType(int idAppType) {
        AppTypeDTO appTypeDTO = null;

        Call<AppTypeResponse> call = mApiService.getAppType(idAppType, AppTypes.locale);

        try {
            Response<AppTypeResponse> response = executeAndRetry(call);

            if (response.code() == 200) {
                // The DTO is unwrapped from its response envelope.
                appTypeDTO = response.body().appTypeDTO;
            } else {
                AppTypes.toastOnUiThread(context.get(), R.string.problem_with_request);
                Timber.d("problem_with_request");
            }
        } catch (IOException e) {
            AppTypes.toastOnUiThread(context.get(), R.string.connection_failed);
            Timber.d("connection_failed");
        }

        return appTypeDTO;
    }

    /**
     * To get searched App Types from search query with Retrofit
     *
     * @param query
     * @return List of App Types (AppTypeDTO) for given query
     */
    public List<AppTypeDTO> getSearchedAppTypes(String query) {
        // Stays null on failure, so callers can tell a failure apart from an empty result list.
        List<AppTypeDTO> appTypes = null;

        Call<SearchAppTypesResponse> call = mApiService.getSearchedAppTypes(query, AppTypes.locale);

        try {
            Response<SearchAppTypesResponse> response = executeAndRetry(call);

            if (response.code() == 200) {
                appTypes = response.body().appTypesDTO;
            } else {
                AppTypes.toastOnUiThread(context.get(), R.string.problem_with_request);
                Timber.d("problem_with_request");
            }
        } catch (IOException e) {
            AppTypes.toastOnUiThread(context.get(), R.string.connection_failed);
            Timber.d("connection_failed");
        }

        return appTypes;
    }

    /**
     * Runs a call up to three times, waiting one second before each retry; a Call can run only
     * once, so each retry executes a clone. Every non-200 status is retried, 4xx included: 500,
     * 500, 200 returns the third response, and three 500s return the last 500 for the caller to
     * reject. Waiting adds at most two seconds, and an IOException from any attempt propagates at
     * once.
     */
    private static <T> Response<T> executeAndRetry(Call<T> call) throws IOException {
        Response<T> response = call.execute();

        int status = response.code();

        // 2nd chance if failed
        if (status != 200) {
            SystemClock.sleep(1000);
            response = call.clone().execute();
        }

        // 3rd chance
        if (response.code() != 200) {
            SystemClock.sleep(1000);
            response = call.clone().execute();
        }

        return response;
    }

}
