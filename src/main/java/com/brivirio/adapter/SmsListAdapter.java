/*
 * Lists one SMS thread in a ListView, with each message laid out by its sender. reload swaps the
 * list and redraws the rows.
 */
package com.brivirio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivirio.data.SmsData;
import com.brivirio.signle.delicious.R;

import java.util.List;

/**
 * SMS thread rows: the user's own messages (sender 0) on the right, the character's (1) on the left.
 */
public class SmsListAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * May be null, in which case the count treats it as empty.
     */
    private List<SmsData> mList;

    /** nType: the device type of the SMS screen (all use the same rows). */
    public SmsListAdapter(Context context, List<SmsData> list, int nType) {
        mContext = context;
        mList = list;
    }

    public void reload(List<SmsData> list) {
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Two view types make the ListView reuse only rows of the same sender, so a reused convertView
     * always has the matching layout.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any sender other than 0 gets the character's layout.
        return mList.get(position).nSender == 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SmsData data = mList.get(position);
        if (convertView == null) {
            // The layout is chosen only when inflating; reuse is correct because getItemViewType
            // already keeps "me" and "you" rows apart.
            convertView = LayoutInflater.from(mContext).inflate(data.nSender == 0 ? R.layout.row_sms_me : R.layout.row_sms_you, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_sms_text)).setText(data.strText);
        ((TextView) convertView.findViewById(R.id.tv_sms_date)).setText(data.strDate);
        return convertView;
    }
}
