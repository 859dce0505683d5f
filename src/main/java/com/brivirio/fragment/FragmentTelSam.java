/*
 * Builds one phone-call layout for FragmentTelBase and applies each mode to it. It toggles the
 * accept and call panels, the centre area, the calling text and the time, and starts or stops the
 * frame animation taken from iv_call's background. Sound and timing are then handed to the base
 * helpers. free stops and drops that animation when the base destroys the fragment.
 */
package com.brivirio.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivirio.signle.delicious.R;
import com.fentevia.util.UUtil;

public class FragmentTelSam extends FragmentTelBase
{
	private final String TAG = FragmentTelSam.class.getSimpleName();

	private ImageView iv_call;
	private RelativeLayout lay_center;
	private AnimationDrawable callAnimation;

	@Override
	protected View initDisplay(LayoutInflater inflater, ViewGroup container)
	{
		View view = inflater.inflate(R.layout.fragment_tel_sam, container, false);
		lay_call = (LinearLayout) view.findViewById(R.id.lay_call);
		lay_accept_call = (RelativeLayout) view.findViewById(R.id.lay_accept_call);
		lay_accept_reject = (RelativeLayout) view.findViewById(R.id.lay_accept_reject);
		lay_accept = (LinearLayout) view.findViewById(R.id.lay_accept);
		lay_accept_call.setOnClickListener(this);
		lay_accept_reject.setOnClickListener(this);
		lay_end = (RelativeLayout) view.findViewById(R.id.lay_call_end);
		lay_end.setOnClickListener(this);
		lay_center = (RelativeLayout) view.findViewById(R.id.lay_center);
		tv_calling = (TextView) view.findViewById(R.id.tv_calling);
		tv_call_time = (TextView) view.findViewById(R.id.tv_call_time);
		tv_name = (TextView) view.findViewById(R.id.tv_name);
		iv_call = (ImageView) view.findViewById(R.id.iv_call);
		// The background must be an AnimationDrawable, or this cast throws.
		callAnimation = (AnimationDrawable) iv_call.getBackground();

		tv_name.setText(strName);

		// Type 400 starts with the call panel and hides the accept buttons; any other type shows
		// the accept buttons and hides the call panel until TEL_CALL.
		if(nTelType == 400) {

			lay_accept.setVisibility(View.INVISIBLE);	
		}else {
			lay_call.setVisibility(View.INVISIBLE);
		}
		
		return view;
	}
	
	@Override
	public void setMode(int mode)
	{
		// Stored first so that helpers and callbacks started below see the new mode; for example,
		// waitPlay's timeout checks nMode == TEL_WAIT.
		nMode = mode;
		if (nMode == TEL_WAIT) {
			lay_center.setVisibility(View.VISIBLE);
			tv_calling.setVisibility(View.VISIBLE);	
			tv_call_time.setVisibility(View.GONE);	
			if(callAnimation != null) {
				if(!callAnimation.isRunning()) { callAnimation.start(); }
			}

			waitPlay();
		} else if (nMode == TEL_CALL) {
			// Swaps the accept panel for the call panel and replaces the calling text with the
			// running time.
			lay_accept.setVisibility(View.INVISIBLE);	
			lay_call.setVisibility(View.VISIBLE);
			lay_center.setVisibility(View.GONE);
			tv_calling.setVisibility(View.GONE);	
			tv_call_time.setVisibility(View.VISIBLE);
			if(callAnimation != null) {
				if(callAnimation.isRunning()) { callAnimation.stop(); }
			}
			callPlay();		
		} else if (nMode == TEL_END) {
			// The views keep their call layout; the base timer, still running, now blinks the
			// time.
			if(callAnimation != null){
				if(callAnimation.isRunning()){ callAnimation.stop();}
			}
			endPlay();

		} else if (nMode == TEL_RECEIVE) {
			if(callAnimation != null) {
				if(!callAnimation.isRunning()) { callAnimation.start(); }
			}
			// Receive mode keeps the animation running and shows the receive text with the time
			// hidden.
			tv_calling.setText(UUtil.getString(activity, R.string.tel_receive));
			tv_call_time.setVisibility(View.GONE);
			receivePlay();
		}
		
	}

	@Override
	public void free() {
		if(callAnimation != null) {
			if(callAnimation.isRunning()) {
				callAnimation.stop();
			}
			callAnimation = null;
		}            
	}
}
