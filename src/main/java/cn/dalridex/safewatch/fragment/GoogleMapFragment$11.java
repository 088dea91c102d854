package cn.dalridex.safewatch.fragment;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

class GoogleMapFragment$11
  implements Animation.AnimationListener
{
  final GoogleMapFragment fragment;

  GoogleMapFragment$11(GoogleMapFragment paramGoogleMapFragment)
  {
    this.fragment = paramGoogleMapFragment;
  }

  @Override
  public void onAnimationStart(Animation paramAnimation)
  {
    AlphaAnimation localAlphaAnimation = new AlphaAnimation(0.0F, 1.0F);
    localAlphaAnimation.setDuration(3000L);
    // A repeat count of -1 makes the light fade loop until onAnimationEnd clears it.
    localAlphaAnimation.setRepeatCount(-1);
    this.fragment.scanningLightView.startAnimation(localAlphaAnimation);
    this.fragment.tipView.setTip("", false);
    this.fragment.tipView.setText(2131230906);
    this.fragment.tipView.setLoading(true);
  }

  @Override
  public void onAnimationEnd(Animation paramAnimation)
  {
    this.fragment.scanningLayout.setVisibility(8);
    this.fragment.scanningView.clearAnimation();
    this.fragment.scanningView.setVisibility(8);
    this.fragment.scanningLightView.setVisibility(8);
    this.fragment.scanDoneView.setVisibility(0);
    this.fragment.scanningLightView.clearAnimation();
    // Resets the scanning flag so another scan can start.
    this.fragment.scanningView.setTag(2131558653, Boolean.valueOf(false));
  }

  @Override
  public void onAnimationRepeat(Animation paramAnimation)
  {
  }
}
