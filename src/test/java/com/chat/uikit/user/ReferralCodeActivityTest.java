/*
 * Checks ReferralCodeActivity against the user_info that signIn stores. A stored referralCode is
 * shown in ThemeColors.primary, and the copy button puts it on the clipboard with a toast. The
 * sign-in that AppTest makes by default gives a placeholder in the placeholder color, and copying
 * leaves the clipboard empty.
 */
package com.chat.uikit.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.chat.uikit.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import testing.AppTest;
import theme.ThemeColors;

public class ReferralCodeActivityTest extends AppTest {

    @Test
    public void showsAndCopiesTheStoredCode() {
        // Replaces AppTest's default sign-in before the activity is built, since the activity
        // shows the code right after setup.
        signIn("token-1", "u1", "{\"referralCode\":\"AB12CD\"}");
        ReferralCodeActivity activity = Robolectric.buildActivity(ReferralCodeActivity.class).setup().get();
        TextView code = activity.findViewById(R.id.codeText);
        assertEquals("AB12CD", code.getText().toString());
        assertEquals(ThemeColors.primary, code.getCurrentTextColor());

        activity.findViewById(R.id.copyButton).performClick();
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("AB12CD", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.referralCodeCopied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutCodeShowsPlaceholderAndRefusesCopy() {
        ReferralCodeActivity activity = Robolectric.buildActivity(ReferralCodeActivity.class).setup().get();
        TextView code = activity.findViewById(R.id.codeText);
        assertEquals(activity.getString(R.string.noReferralCode), code.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.placeholderText), code.getCurrentTextColor());

        // The refused copy reuses the placeholder text as its toast and puts no clip on the
        // clipboard.
        activity.findViewById(R.id.copyButton).performClick();
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertFalse(cm.hasPrimaryClip());
        assertEquals(activity.getString(R.string.noReferralCode), ShadowToast.getTextOfLatestToast());
    }
}
