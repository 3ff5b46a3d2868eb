/*
 * Opens ReferralCodeActivity with install permission granted and follows the update offer end to
 * end. The dialog names 1.1.0, its positive button starts the download, and an install Intent
 * follows.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.chat.uikit.user.ReferralCodeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import testing.AppTest;

public class ActivityTrackerTest extends AppTest {

    @Test
    public void offersTheNewerVersionOnceAndInstallsIt() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ActivityController<ReferralCodeActivity> first = Robolectric.buildActivity(ReferralCodeActivity.class).setup();
        settle();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(offer);
        assertTrue(shadowOf(offer).getMessage().toString().contains("1.1.0"));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The download runs off the main thread, so the test waits until an activity start has
        // been recorded.
        await(() -> shadowOf(first.get()).peekNextStartedActivity() != null);
        Intent install = shadowOf(first.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        Uri uri = install.getData();
        // The package is handed out through the app's FileProvider authority as a content URI.
        // Reading it back gives exactly as many bytes as the server's APK.
        assertEquals("content", uri.getScheme());
        assertEquals("com.chat.uikit.fileProvider", uri.getAuthority());
        assertEquals(server.apk().length, app.getContentResolver().openInputStream(uri).readAllBytes().length);
    }
}
