/*
 * Robolectric test of RestClient. getInstance must return one object across activities. The
 * service proxy is opened by reflection to reach the OkHttpClient underneath, which is then
 * pointed at a local MockWebServer. A bare request checks the app header. A Retrofit built on that
 * same client then checks PhotosApiService's form-encoded token request and its multipart upload.
 */
package com.renlenex.social.export.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.renlenex.social.export.gif.service.PhotosApiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Collections;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import retrofit2.GsonConverterFactory;
import retrofit2.Retrofit;

@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    /**
     * One client for all activities; a request through its OkHttp stack carries the app
     * header with the manifest's title prefix; the service's form and multipart calls are
     * accepted and send their fields and parts.
     */
    @Test
    public void sharedClientSendsTheAppHeader() throws Exception {
        RestClient client = RestClient.getInstance(Robolectric.setupActivity(Activity.class));
        // Two separately set up activities yield the same instance, so the client is not tied to
        // the first activity.
        assertSame(client, RestClient.getInstance(Robolectric.setupActivity(Activity.class)));

        // The Retrofit instance behind the service proxy, and the OkHttp client it calls through.
        InvocationHandler handler = Proxy.getInvocationHandler(client.photosApi);
        // this$0 is the field Java gives an inner class for its enclosing instance; the cast below
        // relies on the proxy's handler being an inner class of Retrofit.
        Field outer = handler.getClass().getDeclaredField("this$0");
        outer.setAccessible(true);
        // The cast requires the client to be built on an OkHttpClient rather than on some other
        // call factory.
        OkHttpClient http = (OkHttpClient) ((Retrofit) outer.get(handler)).callFactory();

        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{}"));
        server.start();
        try {
            // Closing the body releases the connection before the next call; only the recorded
            // request is checked.
            http.newCall(new Request.Builder().url(server.url("/files")).build()).execute().body().close();
            assertEquals("Polygon", server.takeRequest().getHeader("app"));

            // The service's token request and upload, sent through the same stack.
            server.enqueue(new MockResponse().setBody("{}"));
            server.enqueue(new MockResponse().setBody("{}"));
            // The base URL is the server root, so the service's relative paths resolve against it,
            // e.g. /oauth2/token below.
            PhotosApiService api = new Retrofit.Builder().baseUrl(server.url("/")).client(http)
                    .addConverterFactory(GsonConverterFactory.create()).build().create(PhotosApiService.class);
            api.requestToken(Collections.singletonMap("grant_type", "client_credentials")).execute();
            RecordedRequest token = server.takeRequest();
            assertEquals("/oauth2/token", token.getPath());
            // A form field map is sent in the body as key=value pairs.
            assertEquals("grant_type=client_credentials", token.getBody().readUtf8());
            api.upload(Collections.singletonMap("file", RequestBody.create(MediaType.parse("image/jpeg"), "jpeg"))).execute();
            RecordedRequest upload = server.takeRequest();
            // The multipart/form-data content type and a part named file show that the part map is
            // sent as multipart.
            assertTrue(upload.getHeader("Content-Type").startsWith("multipart/form-data"));
            assertTrue(upload.getBody().readUtf8().contains("name=\"file\""));
        } finally {
            // Shutting down in finally frees the server even when an assertion fails.
            server.shutdown();
        }
    }
}
