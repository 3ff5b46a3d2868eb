package clicks;

import android.view.View;

/**
 * Sets click listeners.
 */
public final class ViewClicks {
    public static void click(View view, View.OnClickListener listener) {
        if (view != null) view.setOnClickListener(listener);
    }

    private ViewClicks() {
    }
}
