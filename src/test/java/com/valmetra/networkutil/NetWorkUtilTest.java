/*
 * Drives NetWorkUtil's chain end to end against a MockWebServer under Robolectric: url with
 * placeholders, params, headers and a verb, then builder or asyncBuilder with one of several
 * callback kinds. Each test enqueues canned replies, issues the calls, and checks both what the
 * callbacks received and what the server recorded. ResultCallback results are collected with
 * await, which runs the main looper, while listener-based callbacks are awaited on their latches
 * alone. Global settings on the HttpClientBuilder singleton are undone in finally blocks because
 * it outlives each test.
 */
package com.valmetra.networkutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.valmetra.networkutil.Response.JsonCallback;
import com.valmetra.networkutil.Response.OnDownLoadListener;
import com.valmetra.networkutil.Response.OnRequestListener;
import com.valmetra.networkutil.convert.ResultCallback;
import com.valmetra.networkutil.core.NetWorkUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class NetWorkUtilTest {

    /**
     * JSON target; the tests rely only on the keys name and id landing in the same-named fields.
     */
    static class Item {
        String name;
        int id;
    }

    /** An app's base listener: JsonCallback reads the type from its superclass. */
    abstract static class Listener<T> implements OnRequestListener<T> {
        /**
         * got keeps, in arrival order, whatever any of the three callbacks delivered: the parsed
         * value, the IOException or the raw body string. done opens on the first delivery, so
         * tests read got.get(0).
         */
        final List<Object> got = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);

        @Override
        public void onSucceed(T t, Call call) {
            got.add(t);
            done.countDown();
        }

        @Override
        public void onFailure(Call call, IOException e) {
            got.add(e);
            done.countDown();
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            got.add(response.body().string());
            done.countDown();
        }
    }

    /**
     * Records the hook order as before, response or error, after; onAfter opens the latch, so
     * await returns only once the last hook has run. Tests create it as an anonymous subclass, new
     * Recorder<Item>() {}, because only then does ResultCallback find Item as the type argument.
     */
    static class Recorder<T> extends ResultCallback<T> {
        final List<String> events = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        Object result;

        @Override
        public void onBefore(Request request) {
            events.add("before");
        }

        @Override
        public void onError(Request request, Exception e) {
            events.add("error " + e.getMessage());
        }

        @Override
        public void onResponse(T response) {
            result = response;
            events.add("response");
        }

        @Override
        public void onAfter() {
            events.add("after");
            done.countDown();
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MockWebServer server;
    private String url;

    @Before
    public void setUp() throws IOException {
        server = new MockWebServer();
        server.start();
        // A fresh server per test on a url ending in /api, which is why every recorded path starts
        // with /api.
        url = server.url("/api").toString();
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /** Waits for the latch while running what the library posts to the main looper. */
    private static void await(CountDownLatch latch) throws InterruptedException {
        // At most 500 rounds of idling the main looper and then waiting 10 ms, about five seconds
        // in all; callbacks posted to the main looper run only when the test idles it.
        for (int i = 0; i < 500 && latch.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            latch.await(10, TimeUnit.MILLISECONDS);
        }
        // One more idle runs anything posted after the latch opened; the assertion fails the test
        // if the rounds ran out first.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, latch.getCount());
    }

    @Test
    public void clientSettingsReachEveryRequest() throws Exception {
        // These settings apply to every later request, so the finally block restores the default
        // delimiters and debug flag and empties the shared params and header maps.
        NetWorkUtil.init().setDebug(true).addPrmas("app", "7").addheader("X-App", "demo")
                .setStart("<").setEnd(">");
        try {
            server.enqueue(new MockResponse().setBody("ok"));
            // With the new delimiters "<id>" takes the argument "5", and the default param and
            // header ride along: the path is /api/item/5?app=7 and X-App is demo.
            Response response = NetWorkUtil.getinstance().url(url + "/item/<id>", "5").get().builder();
            assertEquals("ok", response.body().string());
            RecordedRequest request = server.takeRequest();
            assertEquals("/api/item/5?app=7", request.getPath());
            assertEquals("demo", request.getHeader("X-App"));
        } finally {
            HttpClientBuilder.getInstance().setDebug(false).setStart("{").setEnd("}");
            HttpClientBuilder.getInstance().getParms().clear();
            HttpClientBuilder.getInstance().getheader().clear();
        }
    }

    @Test
    public void getParsesTheBodyIntoTheCallbackType() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"name\":\"pen\",\"id\":3}"));
        Recorder<Item> callback = new Recorder<Item>() {
        };
        // Placeholders fill by position, not by name: the two {id} take "9" then "8" to give
        // /api/9/8. The query value "a b&c" is percent-encoded to a%20b%26c.
        NetWorkUtil.getinstance().url(url + "/{id}/{id}", "9", "8").addPrmas("q", "a b&c").addheader("X-H", "h").get().builder(callback);
        await(callback.done);
        assertEquals("[before, response, after]", callback.events.toString());
        assertEquals("pen", ((Item) callback.result).name);
        RecordedRequest request = server.takeRequest();
        assertEquals("/api/9/8?q=a%20b%26c", request.getPath());
        assertEquals("h", request.getHeader("X-H"));

        server.enqueue(new MockResponse().setBody("raw text"));
        Recorder<String> raw = new Recorder<String>() {
        };
        // A String type argument hands back the body untouched, and asyncBuilder reports through
        // the same hooks as builder.
        NetWorkUtil.getinstance().url(url).asyncBuilder(raw);
        await(raw.done);
        assertEquals("raw text", raw.result);
    }

    @Test
    public void nonOkReplyAndBadJsonGoToOnError() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{}"));
        Recorder<Item> failed = new Recorder<Item>() {
        };
        // A 500 reply is not parsed; onError gets the message "500:Server Error", status code then
        // reason, and onAfter still runs.
        NetWorkUtil.getinstance().url(url).builder(failed);
        await(failed.done);
        assertEquals("[before, error 500:Server Error, after]", failed.events.toString());

        server.enqueue(new MockResponse().setBody("not json"));
        Recorder<Item> unparsable = new Recorder<Item>() {
        };
        // A 200 body that is not JSON also lands in onError, and onResponse is never reached, so
        // result stays null.
        NetWorkUtil.getinstance().url(url).asyncBuilder(unparsable);
        await(unparsable.done);
        assertTrue(unparsable.events.get(0).startsWith("error"));
        assertNull(unparsable.result);
    }

    @Test
    public void postSendsTheParamsAsAForm() throws Exception {
        server.enqueue(new MockResponse());
        // post() with params and no body sends them form-encoded, so a=1 is the whole body.
        NetWorkUtil.getinstance().url(url).addPrmas("a", "1").post().builder().close();
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("a=1", request.getBody().readUtf8());
    }

    @Test
    public void postSendsTheGivenBody() throws Exception {
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        // OkHttp appends charset=utf-8 to the media type when the body comes from a String, as the
        // recorded Content-Type shows.
        NetWorkUtil.getinstance().url(url).post("{\"a\":1}", MediaType.parse("application/json")).builder().close();
        NetWorkUtil util = NetWorkUtil.getinstance().url(url);
        // Called on a held instance rather than chained; builder() on that same instance then
        // sends a text/plain POST.
        util.postString("hello");
        util.builder().close();

        RecordedRequest json = server.takeRequest();
        assertEquals("application/json; charset=utf-8", json.getHeader("Content-Type"));
        assertEquals("{\"a\":1}", json.getBody().readUtf8());
        RecordedRequest text = server.takeRequest();
        assertEquals("POST", text.getMethod());
        assertEquals("text/plain; charset=utf-8", text.getHeader("Content-Type"));
        assertEquals("hello", text.getBody().readUtf8());
    }

    @Test
    public void mutilpostSendsParamsAndFilesAsParts() throws Exception {
        File file = folder.newFile("note.txt");
        Files.write(file.toPath(), "file body".getBytes("UTF-8"));
        server.enqueue(new MockResponse());
        // A File value becomes a file part named after the file, and a String value a plain part
        // whose value follows the blank line after its headers.
        NetWorkUtil.getinstance().url(url).addPrmas("name", "x").addPrmas("doc", file).mutilpost().builder().close();
        RecordedRequest request = server.takeRequest();
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        String body = request.getBody().readUtf8();
        assertTrue(body, body.contains("name=\"name\"") && body.contains("\r\n\r\nx\r\n"));
        assertTrue(body, body.contains("filename=\"note.txt\"") && body.contains("file body"));
    }

    @Test
    public void deleteSendsADelete() throws Exception {
        server.enqueue(new MockResponse());
        NetWorkUtil util = NetWorkUtil.getinstance().url(url);
        // delete() sends DELETE with an empty body, checked by a body size of 0.
        util.delete();
        util.builder().close();
        RecordedRequest request = server.takeRequest();
        assertEquals("DELETE", request.getMethod());
        assertEquals(0, request.getBodySize());
    }

    @Test
    public void cancernCancelsTheNextCallWithThatTag() throws Exception {
        server.enqueue(new MockResponse().setBody("second"));
        try {
            // The cancel is registered before any call carries the tag. The first tagged call
            // never reaches the server and its Recorder gets no hook at all, while the second
            // tagged call goes through, leaving one recorded request.
            NetWorkUtil.getinstance().cancern("page");
            Recorder<String> cancelled = new Recorder<String>() {
            };
            NetWorkUtil.getinstance().url(url).addPrmas("a", "1").mutilpost().setTag("page").builder(cancelled);
            Recorder<String> next = new Recorder<String>() {
            };
            NetWorkUtil.getinstance().url(url).setTag("page").builder(next);
            await(next.done);
            assertEquals("second", next.result);
            assertTrue(cancelled.events.isEmpty());
            assertEquals(1, server.getRequestCount());
        } finally {
            // Clears the tag left on the shared instance so later tests' calls are not affected.
            NetWorkUtil.getinstance().setTag(null);
        }
    }

    @Test
    public void plainAndParsingCallbacksGetTheReply() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"name\":\"cup\",\"id\":1}"));
        final List<Item> items = new ArrayList<>();
        // items is read right after asyncBuilder returns, without waiting, so the test relies on
        // JsonCallback having delivered the parsed Item by then.
        NetWorkUtil.getinstance().url(url).asyncBuilder(new JsonCallback<>(new OnRequestListener<Item>() {
            @Override
            public void onSucceed(Item item, Call call) {
                items.add(item);
            }

            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
            }
        }));
        assertEquals("cup", items.get(0).name);

        server.enqueue(new MockResponse().setBody("{\"name\":\"mug\",\"id\":2}"));
        Listener<Item> helped = new Listener<Item>() {
        };
        // The empty braces make an anonymous ReSponseHelper<Item> whose type argument is readable
        // at runtime; its listener is awaited on the latch with no looper idling.
        NetWorkUtil.getinstance().url(url).builder(new ReSponseHelper<Item>(helped) {
        });
        assertTrue(helped.done.await(5, TimeUnit.SECONDS));
        assertEquals(2, ((Item) helped.got.get(0)).id);

        server.enqueue(new MockResponse().setResponseCode(404));
        Listener<String> plain = new Listener<String>() {
        };
        // A 404 reaches a plain listener through onFailure as an IOException with the message
        // "404:Client Error", already present when asyncBuilder returns.
        NetWorkUtil.getinstance().url(url).asyncBuilder(plain);
        assertEquals(1, plain.got.size());
        assertEquals("404:Client Error", ((IOException) plain.got.get(0)).getMessage());
    }

    @Test
    public void parsingCallbacksTellTheirListenersOfFailures() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        Listener<Item> json = new Listener<Item>() {
        };
        // JsonCallback, and below it ReSponseHelper, both turn a non-success status into an
        // IOException handed to the listener's onFailure rather than parsing the body.
        NetWorkUtil.getinstance().url(url).builder(new JsonCallback<>(json));
        assertTrue(json.done.await(5, TimeUnit.SECONDS));
        assertEquals("404:Client Error", ((IOException) json.got.get(0)).getMessage());

        server.enqueue(new MockResponse().setResponseCode(404));
        Listener<Item> helped = new Listener<Item>() {
        };
        NetWorkUtil.getinstance().url(url).builder(new ReSponseHelper<Item>(helped) {
        });
        assertTrue(helped.done.await(5, TimeUnit.SECONDS));
        assertEquals("404:Client Error", ((IOException) helped.got.get(0)).getMessage());

        // With the server stopped the connection is refused, and that IOException also reaches the
        // listener.
        server.shutdown();
        Listener<Item> refused = new Listener<Item>() {
        };
        NetWorkUtil.getinstance().url(url).builder(new JsonCallback<>(refused));
        assertTrue(refused.done.await(5, TimeUnit.SECONDS));
        assertTrue(refused.got.get(0) instanceof IOException);
    }

    /**
     * Scripted download listener: exists decides what isExist answers, and events logs start, each
     * progress step as current/total, and succeed or failed plus the message.
     */
    static class Download implements OnDownLoadListener {
        final List<String> events = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        boolean exists;
        File file;

        @Override
        public void onstart(String message) {
            events.add("start");
        }

        @Override
        public boolean isExist(String path) {
            return exists;
        }

        @Override
        public void onDLoadProgress(long currentByte, long total, String message) {
            events.add(currentByte + "/" + total);
        }

        @Override
        public void onSucceed(File file) {
            this.file = file;
            events.add("succeed");
            done.countDown();
        }

        @Override
        public void onDFaild(String message) {
            events.add("failed " + message);
            done.countDown();
        }
    }

    @Test
    public void downloadWritesTheBodyToThePath() throws Exception {
        server.enqueue(new MockResponse().setBody("content"));
        File target = new File(folder.getRoot(), "out.bin");
        Download listener = new Download();
        NetWorkUtil.getinstance().url(url).builder(target.getPath(), listener);
        assertTrue(listener.done.await(5, TimeUnit.SECONDS));
        // The seven-byte body "content" came in one read, so there is a single progress step 7/7
        // between start and succeed.
        assertEquals("[start, 7/7, succeed]", listener.events.toString());
        assertEquals("content", new String(Files.readAllBytes(listener.file.toPath()), "UTF-8"));
    }

    @Test
    public void downloadReportsAFailedReplyAndSkipsAnExistingFile() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        File target = new File(folder.getRoot(), "missing.bin");
        Download failed = new Download();
        // The 404 is reported as "404:Client Error" before the file is opened, so nothing is
        // created at the target.
        NetWorkUtil.getinstance().url(url).builder(target.getPath(), failed);
        assertTrue(failed.done.await(5, TimeUnit.SECONDS));
        assertEquals("[failed 404:Client Error]", failed.events.toString());
        assertFalse(target.exists());

        server.enqueue(new MockResponse().setBody("new"));
        Download existing = new Download();
        existing.exists = true;
        // With isExist answering true the helper reports success at once, with no start or
        // progress. The "new" body is never written, so the target still does not exist.
        NetWorkUtil.getinstance().url(url).builder(target.getPath(), existing);
        assertTrue(existing.done.await(5, TimeUnit.SECONDS));
        assertEquals("[succeed]", existing.events.toString());
        assertFalse(target.exists());
    }

    @Test
    public void bitmapIsDecodedFromTheBody() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3 by 2 bitmap compressed to PNG is served as raw bytes; the lambda is the
        // OnBitmapCallBack, and the decoded size confirms the round trip.
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        final Bitmap[] got = new Bitmap[1];
        final CountDownLatch done = new CountDownLatch(1);
        NetWorkUtil.getinstance().url(url).builder(bitmap -> {
            got[0] = bitmap;
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertNotNull(got[0]);
        assertEquals(3, got[0].getWidth());
        assertEquals(2, got[0].getHeight());
    }
}
