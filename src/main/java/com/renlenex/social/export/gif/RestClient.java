/*
 * Builds one shared Retrofit client for the photo API and exposes its PhotosApiService proxy as
 * photosApi. The constructor reads a title prefix from the application's manifest meta-data, then
 * builds an OkHttp client whose interceptor puts that prefix in the "app" header of each outgoing
 * request. getInstance creates the instance on first use and reuses it afterward.
 */
package com.renlenex.social.export.gif;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.renlenex.social.export.gif.service.PhotosApiService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.GsonConverterFactory;
import retrofit2.Retrofit;

public class RestClient {

	private final String titlePrefix;
	private static RestClient instance = null;
	private Activity activity;
	public PhotosApiService photosApi;

	private RestClient(Activity activity) {
		this.activity = activity;

		// Must follow the activity assignment, since readTitlePrefix uses the activity's package
		// manager.
		this.titlePrefix = readTitlePrefix();

		// OkHttp requires this list to contain HTTP_1_1.
		List<Protocol> protocols = new ArrayList<>();
		protocols.add(Protocol.HTTP_1_1);
		protocols.add(Protocol.HTTP_2);
		protocols.add(Protocol.SPDY_3);

		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.interceptors().add(new AppHeaderInterceptor());
     	builder.protocols(protocols);

		OkHttpClient client = builder.build();

        Retrofit.Builder restBuilder = new Retrofit.Builder();
		Retrofit restAdapter = restBuilder.baseUrl("https://api.photoeditor.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
		photosApi = restAdapter.create(PhotosApiService.class);
	}

	public static RestClient getInstance(Activity activity) {
		// Later calls return the first instance and ignore the activity they pass.
		if (null == instance) {
			instance = new RestClient(activity);
		}
		return instance;
	}

    private String readTitlePrefix() {
        try {
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when no meta-data is declared; that NullPointerException is caught
            // and yields null, as does a missing key.
            return ai.metaData.getString("com.renlenex.social.export.api.titlePrefix");
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            return null;
        }
    }

	// Adds the "app" header with the title prefix to every request
	class AppHeaderInterceptor implements Interceptor {
        @Override
        public final Response intercept(Chain chain) throws IOException {
			Request request = chain.request();
			// Uses the prefix captured at construction; addHeader keeps any existing "app" header
			// instead of replacing it.
			request = request.newBuilder().addHeader("app", titlePrefix).build();

			return chain.proceed(request);
		}
	}
}
