package res;

import com.chat.uikit.R;

/**
 * The code's names for R.string ids.
 */
public final class StringRes {
    public static final int bank_card = R.string.bank_card;
    public static final int network_error = R.string.network_error;
    public static final int failed = R.string.failed;
    public static final int delete = R.string.delete;
    public static final int delete_bank_card_confirm = R.string.delete_bank_card_confirm;
    public static final int cancel = R.string.cancel;
    public static final int delete_success = R.string.delete_success;
    public static final int set_default_success = R.string.set_default_success;
    public static final int bank_card_input_empty = R.string.bank_card_input_empty;
    public static final int add_bank_card = R.string.add_bank_card;
    public static final int sendRedPacketTitle = R.string.sendRedPacketTitle;
    public static final int countRangeHint = R.string.countRangeHint;
    public static final int networkError = R.string.networkError;
    public static final int walletItemSubtitle = R.string.walletItemSubtitle;
    public static final int defaultError = R.string.defaultError;
    public static final int selectWallet = R.string.selectWallet;
    public static final int invalidAmount = R.string.invalidAmount;
    public static final int amountOutOfRange = R.string.amountOutOfRange;
    public static final int insufficientBalance = R.string.insufficientBalance;
    public static final int amountTooSmallForCount = R.string.amountTooSmallForCount;
    public static final int defaultBlessing = R.string.defaultBlessing;
    public static final int sendSuccess = R.string.sendSuccess;
    public static final int referralCodeTitle = R.string.referralCodeTitle;
    public static final int noReferralCode = R.string.noReferralCode;
    public static final int referralCodeCopied = R.string.referralCodeCopied;
    public static final int search_member_messages = R.string.search_member_messages;
    public static final int message_receipt = R.string.message_receipt;
    public static final int realname_title = R.string.realname_title;
    public static final int image_upload_failed = R.string.image_upload_failed;
    public static final int realname_input_empty = R.string.realname_input_empty;
    public static final int realname_id_card_invalid = R.string.realname_id_card_invalid;
    public static final int realname_image_empty = R.string.realname_image_empty;
    public static final int realname_submitted = R.string.realname_submitted;
    public static final int request_failed = R.string.request_failed;
    public static final int realname_not_submitted = R.string.realname_not_submitted;
    public static final int realname_reviewing = R.string.realname_reviewing;
    public static final int realname_verified = R.string.realname_verified;
    public static final int realname_rejected = R.string.realname_rejected;
    public static final int new_version = R.string.new_version;
    public static final int later = R.string.later;
    public static final int update = R.string.update;
    public static final int loading = R.string.loading;

    private StringRes() {
    }
}
