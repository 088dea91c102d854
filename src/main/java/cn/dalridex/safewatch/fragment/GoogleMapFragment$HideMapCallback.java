/*
 * Makes the map view invisible while the fragment is showing, and reports the callback as handled
 * in every case, hidden or not.
 */
package cn.dalridex.safewatch.fragment;

import android.view.View;

class GoogleMapFragment$HideMapCallback
  implements BaseFragment.ActionCallBack
{
  final GoogleMapFragment fragment;

  GoogleMapFragment$HideMapCallback(GoogleMapFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public boolean execute()
  {
    if (!this.fragment.isHidden()) {
      this.fragment.mapView.setVisibility(View.INVISIBLE);
    }
    return true;
  }
}
