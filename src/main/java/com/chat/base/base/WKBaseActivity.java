package com.chat.base.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import app.ui2.ActivityTracker;
import app.ui2.ToastUtil;
import com.chat.uikit.R;

/**
 * Base screen: a title bar above the binding's root, then initPresenter, initView, initListener
 * and initData in that order.
 */
public abstract class WKBaseActivity<VB extends ViewBinding> extends Activity {
    private static boolean trackerAttached;

    protected VB wkVBinding;
    protected LoadingPopup loadingPopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView titleTv = new TextView(this);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()));
        titleTv.setPadding(padding, padding, padding, padding);
        setTitle(titleTv);
        root.addView(titleTv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        wkVBinding = getViewBinding();
        root.addView(wkVBinding.getRoot(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        loadingPopup = new LoadingPopup();
        initPresenter();
        initView();
        // A screen that closed itself while setting up goes no further.
        if (isFinishing()) return;
        initListener();
        initData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The first screen of the process hands itself to the tracker once it has started.
        if (!trackerAttached) {
            trackerAttached = true;
            ActivityTracker.getInstance().attach(this);
        }
    }

    protected abstract VB getViewBinding();

    protected void setTitle(TextView titleTv) {
    }

    protected void initPresenter() {
    }

    protected void initView() {
    }

    protected void initListener() {
    }

    protected void initData() {
    }

    protected void initAdapter(ListView listView, ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    protected void showToast(String text) {
        ToastUtil.getInstance().showToast(text);
    }

    /**
     * A plain, non-cancelable loading dialog.
     */
    public class LoadingPopup {
        private ProgressDialog dialog;

        public void show() {
            if (dialog == null) {
                dialog = new ProgressDialog(WKBaseActivity.this);
                dialog.setMessage(getString(R.string.loading));
                dialog.setCancelable(false);
            }
            if (!isFinishing()) dialog.show();
        }

        public void dismiss() {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        }
    }
}
