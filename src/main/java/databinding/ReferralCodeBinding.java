/*
 * Binds referral_code: a TextView for the code and a copy Button, under a LinearLayout root.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.chat.uikit.R;

/**
 * View binding of layout referral_code, as the build would generate it.
 */
public final class ReferralCodeBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView codeText;
    public final Button copyButton;

    private ReferralCodeBinding(View rootView) {
        // A root of another type makes this cast throw, and a missing id leaves its field null.
        this.rootView = (LinearLayout) rootView;
        codeText = rootView.findViewById(R.id.codeText);
        copyButton = rootView.findViewById(R.id.copyButton);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ReferralCodeBinding inflate(LayoutInflater inflater) {
        // Inflated detached, and the caller attaches the root.
        return new ReferralCodeBinding(inflater.inflate(R.layout.referral_code, null, false));
    }
}
