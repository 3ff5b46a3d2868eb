/*
 * Extends BaseAdapter for list views, whereas the library's quick adapter is a RecyclerView
 * adapter; getView binds each row and sets its click listener anew on every bind.
 */
package com.chad.library.adapter.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the adapter library's quick adapter, over android.widget.BaseAdapter: one row a
 * data item, inflated from layoutResId and bound by convert().
 */
public abstract class BaseQuickAdapter<T, VH extends BaseViewHolder> extends BaseAdapter {

    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position);
    }

    private final int layoutResId;
    private final List<T> data = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    public BaseQuickAdapter(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    protected abstract void convert(VH holder, T item);

    /**
     * The holder of a new row; a subclass with its own holder type overrides this.
     */
    @SuppressWarnings("unchecked")
    protected VH createViewHolder(View view) {
        return (VH) new BaseViewHolder(view);
    }

    public List<T> getData() {
        return data;
    }

    /** Replaces the rows. */
    public void setList(Collection<? extends T> list) {
        data.clear();
        if (list != null) data.addAll(list);
        notifyDataSetChanged();
    }

    /** Adds rows at the end. */
    public void addData(Collection<? extends T> list) {
        if (list != null) data.addAll(list);
        notifyDataSetChanged();
    }

    /** Sets the row tap listener. */
    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        VH holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (VH) convertView.getTag();
        }
        convert(holder, data.get(position));
        View row = convertView;
        row.setOnClickListener(v -> {
            if (onItemClickListener != null) onItemClickListener.onItemClick(this, row, position);
        });
        return row;
    }
}
