/*
 * A screen that collects a bank name, card number and holder name, rejects blanks, posts them as
 * JSON and closes on success. Its result reaches AddCardLauncher through finish, which hands over
 * resultCode. Because resultCode turns to RESULT_OK only after a successful response, closing the
 * screen any other way reports RESULT_CANCELED.
 */
package com.chat.uikit.user;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseActivity;
import com.chat.base.config.ApiEndpoints;
import com.chat.base.net.OkHttpUtils;
import com.chat.uikit.R;

import java.io.IOException;

import clicks.ViewClicks;
import databinding.ActivityAddBankCardBinding;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Adds a bank card: POST {base}user/bankcard, then finishes with RESULT_OK.
 */
public class AddBankCardActivity extends WKBaseActivity<ActivityAddBankCardBinding> {
    /**
     * Starts as cancelled, so a back press or any finish before a successful save reports
     * RESULT_CANCELED to the launcher.
     */
    private int resultCode = RESULT_CANCELED;

    @Override
    protected ActivityAddBankCardBinding getViewBinding() {
        return ActivityAddBankCardBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(R.string.add_bank_card);
    }

    @Override
    protected void initListener() {
        ViewClicks.click(wkVBinding.saveButton, this::onSaveClick);
    }

    private void onSaveClick(View view) {
        // The inputs are trimmed, so a field holding only spaces counts as empty and is rejected
        // below.
        String bankName = text(wkVBinding.bankNameEt);
        String cardNo = text(wkVBinding.cardNoEt);
        String holderName = text(wkVBinding.holderNameEt);
        if (TextUtils.isEmpty(bankName) || TextUtils.isEmpty(cardNo) || TextUtils.isEmpty(holderName)) {
            showToast(getString(R.string.bank_card_input_empty));
            return;
        }
        JSONObject body = new JSONObject();
        body.put("bank_name", bankName);
        body.put("card_no", cardNo);
        body.put("holder_name", holderName);
        // The button stays disabled while the request is in flight, so a second tap cannot post
        // the card twice. Both callbacks enable it again.
        wkVBinding.saveButton.setEnabled(false);
        Request request = new Request.Builder()
                .url(ApiEndpoints.baseUrl + "user/bankcard")
                .post(RequestBody.create(body.toJSONString(), MediaType.parse("application/json; charset=utf-8")))
                .build();
        OkHttpUtils.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // OkHttp calls back on a background thread, so the view and toast work goes
                // through runOnUiThread.
                runOnUiThread(() -> {
                    wkVBinding.saveButton.setEnabled(true);
                    showToast(getString(R.string.network_error));
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is read here, on the background thread and before switching threads,
                // because reading it does I/O. A missing body is treated as an empty string.
                String raw = response.body() != null ? response.body().string() : "";
                runOnUiThread(() -> {
                    wkVBinding.saveButton.setEnabled(true);
                    if (!response.isSuccessful()) {
                        String msg = null;
                        try {
                            // A body that is empty or is not a JSON object with msg leaves msg
                            // null, and the generic failed text is shown instead.
                            msg = JSONObject.parseObject(raw).getString("msg");
                        } catch (Exception ignored) {
                        }
                        showToast(TextUtils.isEmpty(msg) ? getString(R.string.failed) : msg);
                        return;
                    }
                    // Set before finish, so the overridden finish hands RESULT_OK, not the initial
                    // RESULT_CANCELED, to AddCardLauncher.
                    resultCode = RESULT_OK;
                    setResult(RESULT_OK);
                    finish();
                });
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish on every finish, so every way of closing reports the current
        // resultCode to the launcher, with no data Intent.
        AddCardLauncher.deliver(resultCode, null);
    }

    private static String text(EditText editText) {
        // A null-safe read that also trims surrounding whitespace.
        return editText.getText() != null ? editText.getText().toString().trim() : "";
    }
}
