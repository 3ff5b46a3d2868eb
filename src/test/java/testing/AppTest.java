/*
 * Base of the Robolectric tests. Before each test it starts a fresh StubApiServer, sets the static
 * ApiEndpoints.baseUrl to it, and writes a sign-in as u1 with an empty referralCode into the app's
 * preferences; after each test it stops the server. Network callbacks post to the main looper,
 * which does not run by itself, so tests step it through await and settle.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.chat.base.config.ApiEndpoints;
import com.chat.base.config.AppConfig;
import com.chat.base.net.OkHttpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import server.StubApiServer;

/**
 * Starts the stand-in API server on a free port, points the app at it and signs in as u1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubApiServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port. A new server for each test keeps changes to its
        // state, such as balances, from leaking into the next test.
        server = new StubApiServer(0);
        server.start();
        // Static, so it must be set before an activity issues a request; UploadModelTest points it
        // elsewhere with useMock().
        ApiEndpoints.baseUrl = server.baseUrl();
        signIn("token-1", "u1", "{\"referralCode\":\"\"}");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Writes the keys the app reads for a session; a test calls it again to replace the default
     * before building an activity.
     */
    protected void signIn(String token, String uid, String userInfo) {
        app.getSharedPreferences(AppConfig.PREFS, Context.MODE_PRIVATE).edit()
                .putString("token", token).putString("uid", uid).putString("user_info", userInfo).commit();
    }

    /** Runs the main looper until the condition holds (network callbacks post to it). */
    public static void await(BooleanSupplier condition) {
        // Each round runs what is due on the main looper, then checks the condition; with 10 ms
        // sleeps it gives up after about ten seconds.
        for (int i = 0; ; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (i > 1000) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets pending network calls finish and their callbacks run, until all stays quiet. */
    public static void settle() {
        // An array because the lambda may only capture effectively final variables.
        int[] quiet = {0};
        await(() -> {
            boolean idle = OkHttpUtils.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0
                    && shadowOf(Looper.getMainLooper()).isIdle();
            // Five quiet checks in a row, about 40 ms of sleep, are required because a callback
            // can start another request, and one quiet check could fall between a response and the
            // call it triggers. Posts with a delay are not run, so a retry scheduled for later
            // stays pending.
            quiet[0] = idle ? quiet[0] + 1 : 0;
            return quiet[0] >= 5;
        });
    }
}
