/*
 * Drives the locate button's visuals from its animation. The start loops a 3-second halo fade-in
 * and switches the progress text to a locating spinner. The end hides the ring, the button and the
 * halo, shows the done image and sets the ring tag to false.
 */
package cn.dalridex.safewatch.fragment;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import cn.dalridex.safewatch.R;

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
    // An infinite repeat count makes the light fade loop until onAnimationEnd clears it.
    fade.setRepeatCount(Animation.INFINITE);
    this.fragment.locateHaloImage.startAnimation(fade);
    // The empty message clears any earlier text before the locating text is set.
    this.fragment.progressText.showMessage("", 0L, null, false);
    this.fragment.progressText.setText(R.string.locating);
    this.fragment.progressText.showProgress(true);
  }

  @Override
  public void onAnimationEnd(Animation animation)
  {
    this.fragment.locateRingImage.setVisibility(View.GONE);
    this.fragment.locateImage.clearAnimation();
    this.fragment.locateImage.setVisibility(View.GONE);
    this.fragment.locateHaloImage.setVisibility(View.GONE);
    this.fragment.locateDoneImage.setVisibility(View.VISIBLE);
    // The infinite halo fade never ends by itself; this clear is what stops it.
    this.fragment.locateHaloImage.clearAnimation();
    this.fragment.locateImage.setTag(R.id.locate_btn_ring, false);
  }

  @Override
  public void onAnimationRepeat(Animation animation)
  {
  }
}
