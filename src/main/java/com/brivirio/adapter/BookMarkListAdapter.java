/*
 * Feeds a ListView from a list of BookMarkData that the caller can swap with reload. Each row gets
 * its number text, a lock state label and transparency from isOpen.
 */
package com.brivirio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivirio.data.BookMarkData;
import com.brivirio.signle.delicious.R;

import java.util.List;

/**
 * Bookmark rows: the chapter number and whether it can be opened.
 */
public class BookMarkListAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * May be null, which the count treats as an empty list.
     */
    private List<BookMarkData> mList;

    public BookMarkListAdapter(Context context, List<BookMarkData> list) {
        mContext = context;
        mList = list;
    }

    /**
     * Stores the given list itself rather than a copy, then redraws, so later changes to that list
     * show on the next redraw.
     */
    public void reload(List<BookMarkData> list) {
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_bookmark, parent, false);
        }
        // Every view is set on every call, so a recycled row never keeps the text or alpha of an
        // earlier bookmark.
        BookMarkData data = mList.get(position);
        ((TextView) convertView.findViewById(R.id.tv_bookmark_no)).setText(mContext.getString(R.string.bookmark_no, data.strNo));
        ((TextView) convertView.findViewById(R.id.tv_bookmark_state)).setText(data.isOpen ? R.string.bookmark_open : R.string.bookmark_lock);
        // Locked bookmarks are drawn at half opacity, while open ones stay fully opaque.
        convertView.setAlpha(data.isOpen ? 1f : 0.5f);
        return convertView;
    }
}
