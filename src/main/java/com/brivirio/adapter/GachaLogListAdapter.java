/*
 * Shows a growing list of log entries, first from the constructor's list and then one page at a
 * time through add. The same row layout serves both modes; isGachaLog only hides the point column.
 */
package com.brivirio.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivirio.data.GachaLogData;
import com.brivirio.signle.delicious.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Gacha log rows (card name and date), or point log rows (name, points and date).
 */
public class GachaLogListAdapter extends RecyclerView.Adapter<GachaLogListAdapter.ViewHolder> {
    private final Context mContext;
    private final boolean isGachaLog;
    /**
     * The adapter keeps its own list, so the caller's lists are copied in and later changes to
     * them do not affect the rows.
     */
    private final List<GachaLogData> mList = new ArrayList<GachaLogData>();

    public GachaLogListAdapter(Context context, boolean isGachaLog, List<GachaLogData> list) {
        mContext = context;
        this.isGachaLog = isGachaLog;
        // A null first page gives an empty list instead of failing.
        if (list != null) {
            mList.addAll(list);
        }
    }

    /** Appends a loaded page. */
    public void add(List<GachaLogData> list) {
        // Only the new range is announced; with 20 rows and a page of 10, rows 20 to 29 are
        // inserted and the shown rows are not rebound.
        int start = mList.size();
        mList.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.row_gacha_log, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        GachaLogData data = mList.get(position);
        holder.tv_name.setText(data.strName);
        holder.tv_date.setText(data.strDate);
        // The point text is still set in gacha mode but hidden, so rows reused across binds stay
        // consistent.
        holder.tv_point.setVisibility(isGachaLog ? View.GONE : View.VISIBLE);
        holder.tv_point.setText(mContext.getString(R.string.log_point_value, data.strPoint));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tv_name, tv_point, tv_date;

        ViewHolder(View view) {
            super(view);
            tv_name = (TextView) view.findViewById(R.id.tv_log_name);
            tv_point = (TextView) view.findViewById(R.id.tv_log_point);
            tv_date = (TextView) view.findViewById(R.id.tv_log_date);
        }
    }
}
