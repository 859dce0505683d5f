/*
 * Binds each CardData to a grid cell and reports taps by position. The RequestManager passed in
 * loads owned cards' images, tied to the lifecycle of its owner. The list is shared with the
 * caller, who must notify the adapter after changing it.
 */
package com.brivirio.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivirio.data.CardData;
import com.brivirio.signle.delicious.R;
import com.brivirio.util.UDefine;
import com.brivirio.util.Util;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Card row: an owned card (use count above 0) shows its image from GACHA_PATH and its count, any other
 * card a locked placeholder.
 */
public class CardListAdapter extends RecyclerView.Adapter<CardListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final Context mContext;
    private final RequestManager mGlide;
    private final ArrayList<CardData> mList;
    /**
     * Optional; taps are ignored while it is null.
     */
    private OnItemClickListener mListener;

    public CardListAdapter(Context context, RequestManager glide, ArrayList<CardData> list) {
        mContext = context;
        mGlide = glide;
        mList = list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public CardData getItem(int position) {
        return mList.get(position);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The click listener is attached once per holder and reads the position at tap time, so it
        // stays right after the list moves rows.
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.row_card, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // NO_POSITION means the row was removed or is being laid out; such taps are
                // dropped.
                if (mListener != null && position != RecyclerView.NO_POSITION) {
                    mListener.onItemClick(position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CardData data = mList.get(position);
        // Cancels any image load still pending for this recycled view, so an old card's picture
        // cannot land on a new row or on the lock image.
        Glide.clear(holder.iv_card);
        // A null entry and a count of 0 are both shown as locked; for example, use_count 3 shows
        // the image and "card_count" formatted with 3.
        if (data != null && data.nUse_Count > 0) {
            holder.tv_name.setText(data.strName);
            holder.tv_count.setText(mContext.getString(R.string.card_count, data.nUse_Count));
            mGlide.load(new File(UDefine.GACHA_PATH(mContext) + Util.getHashCode(data.strImage))).asBitmap().into(holder.iv_card);
        } else {
            // Clears the name, so a recycled row does not show the previous card's name on a
            // locked card.
            holder.tv_name.setText("");
            holder.tv_count.setText(R.string.card_lock);
            holder.iv_card.setImageResource(R.drawable.img_lock);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView iv_card;
        final TextView tv_name, tv_count;

        ViewHolder(View view) {
            super(view);
            iv_card = (ImageView) view.findViewById(R.id.iv_card);
            tv_name = (TextView) view.findViewById(R.id.tv_card_name);
            tv_count = (TextView) view.findViewById(R.id.tv_card_count);
        }
    }
}
