package res;

import com.chat.uikit.R;

/**
 * The code's names for R.color ids.
 */
public final class ColorRes {
    public static final int danger = R.color.danger;
    public static final int placeholderText = R.color.placeholderText;

    private ColorRes() {
    }
}
