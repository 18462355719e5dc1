/*
 * Shows a circular image, set from a resource or loaded by URL with Glide, that can spin
 * continuously at one turn per ten seconds. Callers start, pause, resume and stop the spin, and
 * lifecycle callbacks also pause and resume it. mIsUserClickPause remembers a caller's pause so
 * that onLifeResume does not restart it. Loading a new image or detaching from the window cancels
 * the spin.
 */
package com.brinenix.hf.cet.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.mvp.LifecycleView;

import de.hdodenhof.circleimageview.CircleImageView;

public class WhirlImageView extends LinearLayout implements LifecycleView {

  CircleImageView mImageView;
  ObjectAnimator mAnimator;

  public WhirlImageView(Context context) {
    this(context, null);
  }

  public WhirlImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    registeredLifecycle(context);
    LayoutInflater.from(getContext()).inflate(R.layout.view_whirl_image, this, true);
    mImageView = findViewById(R.id.image_view);
    // With only an end value, the rotation runs from the image's angle at start up to 360 degrees,
    // so the angle is reset to 0 first to get a full turn.
    mAnimator = ObjectAnimator.ofFloat(mImageView, "rotation", 360F);
    mAnimator.setDuration(10 * 1000);
    mAnimator.setRepeatCount(ValueAnimator.INFINITE);
    mAnimator.setInterpolator(new LinearInterpolator());
  }

  public ImageView getImageView() {
    return mImageView;
  }

  /**
   * Changing the image stops the spin and resets the angle; startAnimator must be called again.
   */
  public void setImageRes(int res) {
    stopAnimator();
    mImageView.setRotation(0);
    mImageView.setImageResource(res);
  }

  public void loadUrl(String url) {
    stopAnimator();
    mImageView.setRotation(0);
    // Both listener methods return false, so Glide still puts the placeholder, error drawable or
    // loaded image into the view.
    Glide.with(getContext())
        .load(url)
        .placeholder(R.drawable.icon_music_cover_def)
        .error(R.drawable.icon_music_cover_def)
        .listener(new RequestListener<Drawable>() {
          @Override
          public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            return false;
          }

          @Override
          public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            return false;
          }
        })
        .into(mImageView);
  }

  /**
   * cancel keeps the current angle; only setImageRes and loadUrl set it back to zero.
   */
  public void stopAnimator() {
    mIsUserClickPause = false;
    if (mAnimator != null && mAnimator.isStarted()) {
      mAnimator.cancel();
    }
  }

  public void startAnimator() {
    mIsUserClickPause = false;
    // Starts a fresh spin when none is running and resumes a paused one; a spin that is already
    // running is left alone.
    if (!mAnimator.isStarted()) {
      mAnimator.start();
    } else if (mAnimator.isPaused()) {
      mAnimator.resume();
    }
  }

  public void pauseAnimator() {
    if (mAnimator != null) {
      mIsUserClickPause = true;
      mAnimator.pause();
    }
  }

  public void resumeAnimator() {
    if (mAnimator != null) {
      mIsUserClickPause = false;
      mAnimator.resume();
    }

  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    stopAnimator();
  }

  /**
   * Set only by pauseAnimator and cleared by start, stop and resume, so lifecycle callbacks never
   * override a caller's pause.
   */
  boolean mIsUserClickPause;

  @Override
  public void onLifeStop() {
    if (!mIsUserClickPause && !mAnimator.isPaused()) {
      mAnimator.pause();
    }
  }

  @Override
  public void onLifeResume() {
    // Resumes only a spin that the lifecycle paused, not one the caller paused.
    if (!mIsUserClickPause && mAnimator.isPaused()) {
      mAnimator.resume();
    }
  }
}
