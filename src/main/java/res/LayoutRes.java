package res;

import com.chat.uikit.R;

/**
 * The code's names for R.layout ids.
 */
public final class LayoutRes {
    public static final int item_bank_card = R.layout.item_bank_card;
    public static final int item_search_member = R.layout.item_search_member;
    public static final int item_receipt = R.layout.item_receipt;

    private LayoutRes() {
    }
}
