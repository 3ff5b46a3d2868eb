/*
 * Fills item_search_member rows from GlobalMessage entries. The name comes from the constructor,
 * so every row shows the same sender and only the content varies.
 */
package search;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.entity.GlobalMessage;
import com.chat.uikit.R;

/**
 * One row a message of one member: the sender's name and the message's text.
 */
public class SearchMemberAdapter extends BaseQuickAdapter<GlobalMessage, BaseViewHolder> {
    private final String fromName;
    /** The sender's avatar cache key; this list shows no avatar. */
    private final String fromAvatar;

    public SearchMemberAdapter(String fromName, String fromAvatar) {
        super(R.layout.item_search_member);
        this.fromName = fromName;
        this.fromAvatar = fromAvatar;
    }

    @Override
    protected void convert(BaseViewHolder holder, GlobalMessage item) {
        // Set on every bind, so a recycled row never keeps another row's text.
        holder.setText(R.id.nameTv, fromName);
        holder.setText(R.id.contentTv, item.content);
    }
}
