/*
 * Shows a list of plain strings, one per row, by writing each string into the tv_message text view
 * of the given row layout.
 */
package com.velmetec.videotrans.ui.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.velmetec.videotrans.R;

import java.util.List;

public class MessageAdapter extends BaseQuickAdapter<String, BaseViewHolder>  {
    /**
     * Starts with the given list as the adapter's data, while the one-argument constructor leaves
     * the data to be supplied later.
     */
    public MessageAdapter(int layoutResId, List<String> data) {
        super(layoutResId, data);
    }

    public MessageAdapter(int layoutResId) {
        super(layoutResId);
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {
        helper.setText(R.id.tv_message, item);
    }
}
