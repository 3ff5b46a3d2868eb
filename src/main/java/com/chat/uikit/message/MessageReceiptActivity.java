/*
 * Shows the receipt list for one message, loading more pages as the user scrolls. The message id
 * comes from the intent, and without it the screen closes at once. initData loads page 1, and the
 * scroll listener requests the next page once the last row is visible. The loading flag keeps at
 * most one request in flight, and hasMore stops paging after a short page.
 */
package com.chat.uikit.message;

import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.chat.base.base.WKBaseActivity;
import com.chat.uikit.R;

import databinding.ActivityMessageReceiptBinding;

import java.util.ArrayList;

import receipt.ReceiptAdapter;

import app.ui2.ToastUtil;

public class MessageReceiptActivity extends WKBaseActivity<ActivityMessageReceiptBinding> {

    private static final int PAGE_SIZE = 50;

    private ReceiptAdapter adapter;
    private String messageId;
    private int page = 1;
    /**
     * Set from the moment a request is sent until its callback runs; loadReceipts returns early
     * while it is true.
     */
    private boolean loading;
    private boolean hasMore = true;

    @Override
    protected ActivityMessageReceiptBinding getViewBinding() {
        return ActivityMessageReceiptBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initView() {
        messageId = getIntent().getStringExtra("message_id");
        if (TextUtils.isEmpty(messageId)) {
            ToastUtil.getInstance().showError(getString(R.string.failed));
            finish();
            // Returning here skips the adapter and scroll listener setup for a missing id.
            return;
        }

        adapter = new ReceiptAdapter();
        initAdapter(wkVBinding.recyclerView, adapter);
        // Reaching the last row loads the page after the one loaded.
        wkVBinding.recyclerView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (hasMore && !loading && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadReceipts(page + 1);
                }
            }
        });
    }

    @Override
    protected void initData() {
        loadReceipts(1);
    }

    @Override
    protected void setTitle(TextView titleTv) {
        if (titleTv != null) {
            titleTv.setText(R.string.message_receipt);
        }
    }

    private void loadReceipts(int targetPage) {
        if (loading) {
            return;
        }
        loading = true;
        wkVBinding.loadingView.setVisibility(View.VISIBLE);
        // The empty view is hidden while loading, and updateEmptyView decides it again once the
        // answer arrives.
        wkVBinding.emptyView.setVisibility(View.GONE);

        MessageApi.getInstance().getReceipts(messageId, "1", targetPage, PAGE_SIZE, (status, receipts) -> {
            loading = false;
            wkVBinding.loadingView.setVisibility(View.GONE);
            if (status != 200) {
                ToastUtil.getInstance().showError(getString(R.string.failed));
                updateEmptyView();
                return;
            }

            if (targetPage == 1) {
                adapter.setList(receipts != null ? receipts : new ArrayList<>());
            } else if (receipts != null && !receipts.isEmpty()) {
                adapter.addData(receipts);
            }
            // page advances only on success, so the next scroll requests a failed page again.
            page = targetPage;

            // Only a full page suggests more rows: 50 receipts keep paging on, while 49 or a null
            // list stop it.
            hasMore = receipts != null && receipts.size() >= PAGE_SIZE;
            updateEmptyView();
        });
    }

    private void updateEmptyView() {
        // The check uses the rows the adapter holds, not the last response, so an empty later page
        // keeps earlier rows visible.
        if (adapter.getData().isEmpty()) {
            wkVBinding.emptyView.setVisibility(View.VISIBLE);
        } else {
            wkVBinding.emptyView.setVisibility(View.GONE);
        }
    }
}
