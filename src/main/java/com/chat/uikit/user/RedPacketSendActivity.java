/*
 * Lets the user send a red packet into a chat by loading the wallets that permit red packets,
 * showing them as selectable cards, checking the typed amount, count and blessing, and posting
 * them to the server. Loading is a chain: the app config callback starts the wallet-type request,
 * whose allowed codes and names feed the accounts request. That request fills the shared wallets
 * list and then renders it on the UI thread. selectedIndex indexes both wallets and the children
 * of walletContainer, so the two must keep the same order, while the sending flag and the disabled
 * button block a second submit until the send request answers.
 */
package com.chat.uikit.user;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseActivity;
import com.chat.base.common.AppVersionChecker;
import com.chat.base.config.ApiEndpoints;
import com.chat.base.config.AppConfig;
import com.chat.base.entity.WKAPPConfig;
import com.chat.base.net.OkHttpUtils;
import com.chat.uikit.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import clicks.ViewClicks;
import databinding.RedPacketSendBinding;

/**
 * 发送红包页。
 * <p>
 * 流程：
 * <ol>
 *   <li>加载可发红包钱包列表（wallet_types 过滤 allow_redpack + accounts 取余额）</li>
 *   <li>用户输入总金额、选份数（群）、祝福语，群聊可通过开关切换 packet_type</li>
 *   <li>提交：{@code POST wallet/redpack/send} 携带 total_amount / total_count /
 *       blessing / packet_type / channel_id / channel_type / wallet_code / asset_code</li>
 *   <li>成功后提示并关闭页面</li>
 * </ol>
 */
public class RedPacketSendActivity extends WKBaseActivity<RedPacketSendBinding> {

    /**
     * Target chat id from the intent; when it is empty, submitRedPacket refuses to send.
     */
    private String channelId;
    /**
     * A value of 1 is handled as a single chat: group options are hidden and count and packet_type
     * are forced to 1; any other value reads the count input and the type switch.
     */
    private byte channelType;

    /**
     * Account JSON objects from finance/accounts, each given a wallet_name from the wallet-type
     * map; filled on the OkHttp callback thread, then read on the UI thread after postToUi.
     */
    private final List<JSONObject> wallets = new ArrayList<>();

    /** 当前选中的钱包下标，-1 = 还未选 */
    private int selectedIndex = -1;

    /** 是否正在提交发送流程（防抖） */
    private boolean sending;

    @Override
    protected RedPacketSendBinding getViewBinding() {
        return RedPacketSendBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView tvTitle) {
        tvTitle.setText(R.string.sendRedPacketTitle);
    }

    @Override
    protected void initPresenter() {
    }

    @Override
    protected void initListener() {
        // Clicks go through ViewClicks to onSendButtonClick, which only calls submitRedPacket.
        ViewClicks.click(wkVBinding.sendButton, this::onSendButtonClick);
    }

    @Override
    protected void initView() {
        channelId = getIntent().getStringExtra("channel_id");
        // A missing extra defaults to 1, so the page then behaves as a single chat.
        channelType = getIntent().getByteExtra("channel_type", (byte) 1);
        if (channelType == 1) {
            wkVBinding.groupOptionsLayout.setVisibility(View.GONE);
        }
        // Wallet loading starts only from this callback, so the config-based limits are requested
        // before any wallet is shown.
        AppVersionChecker.getInstance().requestAppConfig(this::onConfigChanged);
    }

    // ──────────────────── 配置回调 ────────────────────

    private void onConfigChanged(int type, String id, WKAPPConfig config) {
        // The hint shows the effective maximum, e.g. config redpack_max_count 50 gives 50, while a
        // missing or non-positive value gives 20000.
        wkVBinding.countInput.setHint(getString(R.string.countRangeHint, getMaxCount()));
        loadWalletTypes();
    }

    // ──────────────────── 钱包列表加载 ────────────────────

    private void loadWalletTypes() {
        String url = ApiEndpoints.baseUrl + "finance/wallet_types";
        Request req = new Request.Builder().url(url).get().build();
        // enqueue runs the callback off the main thread, so every UI step goes through postToUi.
        OkHttpUtils.getInstance().getOkHttpClient().newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postToUi(() -> showToast(getString(R.string.networkError)));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once here; any parse exception below is swallowed and leaves
                // the map empty.
                String raw = response.body() != null ? response.body().string() : "";
                Map<String, String> walletTypes = new LinkedHashMap<>();
                // A non-success status or a bad body still reaches loadAccounts with an empty map,
                // which then filters out every account so the empty view appears.
                if (response.isSuccessful()) {
                    try {
                        JSONArray arr = JSON.parseArray(raw);
                        if (arr != null) {
                            for (int i = 0; i < arr.size(); i++) {
                                JSONObject item = arr.getJSONObject(i);
                                JSONObject permission = item.getJSONObject("permission");
                                // Only entries whose permission.allow_redpack is exactly 1 are
                                // kept; a missing permission object excludes the wallet.
                                if (permission == null || permission.getIntValue("allow_redpack") != 1) continue;
                                String code = item.getString("wallet_code");
                                // LinkedHashMap keeps server order; a repeated wallet_code
                                // overwrites the earlier name.
                                if (code != null) walletTypes.put(code, item.getString("wallet_name"));
                            }
                        }
                    } catch (Exception ignore) {
                    }
                }
                // The accounts request starts only after wallet types are known, because its
                // filter needs this map.
                postToUi(() -> loadAccounts(walletTypes));
            }
        });
    }

    private void loadAccounts(Map<String, String> walletTypes) {
        String url = ApiEndpoints.baseUrl + "finance/accounts";
        Request req = new Request.Builder().url(url).get().build();
        OkHttpUtils.getInstance().getOkHttpClient().newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postToUi(() -> showToast(getString(R.string.networkError)));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String raw = response.body() != null ? response.body().string() : "";
                if (response.isSuccessful()) {
                    try {
                        JSONArray arr = JSON.parseArray(raw);
                        if (arr != null) {
                            for (int i = 0; i < arr.size(); i++) {
                                JSONObject item = arr.getJSONObject(i);
                                String code = item.getString("wallet_code");
                                // Accounts whose code is not in the allowed map are skipped, e.g.
                                // allowed A and B with accounts A and C keeps only A.
                                if (code == null || !walletTypes.containsKey(code)) continue;
                                // The wallet name is copied into the account object so walletLabel
                                // can read it from one place.
                                item.put("wallet_name", walletTypes.get(code));
                                wallets.add(item);
                            }
                        }
                    } catch (Exception ignore) {
                    }
                }
                // Renders even after a failed or empty response, so the empty state is shown
                // instead of a blank list.
                postToUi(RedPacketSendActivity.this::renderWallets);
            }
        });
    }

    private void renderWallets() {
        LinearLayout walletContainer = wkVBinding.walletContainer;
        // Old cards are removed so rendering again does not stack views.
        walletContainer.removeAllViews();

        if (wallets.isEmpty()) {
            wkVBinding.emptyWalletView.setVisibility(View.VISIBLE);
            walletContainer.setVisibility(View.GONE);
            // -1 makes submitRedPacket stop with the selectWallet message.
            selectedIndex = -1;
            return;
        }

        wkVBinding.emptyWalletView.setVisibility(View.GONE);
        walletContainer.setVisibility(View.VISIBLE);

        // 优先按 AppConfig 中的 redpack_send_default_wallet_code 选中默认钱包
        selectedIndex = getDefaultWalletIndex();

        // The selection is set before the cards are built, so each card's first background already
        // reflects it.
        for (int i = 0; i < wallets.size(); i++) {
            walletContainer.addView(createWalletItemView(i));
        }
    }

    private View createWalletItemView(int index) {
        // index is both the position in wallets and the child position in walletContainer, which
        // updateSelectionStyles depends on.
        JSONObject wallet = wallets.get(index);

        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        int padding = dpToPx(12);
        item.setPadding(padding, padding, padding, padding);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dpToPx(8);
        item.setLayoutParams(lp);

        LinearLayout leftBox = new LinearLayout(this);
        leftBox.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the name column take the spare width and pushes the
        // balance to the right edge.
        leftBox.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView name = new TextView(this);
        name.setText(walletLabel(wallet));
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        name.setTextColor(0xFF333333);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        leftBox.addView(name);

        TextView subtitle = new TextView(this);
        subtitle.setText(R.string.walletItemSubtitle);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        subtitle.setTextColor(0xFFB0897A);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = dpToPx(3);
        subtitle.setLayoutParams(subLp);
        leftBox.addView(subtitle);
        item.addView(leftBox);

        TextView balance = new TextView(this);
        // getIntValue gives 0 for a missing field, so a missing decimal_scale shows a whole-number
        // balance.
        int decimalScale = wallet.getIntValue("decimal_scale");
        long balanceAmount = wallet.getLongValue("balance");
        String assetUnit = wallet.getString("display_unit");
        balance.setText(formatBalance(balanceAmount, decimalScale, assetUnit));
        balance.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        balance.setTypeface(Typeface.DEFAULT_BOLD);
        balance.setTextColor(0xFFC41E3A);
        item.addView(balance);

        applyItemBackground(item, index == selectedIndex);
        // The lambda captures this card's index, so a click selects exactly this wallet.
        item.setOnClickListener(v -> onWalletSelected(index, v));

        return item;
    }

    /** 钱包选中回调：更新下标并刷新所有 item 背景样式。 */
    private void onWalletSelected(int index, View view) {
        // Only the selection and the card styles change; the list is not reloaded.
        selectedIndex = index;
        updateSelectionStyles();
    }

    /** 发送按钮点击入口。 */
    private void onSendButtonClick(View v) {
        submitRedPacket();
    }

    /** 刷新所有钱包 item 的选中背景。 */
    private void updateSelectionStyles() {
        ViewGroup parent = wkVBinding.walletContainer;
        for (int i = 0; i < parent.getChildCount(); i++) {
            // Child i is styled as wallet i, which holds because cards are added in wallets order.
            applyItemBackground(parent.getChildAt(i), i == selectedIndex);
        }
    }

    private void applyItemBackground(View item, boolean selected) {
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(dpToPx(12));
        d.setColor(selected ? 0xFFFFF8E6 : 0xFFFFFFFF);
        // The stroke is at least 1 px even where 1dp rounds down to 0 px.
        d.setStroke(Math.max(1, dpToPx(1)), selected ? 0xFFE0A020 : 0xFFF3E2D4);
        item.setBackground(d);
    }

    /** 配置中的默认发送钱包编码在列表中的下标，找不到或为空返回 0。 */
    private int getDefaultWalletIndex() {
        WKAPPConfig cfg = AppConfig.getInstance().getAppConfig();
        // Trimming means a whitespace-only code becomes empty and falls back to index 0 below.
        String wantedCode = (cfg != null && !TextUtils.isEmpty(cfg.redpack_send_default_wallet_code))
                ? cfg.redpack_send_default_wallet_code.trim() : "";
        if (TextUtils.isEmpty(wantedCode)) return 0;
        for (int i = 0; i < wallets.size(); i++) {
            // The first matching wallet wins; no match returns 0, so the first wallet is
            // preselected.
            if (wantedCode.equals(wallets.get(i).getString("wallet_code"))) return i;
        }
        return 0;
    }

    // ──────────────────── 提交发红包 ────────────────────

    private void submitRedPacket() {
        // Stops a second submit while a send request is in flight.
        if (sending) return;

        // 1. 校验渠道
        if (TextUtils.isEmpty(channelId)) {
            showToast(getString(R.string.defaultError));
            return;
        }
        // The empty-list check also covers a stale index after the list went empty.
        if (selectedIndex < 0 || wallets.isEmpty()) {
            showToast(getString(R.string.selectWallet));
            return;
        }

        JSONObject wallet = wallets.get(selectedIndex);

        // 2. 解析金额（按 decimal_scale 转为最小单位）
        Editable amountEdit = wkVBinding.amountInput.getText();
        String amountStr = amountEdit != null ? wkVBinding.amountInput.getText().toString().trim() : "";
        if (TextUtils.isEmpty(amountStr)) {
            showToast(getString(R.string.invalidAmount));
            return;
        }
        double amountValue;
        try {
            // Text that is not a number shows invalidAmount; "NaN" parses but rounds to 0 units
            // and is rejected by the range check.
            amountValue = Double.parseDouble(amountStr);
        } catch (NumberFormatException e) {
            showToast(getString(R.string.invalidAmount));
            return;
        }
        if (amountValue <= 0.0) {
            showToast(getString(R.string.invalidAmount));
            return;
        }

        int decimalScale = wallet.getIntValue("decimal_scale");
        // A missing field reads as 0, not negative, so such wallets use whole units.
        if (decimalScale < 0) decimalScale = 2;

        // 乘 scale → 转最小单位
        long totalAmount = Math.round(amountValue * Math.pow(10.0, decimalScale));

        // Example: "12.34" at scale 2 rounds to 1234 units; with the default cap 2000 the maximum
        // is 200000, so it passes.
        long maxAmount = getMaxAmount(decimalScale);
        // The lower bound catches inputs that round to 0, e.g. "0.001" at scale 2.
        if (totalAmount < 1 || totalAmount > maxAmount) {
            showToast(getString(R.string.amountOutOfRange));
            return;
        }

        long balance = wallet.getLongValue("balance");
        // Balance is in the same smallest units as totalAmount; a missing balance reads as 0 and
        // blocks every send.
        if (totalAmount > balance) {
            showToast(getString(R.string.insufficientBalance));
            return;
        }

        // 3. 解析份数 + 计算 packet_type
        int packetType;
        int count;
        if (channelType != 1) {
            // Null text falls back to "1"; an empty string fails parseInt and shows the range
            // hint.
            String countStr = wkVBinding.countInput.getText() != null
                    ? wkVBinding.countInput.getText().toString().trim() : "1";
            try {
                count = Integer.parseInt(countStr);
            } catch (NumberFormatException e) {
                showToast(getString(R.string.countRangeHint, getMaxCount()));
                return;
            }
            // The switch state chooses packet_type 2 when on and 1 when off.
            packetType = wkVBinding.packetTypeSwitch.isChecked() ? 2 : 1;
        } else {
            count = 1;
            packetType = 1; // 单聊固定 1 份
        }

        // Checked for both chat kinds; the forced single-chat count of 1 always passes.
        if (count < 1 || count > getMaxCount()) {
            showToast(getString(R.string.countRangeHint, getMaxCount()));
            return;
        }
        // Example: 0.05 at scale 2 is 5 units, which cannot cover 10 packets.
        if (totalAmount < count) { // 每份至少 1 个最小单位
            showToast(getString(R.string.amountTooSmallForCount));
            return;
        }

        // 4. 祝福语：空时用默认值
        String blessing = "";
        if (wkVBinding.blessingInput.getText() != null) blessing = wkVBinding.blessingInput.getText().toString().trim();
        // A blank blessing is replaced by the default string before sending.
        if (TextUtils.isEmpty(blessing)) blessing = getString(R.string.defaultBlessing);

        // 5. 组装请求体
        JSONObject body = new JSONObject();
        body.put("channel_id", channelId);
        body.put("channel_type", channelType);
        body.put("packet_type", packetType);
        body.put("total_amount", totalAmount);
        body.put("total_count", count);
        body.put("blessing", blessing);
        body.put("wallet_code", wallet.getString("wallet_code"));
        body.put("asset_code", wallet.getString("asset_code"));

        // Set only after every check passes, so a rejected input leaves the button usable.
        sending = true;
        wkVBinding.sendButton.setEnabled(false);

        RequestBody requestBody = RequestBody.create(
                body.toJSONString(),
                MediaType.parse("application/json; charset=utf-8"));
        String url = ApiEndpoints.baseUrl + "wallet/redpack/send";
        Request req = new Request.Builder().url(url).post(requestBody).build();
        OkHttpUtils.getInstance().getOkHttpClient().newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postToUi(() -> {
                    // Both outcomes clear the flag and re-enable the button before reporting.
                    sending = false;
                    wkVBinding.sendButton.setEnabled(true);
                    showToast(getString(R.string.networkError));
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the callback thread, so no network I/O runs on the main
                // thread inside the posted lambda.
                String raw = response.body() != null ? response.body().string() : "";
                postToUi(() -> {
                    sending = false;
                    wkVBinding.sendButton.setEnabled(true);
                    // Any success status counts as sent, whatever the body holds; other statuses
                    // show the server's message.
                    if (!response.isSuccessful()) {
                        showToast(extractErrorMessage(raw));
                        return;
                    }
                    // 成功：toast 后直接关闭页面
                    showToast(getString(R.string.sendSuccess));
                    // The page closes with no result passed back.
                    finish();
                });
            }
        });
    }

    /** 解析错误响应，优先取 {@code msg} 字段，其次 {@code message}，都缺失时兜底 {@code R.string.defaultError}。 */
    private String extractErrorMessage(String raw) {
        try {
            // A body that fails to parse or is not an object falls through to defaultError.
            JSONObject obj = JSON.parseObject(raw);
            if (obj != null) {
                String msg = obj.getString("msg");
                if (TextUtils.isEmpty(msg)) msg = obj.getString("message");
                if (!TextUtils.isEmpty(msg)) return msg;
            }
        } catch (Exception ignore) {
        }
        return getString(R.string.defaultError);
    }

    // ──────────────────── 工具方法 ────────────────────

    /** 拼接钱包显示名：资产名（为空时用 asset_code），非 BALANCE 且钱包名有效时追加钱包名。 */
    private String walletLabel(JSONObject wallet) {
        String code = wallet.getString("wallet_code");
        String walletName = wallet.getString("wallet_name");
        String assetName = wallet.getString("asset_name");
        // An empty asset_name falls back to asset_code.
        String amountName = TextUtils.isEmpty(assetName) ? wallet.getString("asset_code") : assetName;

        // Example: code "BALANCE" shows only the asset name; code "X" named "Gift" shows the asset
        // name followed by " · Gift".
        if ("BALANCE".equals(code)
                || TextUtils.isEmpty(walletName)
                || walletName.equals(code)) {
            return amountName;
        }
        return amountName + " · " + walletName;
    }

    /** 把"最小单位"金额按 scale 格式化为 scale 位小数，有单位时追加单位。 */
    private String formatBalance(long amount, int scale, String symbol) {
        if (scale < 0) scale = 2;
        // Example: 123456 at scale 2 becomes 1234.56, printed with two decimals and the unit if
        // one is set.
        double v = amount / Math.pow(10, scale);
        // The default locale chooses the decimal separator, so some locales print a comma.
        String num = String.format(Locale.getDefault(), "%." + scale + "f", v);
        return TextUtils.isEmpty(symbol) ? num : num + " " + symbol;
    }

    /** 发送上限（最小单位），动态：redpack_max_amount × 10^decimalScale，上限 MAX_LONG 防溢出。 */
    private long getMaxAmount(int decimalScale) {
        WKAPPConfig cfg = AppConfig.getInstance().getAppConfig();
        // Falls back to 2000 whole units when config is missing or non-positive.
        int maxVal = cfg != null && cfg.redpack_max_amount > 0
                ? cfg.redpack_max_amount : 2000;
        if (decimalScale < 0) decimalScale = 2;
        long result = maxVal;
        // Example: 2000 at scale 2 gives 200000; the check before each multiply returns
        // Long.MAX_VALUE instead of overflowing.
        for (int i = 0; i < decimalScale; i++) {
            if (result > Long.MAX_VALUE / 10) return Long.MAX_VALUE;
            result *= 10L;
        }
        return result;
    }

    /** 单次红包份数上限，默认 20000。 */
    private int getMaxCount() {
        WKAPPConfig cfg = AppConfig.getInstance().getAppConfig();
        int v = cfg != null && cfg.redpack_max_count > 0
                ? cfg.redpack_max_count : 20000;
        // Config can lower the limit but not raise it, e.g. 50000 becomes 20000.
        return Math.min(v, 20000);
    }

    private int dpToPx(int dp) {
        // Converts dp to pixels with the current display density, rounded to the nearest pixel.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    /** 在主线程执行 runnable。 */
    private void postToUi(Runnable r) {
        // Network callbacks use this to touch views and state on the main thread.
        runOnUiThread(r);
    }
}
