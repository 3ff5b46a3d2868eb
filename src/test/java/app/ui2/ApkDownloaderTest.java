/*
 * Runs ApkDownloader against a MockWebServer and checks several cases. It resumes a partial .tmp
 * file with a Range request and starts over when the server ignores the range. It reuses a cached
 * file, and probes with HEAD, or a one-byte range, to decide whether the cache is current. It
 * rejects bodies that are not a valid APK of the version asked for, and asks for install
 * permission before installing.
 */
package app.ui2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.chat.uikit.R;
import com.chat.uikit.user.ReferralCodeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import server.StubApiServer;
import testing.AppTest;

public class ApkDownloaderTest extends AppTest {
    private final MockWebServer mock = new MockWebServer();
    /**
     * Copy-on-write, because the listener is called from the downloader's thread while the test
     * thread reads the list.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private byte[] apk;

    /**
     * Records the file path on completion and "error:" plus the text on failure, so one string
     * tells the two outcomes apart. Progress is ignored.
     */
    private final ApkDownloader.DownloadListener listener = new ApkDownloader.DownloadListener() {
        @Override
        public void onProgress(int percent) {
        }

        @Override
        public void onError(@NonNull String error) {
            results.add("error:" + error);
        }

        @Override
        public void onComplete(@NonNull File file) {
            results.add(file.getPath());
        }
    };

    @Before
    public void startMock() throws Exception {
        mock.start();
        apk = StubApiServer.buildApk("1.1.0");
    }

    @After
    public void stopMock() throws Exception {
        mock.shutdown();
    }

    private File apkFile(String version, String suffix) {
        // Mirrors where the downloader keeps its files: the apk folder in the app's external
        // downloads directory, named by package and version, with ".tmp" for a partial download.
        File dir = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "apk");
        dir.mkdirs();
        return new File(dir, app.getPackageName() + "_" + version + ".apk" + suffix);
    }

    private static MockResponse body(int code, byte[] bytes) {
        return new MockResponse().setResponseCode(code).setBody(new Buffer().write(bytes));
    }

    /**
     * Clears earlier results first, so the await waits for this call's outcome and not a leftover
     * one.
     */
    private String download(String version) {
        results.clear();
        ApkDownloader.getInstance().download(app, version, mock.url("/app.apk").toString(), listener);
        await(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void resumesWithRangeAndStartsOverOnA200() throws Exception {
        // A partial file holding the first 100 bytes makes the downloader ask for "bytes=100-" and
        // append the 206 body, which gives the whole APK.
        Files.write(apkFile("1.1.0", ".tmp").toPath(), Arrays.copyOf(apk, 100));
        mock.enqueue(body(206, Arrays.copyOfRange(apk, 100, apk.length))
                .setHeader("Content-Range", "bytes 100-" + (apk.length - 1) + "/" + apk.length));
        assertEquals(apkFile("1.1.0", "").getPath(), download("1.1.0"));
        assertEquals("bytes=100-", mock.takeRequest().getHeader("Range"));
        assertArrayEquals(apk, Files.readAllBytes(apkFile("1.1.0", "").toPath()));

        byte[] newer = StubApiServer.buildApk("1.1.1");
        // Here the server answers the "bytes=3-" request with a plain 200. The three stale bytes
        // must then be dropped and the full body written in their place.
        Files.write(apkFile("1.1.1", ".tmp").toPath(), new byte[]{9, 9, 9});
        mock.enqueue(body(200, newer));
        assertEquals(apkFile("1.1.1", "").getPath(), download("1.1.1"));
        assertEquals("bytes=3-", mock.takeRequest().getHeader("Range"));
        assertArrayEquals(newer, Files.readAllBytes(apkFile("1.1.1", "").toPath()));

        // a second download of that version comes from the cache
        assertEquals(apkFile("1.1.1", "").getPath(), download("1.1.1"));
        // Only two requests reached the mock over all three downloads.
        assertEquals(2, mock.getRequestCount());
    }

    @Test
    public void headProbesDecideBetweenCacheAndDownload() throws Exception {
        mock.enqueue(body(200, apk).setHeader("ETag", "\"e1\""));
        download("beta");
        mock.takeRequest();

        // A HEAD reply with the same length and the weak form of the stored ETag counts as a
        // match, so the cached file is reused with no GET.
        mock.enqueue(new MockResponse().setHeader("Content-Length", apk.length).setHeader("ETag", "W/\"e1\""));
        assertEquals(apkFile("beta", "").getPath(), download("beta"));
        assertEquals("HEAD", mock.takeRequest().getMethod());
        assertEquals(2, mock.getRequestCount());

        // A different ETag marks the cache as stale, so a full GET follows the HEAD.
        mock.enqueue(new MockResponse().setHeader("Content-Length", apk.length).setHeader("ETag", "\"e2\""));
        mock.enqueue(body(200, apk).setHeader("ETag", "\"e2\""));
        assertEquals(apkFile("beta", "").getPath(), download("beta"));
        assertEquals("HEAD", mock.takeRequest().getMethod());
        assertEquals("GET", mock.takeRequest().getMethod());

        // When HEAD is refused with 405, the downloader probes with a one-byte range instead. The
        // 206 reports the total length and a matching ETag, so the cached file is kept as it is,
        // after six requests in all.
        mock.enqueue(new MockResponse().setResponseCode(405));
        mock.enqueue(body(206, Arrays.copyOf(apk, 1)).setHeader("Content-Range", "bytes 0-0/" + apk.length).setHeader("ETag", "\"e2\""));
        assertEquals(apkFile("beta", "").getPath(), download("beta"));
        assertEquals("HEAD", mock.takeRequest().getMethod());
        assertEquals("bytes=0-0", mock.takeRequest().getHeader("Range"));
        assertEquals(6, mock.getRequestCount());
        assertArrayEquals(apk, Files.readAllBytes(apkFile("beta", "").toPath()));
    }

    @Test
    public void anInvalidApkIsDeletedAndReported() {
        // A body that is not an APK is reported with apk_invalid, and both the final file and the
        // partial file are removed.
        mock.enqueue(body(200, "not an apk".getBytes()));
        assertEquals("error:" + app.getString(R.string.apk_invalid), download("1.1.0"));
        assertFalse(apkFile("1.1.0", "").exists());
        assertFalse(apkFile("1.1.0", ".tmp").exists());

        // a package older than the version asked for is not handed on
        mock.enqueue(body(200, apk));
        assertEquals("error:" + app.getString(R.string.apk_invalid), download("1.1.1"));
        // The rejected package leaves no final file behind either.
        assertFalse(apkFile("1.1.1", "").exists());
    }

    @Test
    public void withoutInstallPermissionOpensSettingsAndInstallsOnReturn() throws Exception {
        File file = apkFile("1.1.0", "");
        Files.write(file.toPath(), apk);
        // Without permission to install packages, installApk opens the unknown-sources settings
        // for this package and shows a toast, and it starts no install.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        ApkDownloader.getInstance().installApk(file);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertEquals(app.getString(R.string.install_permission), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once permission is granted, starting an activity and letting the main looper run 300 ms
        // is enough for the install Intent to follow.
        Robolectric.buildActivity(ReferralCodeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content", install.getData().getScheme());
    }
}
