/*
 * Copies the zoom of each camera change into fragment.zoomLevel, so the fragment can read the
 * map's latest zoom without asking the map.
 */
package cn.dalridex.safewatch.fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

class GoogleMapFragment$CameraChangeListener
  implements GoogleMap.OnCameraChangeListener
{
  final GoogleMapFragment fragment;

  GoogleMapFragment$CameraChangeListener(GoogleMapFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void onCameraChange(CameraPosition position)
  {
    this.fragment.zoomLevel = position.zoom;
  }
}
