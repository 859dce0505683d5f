package com.fentevia.task;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls OnDelayTaskListener.onDelayComplte(id) on the main looper after a delay, through
 * Handler.postDelayed, so no thread is blocked.
 */
public class DelayTask {

    public interface OnDelayTaskListener {
        void onDelayComplte(int nTimerID);
    }

    private OnDelayTaskListener mListener;

    public DelayTask(OnDelayTaskListener listener) {
        mListener = listener;
    }

    /**
     * @param params params[0] the id handed back, params[1] the delay in ms
     */
    public void execute(Integer... params) {
        final int id = params[0];
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mListener.onDelayComplte(id);
            }
        }, params[1]);
    }
}
