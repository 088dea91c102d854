package cn.dalridex.safewatch.fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

class GoogleElectronicfenceMapFragment$4
implements GoogleMap.OnCameraChangeListener {
    final GoogleElectronicfenceMapFragment fragment;

    GoogleElectronicfenceMapFragment$4(GoogleElectronicfenceMapFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Keeps zoomLevel current, so later newLatLngZoom calls in this fragment use the last camera
     * value.
     */
    @Override
    public void onCameraChange(CameraPosition position) {
        this.fragment.zoomLevel = position.zoom;
    }
}
