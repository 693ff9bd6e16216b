/*
 * Builds reusable view animations: two endlessly repeating pulse sets that grow a view to three
 * times its size around its centre while fading it out, a one-shot fade-out that also hides its
 * view, and a property animator that drives a ColorPicker's colour angle. The pulse builders only
 * return the set, so callers start it themselves, while the other two methods start their
 * animation at once.
 */
package com.cydedex.support.util;

import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.util.Property;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import com.cydedex.support.widget.lightcolor.ColorPicker;

public class AnimationHelper
{
	public static AnimationSet createDelayedPulse() {
		ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 3.0f, 1.0f, 3.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
		alphaAnim.setRepeatCount(Animation.INFINITE);
		scaleAnim.setRepeatCount(Animation.INFINITE);
		alphaAnim.setDuration(1000);
		scaleAnim.setDuration(1000);
		// Both parts get the same 500 ms offset so the scale and the fade stay in step, with the
		// pulse starting half a second after the set is started.
		scaleAnim.setStartOffset(500);
		alphaAnim.setStartOffset(500);
		// Passing false lets each child keep its own interpolator instead of sharing one set on
		// the AnimationSet.
		AnimationSet pulseSet = new AnimationSet(false);
		pulseSet.addAnimation(alphaAnim);
		pulseSet.addAnimation(scaleAnim);
		return pulseSet;
	}

	/**
	 * Same pulse as createDelayedPulse but without the start offset, so it begins at once.
	 */
	public static AnimationSet createPulse() {
		ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 3.0f, 1.0f, 3.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
		alphaAnim.setRepeatCount(Animation.INFINITE);
		scaleAnim.setRepeatCount(Animation.INFINITE);
		alphaAnim.setDuration(1000);
		scaleAnim.setDuration(1000);
		AnimationSet pulseSet = new AnimationSet(false);
		pulseSet.addAnimation(alphaAnim);
		pulseSet.addAnimation(scaleAnim);
		return pulseSet;
	}

	/**
	 * The view is set to GONE in onAnimationStart, not in onAnimationEnd, so it is hidden as soon
	 * as the fade of 'duration' milliseconds begins.
	 */
	public static void fadeOutAndHide(final View view, int duration) {
		Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setDuration(duration);
		fadeOut.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				// Nothing to do
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Nothing to do
			}
		});
		view.startAnimation(fadeOut);
	}

	/**
	 * Runs from start to end over 500 ms and calls setColorAngle with each interpolated value,
	 * while listener receives the animator's start, end, cancel and repeat events.
	 */
	public static void animateColorAngle(ColorPicker object, float start, float end, AnimatorListener listener) {
		ObjectAnimator animator = ObjectAnimator.ofFloat(object, 
				  new Property<ColorPicker, Float>(Float.class, "colorpicker") {

				    // The current angle is not read back; only the setter is used
				    @Override
				    public Float get(ColorPicker object) {
				      return null;
				    }

				    @Override
				    public void set(ColorPicker object, Float value) {
				      object.setColorAngle(value);
				    }
				  },
				start, end);
		animator.setDuration(500); 
		animator.addListener(listener);
		animator.start();
	}
}
