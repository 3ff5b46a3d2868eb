package res;

import com.chat.uikit.R;

/**
 * The code's names for R.id ids.
 */
public final class IdRes {
    public static final int tv_bank_name = R.id.tv_bank_name;
    public static final int tv_card_no = R.id.tv_card_no;
    public static final int tv_holder_name = R.id.tv_holder_name;
    public static final int tv_reject_reason = R.id.tv_reject_reason;
    public static final int tv_default_badge = R.id.tv_default_badge;
    public static final int tv_set_default = R.id.tv_set_default;
    public static final int tv_delete = R.id.tv_delete;
    public static final int nameTv = R.id.nameTv;
    public static final int contentTv = R.id.contentTv;

    private IdRes() {
    }
}
