package com.brivirio.anim;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AlphaHideAnimation extends AlphaAnimation implements Animation.AnimationListener{
	private View v;
	private CustomAnimationListener mCustomAnimationListener;

	public AlphaHideAnimation(View v,float fromX,float toX) {
		super(fromX, toX);

		init(v,fromX, toX,null);
	}
	
	public AlphaHideAnimation(View v,float fromX,float toX ,CustomAnimationListener listener) {
		super(fromX, toX);

		init(v,fromX, toX,listener);
	}
	/**
	 * Constructing this object starts the fade on v at once. v is made visible when the fade
	 * starts and GONE when it ends.
	 */
	public void init(View v,float fromX,float toX,CustomAnimationListener listener) {

		this.v = v;
		this.setDuration(300);
		this.setFillAfter(false);
		this.setInterpolator(new AccelerateDecelerateInterpolator());
		this.setAnimationListener(this);
		
		this.v.requestLayout();
		this.v.startAnimation(this);	
		mCustomAnimationListener = listener;
	}

	@Override
	public void onAnimationEnd(Animation arg0) {		
		// Fill-after is off, so the view would return to its own alpha when the fade ends. Setting
		// it GONE keeps it hidden.
		v.setVisibility(View.GONE);
		if(mCustomAnimationListener != null)
		{
			mCustomAnimationListener.onAnimationCompleted();
		}
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {			
	}

	@Override
	public void onAnimationStart(Animation arg0) {
		v.setVisibility(View.VISIBLE);

	}
	public void setCustomAnimationListener(CustomAnimationListener listener)
	{		
		mCustomAnimationListener = listener;
	}
	
	public interface CustomAnimationListener {
		public abstract void onAnimationCompleted();
	}
}
