package receipt;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import res.IdRes;
import res.LayoutRes;

/**
 * One row a reader of the message.
 */
public class ReceiptAdapter extends BaseQuickAdapter<MessageReceipt, BaseViewHolder> {
    public ReceiptAdapter() {
        super(LayoutRes.item_receipt);
    }

    @Override
    protected void convert(BaseViewHolder holder, MessageReceipt item) {
        holder.setText(IdRes.nameTv, item.name);
    }
}
