/*
 * Binds activity_message_receipt: a ListView for the rows, a ProgressBar and an empty-state
 * TextView, all under a FrameLayout root.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.chat.uikit.R;

/**
 * View binding of layout activity_message_receipt, as the build would generate it.
 */
public final class ActivityMessageReceiptBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final ListView recyclerView;
    public final ProgressBar loadingView;
    public final TextView emptyView;

    private ActivityMessageReceiptBinding(View rootView) {
        // The field named recyclerView is typed ListView, so callers get ListView methods. A
        // non-FrameLayout root makes the cast throw.
        this.rootView = (FrameLayout) rootView;
        recyclerView = rootView.findViewById(R.id.recyclerView);
        loadingView = rootView.findViewById(R.id.loadingView);
        emptyView = rootView.findViewById(R.id.emptyView);
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityMessageReceiptBinding inflate(LayoutInflater inflater) {
        // Inflated detached with no parent, and the caller attaches the root.
        return new ActivityMessageReceiptBinding(inflater.inflate(R.layout.activity_message_receipt, null, false));
    }
}
