/*
 * Moves ReferralCodeActivity to the background and back against the test server, to check when the
 * app-version check runs and when the update dialog shows. checks counts the recorded requests for
 * common/appversion. backToFront pauses, stops, restarts and resumes the screen, then settles.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;

import com.chat.uikit.user.ReferralCodeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import testing.AppTest;

public class ActivityTrackerRulesTest extends AppTest {
    private ActivityController<ReferralCodeActivity> screen;

    private long checks() {
        return server.requests.stream().filter(r -> r.endsWith("common/appversion")).count();
    }

    private void backToFront() {
        screen.pause().stop();
        screen.restart().resume();
        settle();
    }

    @Test
    public void noTokenNoCheckThenThrottledAndOneOfferPerVersion() throws Exception {
        signIn("", "u1", "{}");
        screen = Robolectric.buildActivity(ReferralCodeActivity.class).setup();
        settle();
        // With an empty token, no version check is sent.
        assertEquals(0, checks());

        signIn("token-1", "u1", "{}");
        backToFront();
        assertEquals(1, checks());
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Coming back at once is throttled, and the count stays at 1.
        backToFront();
        assertEquals(1, checks());

        Thread.sleep(2100);
        backToFront();
        // After the sleep the check runs again, but the same version is not offered twice, so
        // still only one dialog has been shown.
        assertEquals(2, checks());
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        server.state.getJSONObject("app_version").put("app_version", "1.2.0");
        Thread.sleep(2100);
        backToFront();
        assertEquals(3, checks());
        // A newer version on the server gets a fresh offer, which makes two dialogs.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }
}
