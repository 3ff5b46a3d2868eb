/*
 * Exercises UploadModel's upload paths against two servers. AppTest's StubApiServer, which keeps
 * uploaded bytes in files and reports in events, serves the runs that succeed. A MockWebServer,
 * which useMock() makes the base URL, serves scripted failures. The mock serves queued answers in
 * order and keeps report/event posts apart from the requests a test counts. Listener and callback
 * outcomes go into results as strings, so a test awaits their number and then compares their text;
 * retries are driven by advancing the main looper's clock by hand.
 */
package upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chat.base.config.ApiEndpoints;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import testing.AppTest;

public class UploadModelTest extends AppTest {
    /**
     * Runs beside AppTest's server on its own port; only useMock() sends traffic to it.
     */
    private final MockWebServer mock = new MockWebServer();
    /**
     * Thread-safe collections because the dispatcher adds from MockWebServer's threads while the
     * test thread reads through await.
     */
    private final Queue<MockResponse> answers = new ConcurrentLinkedQueue<>();
    private final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private File file;
    /** What the listener got: "ok:path", "fail", or "url|path". */
    private final List<String> results = new CopyOnWriteArrayList<>();

    private final UploadModel.UploadListener listener = new UploadModel.UploadListener() {
        @Override
        public void onSuccess2(String path) {
            results.add("ok:" + path);
        }

        @Override
        public void onFailure2() {
            results.add("fail");
        }
    };

    @Before
    public void startMock() throws Exception {
        mock.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Reports are kept out of requests, so request counts cover only upload and URL
                // calls, and a report never consumes a queued answer.
                if (request.getPath().endsWith("report/event")) {
                    reports.add(JSON.parseObject(request.getBody().readUtf8()));
                    return new MockResponse();
                }
                requests.add(request);
                MockResponse answer = answers.poll();
                // An empty queue answers 404, so a request no test scripted fails.
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        mock.start();
        file = new File(app.getCacheDir(), "photo.jpg");
        // Ten bytes of content; the failure report's size must equal file.length().
        Files.write(file.toPath(), "jpeg bytes".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stopMock() throws Exception {
        mock.shutdown();
    }

    private void useMock() {
        ApiEndpoints.baseUrl = mock.url("/v1/").toString();
    }

    private static MockResponse answer(int code, String body) {
        return new MockResponse().setResponseCode(code).setBody(body);
    }

    private String uploadUrl() {
        return mock.url("/v1/file/upload_target?path=/chat/photo.jpg").toString();
    }

    @Test
    public void uploadsAFileThatArrivesWhole() throws Exception {
        // The relative path comes back with a leading slash, "chat/1/photo.jpg" to
        // "/chat/1/photo.jpg". The upload starts inside the callback, so results holds the path
        // before the "ok:" entry.
        UploadModel.getInstance().fetchUploadUrl("chat/1/photo.jpg", (url, path) -> {
            results.add(path);
            UploadModel.getInstance().uploadFileDefault(url, file.getPath(), listener);
        });
        await(() -> results.size() == 2);
        assertEquals("/chat/1/photo.jpg", results.get(0));
        assertEquals("ok:/chat/1/photo.jpg", results.get(1));
        // The StubApiServer stored the bytes under that path, and UploadTaskManager keeps a task
        // keyed by the local file path that holds it.
        assertArrayEquals(Files.readAllBytes(file.toPath()), server.files.get("/chat/1/photo.jpg"));
        assertEquals("/chat/1/photo.jpg", UploadTaskManager.Companion.getInstance().getTask(file.getPath()).path);
    }

    @Test
    public void retriesA503AfterOneSecond() {
        useMock();
        answers.add(answer(503, ""));
        answers.add(answer(200, "{\"path\":\"/chat/photo.jpg\"}"));
        UploadModel.getInstance().uploadFileDefault(uploadUrl(), file.getPath(), listener);
        await(() -> requests.size() == 1);
        // settle() leaves the retry undone because it is posted with a delay; no result exists
        // until idleFor moves the clock one second.
        settle();
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        await(() -> !results.isEmpty());
        assertEquals("ok:/chat/photo.jpg", results.get(0));
        assertEquals(2, requests.size());
        // A retry that ends in success sends no report.
        assertTrue(reports.isEmpty());
    }

    @Test
    public void failuresReportOnceWithEveryCode() {
        useMock();
        // A 400 is not retried: one request, one failure, one report.
        answers.add(answer(400, "bad file"));
        UploadModel.getInstance().uploadFileDefault(uploadUrl(), file.getPath(), listener);
        await(() -> results.size() == 1 && reports.size() == 1);
        assertEquals("fail", results.get(0));
        JSONObject data = reports.get(0).getJSONObject("data");
        assertEquals("upload_fail", reports.get(0).getString("event"));
        assertEquals("post", data.getString("stage"));
        assertEquals("/chat/photo.jpg", data.getString("path"));
        assertEquals("400", data.getString("codes"));
        // err joins the status and the body, "400" and "bad file".
        assertEquals("400 bad file", data.getString("err"));
        assertEquals(file.length(), data.getLongValue("size"));
        assertEquals(1, requests.size());

        // requests is not cleared, so the 400 request above stays counted.
        results.clear();
        reports.clear();
        for (int i = 0; i < 4; i++) answers.add(answer(503, ""));
        UploadModel.getInstance().uploadFileDefault(uploadUrl(), file.getPath(), listener);
        for (int attempt = 1; attempt <= 3; attempt++) {
            int sent = attempt + 1;
            await(() -> requests.size() == sent - 1);
            settle();
            // Waits out the gaps before retries 1 to 3: 1000L shifted by 0, 1 and 2 gives 1000,
            // 2000 and 4000 ms, doubling each time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000L << (attempt - 1)));
        }
        await(() -> results.size() == 1 && reports.size() == 1);
        // Five requests: the 400 from the first half, plus four 503 attempts (the first try and
        // three retries); codes lists all four, comma-joined, in a single report.
        assertEquals(5, requests.size());
        assertEquals("503,503,503,503", reports.get(0).getJSONObject("data").getString("codes"));
    }

    @Test
    public void requestUploadUrlBuildsThePathAndReportsAFailure() {
        useMock();
        answers.add(answer(500, ""));
        // Type byte 1 and the name "img" build the object path /1/img/<digits>.jpg, with the
        // extension taken from photo.jpg.
        UploadModel.getInstance().requestUploadUrl("img", (byte) 1, file.getPath(), (url, path) -> results.add(url + "|" + path));
        await(() -> results.size() == 1 && reports.size() == 1);
        String[] parts = results.get(0).split("\\|");
        // The 500 leaves no URL, yet the callback still fires with a null url, which string
        // concatenation renders as "null", and with the path it built.
        assertEquals("null", parts[0]);
        assertTrue(parts[1], parts[1].matches("/1/img/\\d+\\.jpg"));
        // The built path is sent as the path query of file/upload, with type=chat.
        assertEquals("/v1/file/upload?type=chat&path=" + parts[1], requests.get(0).getPath());
        JSONObject data = reports.get(0).getJSONObject("data");
        assertEquals("get_url", data.getString("stage"));
        assertEquals("500", data.getString("codes"));
        assertEquals(parts[1], data.getString("path"));
    }

    @Test
    public void presignFallsBackToItsOwnPathOnAnEmptyAnswer() throws Exception {
        useMock();
        // A 200 whose body carries no URL counts as a presign failure: the callback gets null and
        // the path built locally.
        answers.add(answer(200, "{}"));
        File video = new File(app.getCacheDir(), "clip");
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        // The file clip has no extension and no content type is given, so the request carries
        // video/mp4 with expires 900 and the path ends in .mp4.
        UploadModel.getInstance().presignUpload2("video", (byte) 2, video.getPath(), null, (url, path) -> results.add(url + "|" + path));
        await(() -> results.size() == 1 && reports.size() == 1);
        assertTrue(results.get(0), results.get(0).matches("null\\|/2/video/\\d+\\.mp4"));
        JSONObject request = JSON.parseObject(requests.get(0).getBody().readUtf8());
        assertEquals("video/mp4", request.getString("content_type"));
        assertEquals(900, request.getIntValue("expires"));
        JSONObject data = reports.get(0).getJSONObject("data");
        assertEquals("video_upload_presign", reports.get(0).getString("event"));
        assertEquals("presign_api_fail", data.getString("stage"));
        // size_bytes is the file length: 3 for the three bytes written.
        assertEquals(3, data.getIntValue("size_bytes"));
    }

    @Test
    public void presignedPutReportsItsOutcomeAndRefusesAnEmptyFile() throws Exception {
        // On the StubApiServer the presign succeeds, the given image/jpeg yields a .jpg path, and
        // the PUT goes out from inside the callback.
        UploadModel.getInstance().presignUpload2("video", (byte) 2, file.getPath(), "image/jpeg", (url, path) ->
                UploadModel.getInstance().putToPresignedUrl(url, file.getPath(), path, "image/jpeg", "put-tag", listener));
        await(() -> results.size() == 1);
        assertTrue(results.get(0), results.get(0).matches("ok:/2/video/\\d+\\.jpg"));
        String path = results.get(0).substring(3);
        assertArrayEquals(Files.readAllBytes(file.toPath()), server.files.get(path));
        // The success report reaches the StubApiServer's events apart from the listener call, so
        // it is awaited on its own.
        await(() -> server.events.size() == 1);
        assertEquals("presign_put_ok", server.events.get(0).getJSONObject("data").getString("stage"));

        useMock();
        answers.add(answer(403, "denied"));
        results.clear();
        // A 403 on the PUT fails at once and reports its HTTP code; requests ends up holding just
        // this one call.
        UploadModel.getInstance().putToPresignedUrl(mock.url("/put").toString(), file.getPath(), "/p", null, null, listener);
        await(() -> results.size() == 1 && reports.size() == 1);
        assertEquals("fail", results.get(0));
        assertEquals("presign_put_fail", reports.get(0).getJSONObject("data").getString("stage"));
        assertEquals(403, reports.get(0).getJSONObject("data").getIntValue("http_code"));

        File empty = new File(app.getCacheDir(), "empty.jpg");
        empty.createNewFile();
        results.clear();
        UploadModel.getInstance().putToPresignedUrl(mock.url("/put").toString(), empty.getPath(), "/p", null, null, listener);
        // No await: an empty file fails on the calling thread before any request, so requests
        // still counts only the 403 PUT.
        assertEquals("fail", results.get(0));
        assertEquals(1, requests.size());
    }
}
