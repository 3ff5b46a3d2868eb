/*
 * Shows the current user's referral code from the app config's user info and copies it to the
 * clipboard on request. initView chooses the display and color once, and the copy handler reads
 * the code again instead of the shown text, so the placeholder is never copied.
 */
package com.chat.uikit.user;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.config.AppConfig;
import com.chat.uikit.R;

import app.ui2.ToastUtil;

import theme.ThemeColors;

import databinding.ReferralCodeBinding;

/**
 * 邀请码展示页：读取本人邀请码。
 * <ul>
 *   <li>邀请码为空时，显示占位文案。</li>
 *   <li>复制按钮：写入剪贴板并 toast 提示。</li>
 * </ul>
 */
public class ReferralCodeActivity extends WKBaseActivity<ReferralCodeBinding> {

    @Override
    protected ReferralCodeBinding getViewBinding() {
        return ReferralCodeBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView tvTitle) {
        tvTitle.setText(R.string.referralCodeTitle);
    }

    @Override
    protected void initView() {
        // Tints the button's existing background with the theme primary color.
        wkVBinding.copyButton.getBackground().setTint(ThemeColors.primary);
        String code = AppConfig.getInstance().getUserInfo().referralCode;
        // An empty code shows the placeholder string in the placeholder color.
        if (TextUtils.isEmpty(code)) {
            wkVBinding.codeText.setText(R.string.noReferralCode);
            wkVBinding.codeText.setTextColor(ContextCompat.getColor(this, R.color.placeholderText));
        } else {
            wkVBinding.codeText.setText(code);
            wkVBinding.codeText.setTextColor(ThemeColors.primary);
        }
    }

    @Override
    protected void initListener() {
        wkVBinding.copyButton.setOnClickListener(this::onCopyClicked);
    }

    private void onCopyClicked(View v) {
        // Read again at click time; an empty code shows an error toast and copies nothing.
        String code = AppConfig.getInstance().getUserInfo().referralCode;
        if (TextUtils.isEmpty(code)) {
            ToastUtil.getInstance().showError(getString(R.string.noReferralCode));
            return;
        }
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // With no clipboard service, nothing is copied and no toast is shown.
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("referral_code", code));
            ToastUtil.getInstance().showInfo(getString(R.string.referralCodeCopied));
        }
    }
}
