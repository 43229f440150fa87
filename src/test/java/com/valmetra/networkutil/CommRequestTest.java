/*
 * Checks the lower-level request pieces directly against a MockWebServer: DataManager's
 * callback-based GET, CommRequest.doPut and CommRequest.bulider. Each test either enqueues a reply
 * and inspects what the server recorded, or builds a Request and inspects it. The server is
 * started fresh before every test and shut down after it.
 */
package com.valmetra.networkutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valmetra.networkutil.commrequest.CommRequest;
import com.valmetra.networkutil.core.DataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class CommRequestTest {

    private MockWebServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        url = server.url("/api").toString();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void dataManagerGetHandsTheReplyToTheListener() throws Exception {
        server.enqueue(new MockResponse().setBody("reply"));
        HashMap<Object, Object> map = new HashMap<>();
        map.put("q", "1");
        NetWorkUtilTest.Listener<String> listener = new NetWorkUtilTest.Listener<String>() {
        };
        // The map is sent as query parameters and the Headers object as request headers, as the
        // recorded path /api?q=1 and the X-D value show.
        DataManager.getInstance().get(url, map, Headers.of("X-D", "d"), "tag", listener);
        assertTrue(listener.done.await(5, TimeUnit.SECONDS));
        assertEquals("reply", listener.got.get(0));
        RecordedRequest request = server.takeRequest();
        assertEquals("/api?q=1", request.getPath());
        assertEquals("d", request.getHeader("X-D"));
    }

    @Test
    public void doPutSendsTheBodyAndRefusesAMissingMediaType() throws Exception {
        server.enqueue(new MockResponse());
        Request put = CommRequest.doPut(url, MediaType.parse("application/json"), "{}".getBytes("UTF-8"), Headers.of(), null);
        // doPut only builds the Request; it is run synchronously on the shared client and the
        // response closed, so the server records the PUT.
        HttpClientBuilder.getInstance().getHttpClien().newCall(put).execute().close();
        RecordedRequest request = server.takeRequest();
        assertEquals("PUT", request.getMethod());
        assertEquals("{}", request.getBody().readUtf8());

        try {
            // A null media type must throw IllegalArgumentException; reaching the next line means
            // nothing was thrown, so the test fails.
            CommRequest.doPut(url, null, null, Headers.of(), null);
            throw new AssertionError("a missing media type must be refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void buliderBuildsAMultipartRequest() throws Exception {
        Map<Object, Object> params = new HashMap<>();
        params.put("part", "value");
        // With method "post" and a params map, bulider produces a multipart body with one part per
        // entry, and the tag and headers passed in land on the Request.
        Request request = CommRequest.bulider(new Request.Builder().url(url), params, Headers.of("X-B", "b"), "post", null, "t");
        assertEquals("t", request.tag());
        assertEquals("b", request.header("X-B"));
        Buffer body = new Buffer();
        request.body().writeTo(body);
        // Writing the body into a Buffer exposes the raw multipart text, where the part header
        // ends with name="part" followed by CRLF.
        assertTrue(body.readUtf8().contains("name=\"part\"\r\n"));
    }
}
