package cn.dalridex.safewatch.fragment;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

class GoogleMapFragment$LocateAnimationListener
  implements Animation.AnimationListener
{
  final GoogleMapFragment fragment;

  GoogleMapFragment$LocateAnimationListener(GoogleMapFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void onAnimationStart(Animation animation)
  {
    AlphaAnimation fade = new AlphaAnimation(0.0F, 1.0F);
    fade.setDuration(3000L);
    // A repeat count of -1 makes the light fade loop until onAnimationEnd clears it.
    fade.setRepeatCount(-1);
    this.fragment.locateHaloImage.startAnimation(fade);
    this.fragment.progressText.showMessage("", 0L, null, false);
    this.fragment.progressText.setText(2131230906);
    this.fragment.progressText.showProgress(true);
  }

  @Override
  public void onAnimationEnd(Animation animation)
  {
    this.fragment.locateRingImage.setVisibility(8);
    this.fragment.locateImage.clearAnimation();
    this.fragment.locateImage.setVisibility(8);
    this.fragment.locateHaloImage.setVisibility(8);
    this.fragment.locateDoneImage.setVisibility(0);
    this.fragment.locateHaloImage.clearAnimation();
    // Resets the scanning flag so another scan can start.
    this.fragment.locateImage.setTag(2131558653, false);
  }

  @Override
  public void onAnimationRepeat(Animation animation)
  {
  }
}
