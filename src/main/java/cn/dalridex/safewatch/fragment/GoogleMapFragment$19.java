package cn.dalridex.safewatch.fragment;

import com.google.android.gms.maps.j;
import com.google.android.gms.maps.model.LatLng;

class GoogleMapFragment$19
  implements j
{
  final GoogleMapFragment fragment;

  GoogleMapFragment$19(GoogleMapFragment paramGoogleMapFragment)
  {
    this.fragment = paramGoogleMapFragment;
  }

  @Override
  public void a(LatLng paramLatLng)
  {
    // Acts only when a marker exists and its c() check holds.
    if ((this.fragment.marker != null) && (this.fragment.marker.c())) {
      this.fragment.marker.b();
    }
  }
}
