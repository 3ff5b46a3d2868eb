/*
 * Lists the user's bank cards from the server and lets the user add a card, pick a default card or
 * delete one. loadCards fetches the list over HTTP and hands the body to renderCards on the UI
 * thread, which rebuilds one inflated row per card and binds its buttons. Adding, setting a
 * default and deleting each end, on success, by calling loadCards again rather than editing rows
 * locally. Failed requests show a network error, and error answers go through parseErrorMessage to
 * show the server's own text.
 */
package com.chat.uikit.user;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import clicks.ViewClicks;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseActivity;
import com.chat.base.config.ApiEndpoints;
import com.chat.base.net.OkHttpUtils;
import com.chat.uikit.R;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import databinding.ActivityBankCardBinding;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import theme.ThemeColors;

import app.ui2.AppUpdater;

public class BankCardActivity extends WKBaseActivity<ActivityBankCardBinding> {

    @Override
    protected ActivityBankCardBinding getViewBinding() {
        return ActivityBankCardBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initView() {
        wkVBinding.addButton.setTextColor(ThemeColors.primary);
        // The list arrives in a single response, so there is nothing further to page in.
        wkVBinding.refreshLayout.setEnableLoadMore(false);
        wkVBinding.refreshLayout.setOnRefreshListener(this::onRefresh);
        // The first load starts here, without any refresh gesture.
        loadCards();
    }

    @Override
    protected void initListener() {
        ViewClicks.click(wkVBinding.addButton, this::onAddClick);
    }

    private void onAddClick(View view) {
        // The launcher reports the add screen's result. Only RESULT_OK reloads, so a cancelled add
        // leaves the list untouched.
        AddCardLauncher.launch(this, result -> {
            if (result.getResultCode() == RESULT_OK) {
                loadCards();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A second route to the same reload, for results that arrive under request code 1001
        // rather than through the launcher.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            loadCards();
        }
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(R.string.bank_card);
    }

    @Override
    protected void initPresenter() {
    }

    private void onRefresh(RefreshLayout refreshLayout) {
        // loadCards only enqueues the request, so the refresh indicator closes right away rather
        // than when the list arrives.
        loadCards();
        refreshLayout.finishRefresh();
    }

    private void loadCards() {
        Request request = new Request.Builder()
                .url(ApiEndpoints.baseUrl + "user/bankcard")
                .get()
                .build();

        // OkHttp runs these callbacks off the main thread, so every UI update is posted with
        // runOnUiThread.
        OkHttpUtils.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(() -> showToast(getString(R.string.network_error)));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is read here, on the callback thread, because it can be read only once
                // and reading it does I/O; a missing body becomes "".
                String body = response.body() != null ? response.body().string() : "";
                // An error answer keeps the rows shown and reports the server's message.
                if (!response.isSuccessful()) {
                    runOnUiThread(() -> showToast(parseErrorMessage(body)));
                    return;
                }
                runOnUiThread(() -> renderCards(body));
            }
        });
    }

    private void renderCards(@NonNull String body) {
        // Clearing first makes each render a full rebuild, so repeated loads never duplicate rows.
        wkVBinding.cardContainer.removeAllViews();
        try {
            // The body must parse as an array of card objects; anything that fails to parse falls
            // to the catch below.
            JSONArray cards = JSON.parseArray(body);
            // A null result or an empty array shows the empty view and leaves the container
            // cleared.
            if (cards == null || cards.isEmpty()) {
                wkVBinding.emptyView.setVisibility(View.VISIBLE);
                return;
            }
            wkVBinding.emptyView.setVisibility(View.GONE);
            for (int i = 0; i < cards.size(); i++) {
                JSONObject card = cards.getJSONObject(i);
                String cardId = card.getString("id");
                // Only an is_default of 1 counts as default; getIntValue reads a missing field as
                // 0.
                boolean isDefault = card.getIntValue("is_default") == 1;
                View item = LayoutInflater.from(this).inflate(R.layout.item_bank_card, wkVBinding.cardContainer, false);
                ((TextView) item.findViewById(R.id.tv_bank_name)).setText(card.getString("bank_name"));
                String cardNo = card.getString("card_no");
                TextView cardNoView = item.findViewById(R.id.tv_card_no);
                // Only the last four characters are shown, so "6222021234567890" becomes "****
                // **** **** 7890". A number of four or fewer characters, or null, is shown
                // unchanged.
                if (cardNo != null && cardNo.length() > 4) {
                    cardNoView.setText("**** **** **** " + cardNo.substring(cardNo.length() - 4));
                } else {
                    cardNoView.setText(cardNo);
                }
                ((TextView) item.findViewById(R.id.tv_holder_name)).setText(card.getString("holder_name"));
                TextView statusView = item.findViewById(R.id.tv_reject_reason);
                // A status of 2 shows the reject line with the generic failure text; any other
                // status hides it.
                if (card.getIntValue("status") == 2) {
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText(getString(R.string.failed));
                } else {
                    statusView.setVisibility(View.GONE);
                }
                TextView defaultBadge = item.findViewById(R.id.tv_default_badge);
                TextView setDefaultButton = item.findViewById(R.id.tv_set_default);
                TextView deleteButton = item.findViewById(R.id.tv_delete);
                // The badge and the set-default button are exclusive: a default card shows the
                // badge, and any other card shows the button.
                defaultBadge.setVisibility(isDefault ? View.VISIBLE : View.GONE);
                setDefaultButton.setVisibility(isDefault ? View.GONE : View.VISIBLE);
                setDefaultButton.setTextColor(ThemeColors.primary);
                // Only non-default cards get a set-default handler, since only their button is
                // visible.
                if (!isDefault) {
                    ViewClicks.click(setDefaultButton, view -> setDefaultCard(cardId, view));
                }
                // Every row gets a delete handler, keyed by its own card id captured in the
                // lambda.
                ViewClicks.click(deleteButton, view -> onDeleteClick(cardId, view));
                wkVBinding.cardContainer.addView(item);
            }
        } catch (Exception e) {
            // a malformed response is reported; the rows built before the fault stay
            showToast(parseErrorMessage(body));
        }
    }

    /**
     * The view argument is not used; the call passes straight to markDefault.
     */
    private void setDefaultCard(String cardId, View view) {
        markDefault(cardId);
    }

    private void onDeleteClick(String cardId, View view) {
        confirmDelete(cardId);
    }

    /**
     * A card with no id is ignored, so no dialog opens and no request is sent.
     */
    private void confirmDelete(String cardId) {
        if (TextUtils.isEmpty(cardId)) {
            return;
        }
        AppUpdater.getInstance().showConfirmDialog(
                this,
                getString(R.string.delete),
                getString(R.string.delete_bank_card_confirm),
                true,
                getString(R.string.cancel),
                getString(R.string.delete),
                0,
                ContextCompat.getColor(this, R.color.danger),
                which -> {
                    // Only a callback value of 1 deletes; any other value closes the dialog
                    // without a request.
                    if (which == 1) {
                        deleteCard(cardId);
                    }
                });
    }

    private void deleteCard(String cardId) {
        // The card id goes into the URL path as given.
        Request request = new Request.Builder()
                .url(ApiEndpoints.baseUrl + "user/bankcard/" + cardId)
                .delete()
                .build();

        OkHttpUtils.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(() -> showToast(getString(R.string.network_error)));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String body = response.body() != null ? response.body().string() : "";
                runOnUiThread(() -> {
                    // Success reloads the whole list instead of removing the row, which keeps the
                    // shown rows in step with the server.
                    if (response.isSuccessful()) {
                        showToast(getString(R.string.delete_success));
                        loadCards();
                    } else {
                        showToast(parseErrorMessage(body));
                    }
                });
            }
        });
    }

    private void markDefault(String cardId) {
        if (TextUtils.isEmpty(cardId)) {
            return;
        }
        Request request = new Request.Builder()
                .url(ApiEndpoints.baseUrl + "user/bankcard/" + cardId + "/default")
                .put(RequestBody.create("{}", MediaType.parse("application/json; charset=utf-8")))
                .build();

        OkHttpUtils.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(() -> showToast(getString(R.string.network_error)));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String body = response.body() != null ? response.body().string() : "";
                runOnUiThread(() -> {
                    if (response.isSuccessful()) {
                        showToast(getString(R.string.set_default_success));
                        loadCards();
                    } else {
                        showToast(parseErrorMessage(body));
                    }
                });
            }
        });
    }

    /**
     * Looks for "msg" first, then "message", so {"message":"Card expired"} yields "Card expired".
     * A body that fails to parse, is not an object, or has neither field yields the generic
     * failure string.
     */
    private String parseErrorMessage(@NonNull String body) {
        try {
            JSONObject json = JSON.parseObject(body);
            if (json != null) {
                String msg = json.getString("msg");
                if (TextUtils.isEmpty(msg)) {
                    msg = json.getString("message");
                }
                if (!TextUtils.isEmpty(msg)) {
                    return msg;
                }
            }
        } catch (Exception ignored) {
        }
        return getString(R.string.failed);
    }
}
