/*
 * Binds activity_bank_card: an add TextView, a SmartRefreshLayout, a LinearLayout named
 * cardContainer and an empty-state TextView, all under a LinearLayout root.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import androidx.viewbinding.ViewBinding;

import com.chat.uikit.R;

/**
 * View binding of layout activity_bank_card, as the build would generate it.
 */
public final class ActivityBankCardBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView addButton;
    public final SmartRefreshLayout refreshLayout;
    public final LinearLayout cardContainer;
    public final TextView emptyView;

    private ActivityBankCardBinding(View rootView) {
        // The root cast fails on any other root type, and an id missing from the layout leaves its
        // field null.
        this.rootView = (LinearLayout) rootView;
        addButton = rootView.findViewById(R.id.addButton);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        cardContainer = rootView.findViewById(R.id.cardContainer);
        emptyView = rootView.findViewById(R.id.emptyView);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityBankCardBinding inflate(LayoutInflater inflater) {
        // No parent is passed and nothing is attached, so the root's own layout attributes from
        // the XML are not applied until it is added somewhere.
        return new ActivityBankCardBinding(inflater.inflate(R.layout.activity_bank_card, null, false));
    }
}
