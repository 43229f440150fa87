/*
 * Checks that the first request built after CommRequest is loaded still carries the params added
 * through NetWorkUtil's chain.
 */
package com.valmetra.networkutil;

import static org.junit.Assert.assertEquals;

import com.valmetra.networkutil.core.NetWorkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * Runs in a JVM of its own (surefire reuseForks=false), so CommRequest is first loaded here.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRequestTest {

    @Test
    public void firstRequestKeepsItsParams() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse());
        server.start();
        // builder() with no argument runs the call and returns the Response, closed at once; the
        // recorded path /first?k=v shows the param reached the query.
        NetWorkUtil.getinstance().url(server.url("/first").toString()).addPrmas("k", "v").get().builder().close();
        assertEquals("/first?k=v", server.takeRequest().getPath());
        server.shutdown();
    }
}
