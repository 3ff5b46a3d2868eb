package com.chad.library.adapter.base.viewholder;

import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the adapter library's row holder: the row view and its views by id.
 */
public class BaseViewHolder {
    public final View itemView;

    public BaseViewHolder(View itemView) {
        this.itemView = itemView;
    }

    /**
     * Gives null for an unknown id; the library throws.
     */
    public <T extends View> T getView(int id) {
        return itemView.findViewById(id);
    }

    public BaseViewHolder setText(int id, CharSequence text) {
        TextView view = getView(id);
        view.setText(text);
        return this;
    }
}
