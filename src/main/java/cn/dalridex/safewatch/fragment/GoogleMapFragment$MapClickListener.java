package cn.dalridex.safewatch.fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

/**
 * Hides the device marker's info window when the user taps the map away from any marker.
 */
class GoogleMapFragment$MapClickListener
  implements GoogleMap.OnMapClickListener
{
  final GoogleMapFragment fragment;

  GoogleMapFragment$MapClickListener(GoogleMapFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void onMapClick(LatLng point)
  {
    // Acts only when a marker exists and its info window is shown.
    if ((this.fragment.deviceMarker != null) && (this.fragment.deviceMarker.isInfoWindowShown())) {
      this.fragment.deviceMarker.hideInfoWindow();
    }
  }
}
