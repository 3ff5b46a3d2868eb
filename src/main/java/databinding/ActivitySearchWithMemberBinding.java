/*
 * Binds activity_search_with_member, whose root is itself a SmartRefreshLayout, and which holds a
 * ListView named recyclerView.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import androidx.viewbinding.ViewBinding;

import com.chat.uikit.R;

/**
 * View binding of layout activity_search_with_member, as the build would generate it.
 */
public final class ActivitySearchWithMemberBinding implements ViewBinding {
    private final SmartRefreshLayout rootView;
    public final SmartRefreshLayout refreshLayout;
    public final ListView recyclerView;

    private ActivitySearchWithMemberBinding(View rootView) {
        this.rootView = (SmartRefreshLayout) rootView;
        // findViewById also matches the view it is called on. When the root carries the
        // refreshLayout id, this field and rootView are the same object.
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        recyclerView = rootView.findViewById(R.id.recyclerView);
    }

    @Override
    public SmartRefreshLayout getRoot() {
        return rootView;
    }

    public static ActivitySearchWithMemberBinding inflate(LayoutInflater inflater) {
        // Inflated without a parent, and the caller attaches the root.
        return new ActivitySearchWithMemberBinding(inflater.inflate(R.layout.activity_search_with_member, null, false));
    }
}
