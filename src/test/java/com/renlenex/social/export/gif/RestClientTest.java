package com.renlenex.social.export.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import retrofit2.Retrofit;

@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    /**
     * One client for all activities; a request through its OkHttp stack carries the app
     * header with the manifest's title prefix.
     */
    @Test
    public void sharedClientSendsTheAppHeader() throws Exception {
        RestClient client = RestClient.getInstance(Robolectric.setupActivity(Activity.class));
        assertSame(client, RestClient.getInstance(Robolectric.setupActivity(Activity.class)));

        // The Retrofit instance behind the service proxy, and the OkHttp client it calls through.
        InvocationHandler handler = Proxy.getInvocationHandler(client.photosApi);
        Field outer = handler.getClass().getDeclaredField("this$0");
        outer.setAccessible(true);
        OkHttpClient http = (OkHttpClient) ((Retrofit) outer.get(handler)).callFactory();

        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{}"));
        server.start();
        try {
            http.newCall(new Request.Builder().url(server.url("/files")).build()).execute().body().close();
            assertEquals("Polygon", server.takeRequest().getHeader("app"));
        } finally {
            server.shutdown();
        }
    }
}
