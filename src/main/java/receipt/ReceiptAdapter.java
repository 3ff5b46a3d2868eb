/*
 * Fills item_receipt rows from MessageReceipt entries. Each row sets only nameTv, from the entry's
 * name, and uid is not shown.
 */
package receipt;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.uikit.R;

/**
 * One row a reader of the message.
 */
public class ReceiptAdapter extends BaseQuickAdapter<MessageReceipt, BaseViewHolder> {
    public ReceiptAdapter() {
        super(R.layout.item_receipt);
    }

    @Override
    protected void convert(BaseViewHolder holder, MessageReceipt item) {
        holder.setText(R.id.nameTv, item.name);
    }
}
