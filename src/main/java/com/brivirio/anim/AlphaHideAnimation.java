/*
 * Fades a view between two alpha values over 300 ms and then hides it. Building the animation
 * attaches it to the view and starts it at once. onAnimationStart makes the view visible, and
 * onAnimationEnd sets it GONE and then calls the optional completion listener.
 */
package com.brivirio.anim;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AlphaHideAnimation extends AlphaAnimation implements Animation.AnimationListener{
	private View v;
	private CustomAnimationListener mCustomAnimationListener;

	public AlphaHideAnimation(View v,float fromAlpha,float toAlpha) {
		super(fromAlpha, toAlpha);

		init(v,fromAlpha, toAlpha,null);
	}
	
	public AlphaHideAnimation(View v,float fromAlpha,float toAlpha ,CustomAnimationListener listener) {
		super(fromAlpha, toAlpha);

		init(v,fromAlpha, toAlpha,listener);
	}
	/**
	 * Both constructors call this right after super. The animation is its own listener, so start
	 * and end callbacks come back to this object. fillAfter is false, so the alpha is not kept
	 * once the animation ends; setting the view to GONE is what hides it.
	 */
	public void init(View v,float fromAlpha,float toAlpha,CustomAnimationListener listener) {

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
	public void onAnimationEnd(Animation animation) {		
		v.setVisibility(View.GONE);
		if(mCustomAnimationListener != null)
		{
			mCustomAnimationListener.onAnimationCompleted();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {			
	}

	@Override
	public void onAnimationStart(Animation animation) {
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
