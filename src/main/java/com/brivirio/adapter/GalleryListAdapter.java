/*
 * Fills a grid with ending image names and asks the stored preferences, for each one, whether it
 * has been unlocked. Unlocked images load from the same path that GalleryViewActivity uses, so a
 * cell and its full view show the same file.
 */
package com.brivirio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brivirio.signle.delicious.R;
import com.brivirio.util.UDefine;
import com.brivirio.util.Util;
import com.bumptech.glide.Glide;
import com.fentevia.util.UPreferences;

import java.io.File;
import java.util.List;

/**
 * Ending image grid: an unlocked image (pref_event_img + name set) from its file, a locked one as a
 * placeholder.
 */
public class GalleryListAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<String> mList;

    public GalleryListAdapter(Context context, List<String> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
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
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_gallery, parent, false);
        }
        ImageView iv_gallery = (ImageView) convertView.findViewById(R.id.iv_gallery);
        String strName = mList.get(position);

        // Cancels any pending load for this reused cell before it gets a new image or the lock
        // image.
        Glide.clear(iv_gallery);
        // The unlock key is pref_event_img followed by the image name; it defaults to false, so an
        // image never seen stays locked.
        if (UPreferences.getBoolean(mContext, mContext.getString(R.string.pref_event_img) + strName, false)) {
            // Shared images live under SHARED_PATH and the others under RES_PATH, each under the
            // hash of its name.
            String strPath = UDefine.isSharedFile(strName) ? UDefine.SHARED_PATH(mContext) : UDefine.RES_PATH(mContext);
            Glide.with(mContext).load(new File(strPath + Util.getHashCode(strName))).asBitmap().into(iv_gallery);
        } else {
            iv_gallery.setImageResource(R.drawable.img_lock);
        }
        return convertView;
    }
}
