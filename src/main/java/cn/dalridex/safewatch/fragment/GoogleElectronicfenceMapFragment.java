package cn.dalridex.safewatch.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.database.Logger;
import cn.dalridex.safewatch.database.LoggerFactory;
import cn.dalridex.safewatch.database.WebServiceClient;
import cn.dalridex.safewatch.entity.Device_Geography;
import cn.dalridex.safewatch.entity.User;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Lets the user mark a fence on a Google map. One or two points are drawn as a circle and three or
 * more as a polygon. When ManbuConfig.CurGeography is set, that stored fence is shown instead: clear
 * is hidden, OK opens its settings and onMapClick adds no points.
 */
public class GoogleElectronicfenceMapFragment extends BaseFragment implements GoogleMap.OnMapClickListener, OnMapReadyCallback{
	Dialog dialog;
	private LinearLayout mapContainer;
	private MapView mapView;
	private GoogleMap map;
	private Circle circle;
	private Polygon polygon;
	private Marker marker;
	ArrayList<LatLng> points = new ArrayList<LatLng>();
	private ArrayList<LatLng> savedPoints = new ArrayList<LatLng>();
	float zoomLevel = 15;
	private int strokeColor = 0xffff0000; // red outline
	private int fillColor = Color.argb(127, 255, 255, 204);
	private int strokeWidth = 3;
	/**
	 * Index of the last point that is drawn, or -1 when none is. Points stored past this index are
	 * kept but not drawn until doNext reaches them.
	 */
	private int pointIndex = -1;
	private Boolean initialPending = true;
	private String geographyName = "";
	private long lastTime = 0;
	private WebServiceClient settings = WebServiceClient.getInstance();
	private Timer timer;
	private TimerTask timerTask;
	private Logger logger = LoggerFactory.getLogger(this);

	int mode = 2; // 1: input
	// 2: map

	ImageButton backButton = null;
	private Button nextButton = null;
	private Button clearButton = null;
	EditText nameEditText;
	Spinner spinner;
	Device_Geography savedGeography = null;
	User user = null;
	private FrameLayout buttonLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private View geographyView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		initServices();
		rootView = inflater.inflate(R.layout.fragment_google_electronic_map, null);

		GooglePlayServicesUtil.getErrorDialog(GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity), activity, 0);

		mapContainer = (LinearLayout) rootView
				.findViewById(R.id.fragment_google_electronic_LL_map);
		geographyView = inflater.inflate(R.layout.fragment_electronicfence_edit, null);
		backButton = (ImageButton) getActivity()
				.findViewById(R.id.function_left_menu_button);
		clearButton = (Button) rootView
				.findViewById(R.id.fragment_google_electronic_BT_clear);
		nextButton = (Button) rootView
				.findViewById(R.id.fragment_google_electronic_BT_ok);
		buttonLayout = (FrameLayout)rootView.findViewById(R.id.fragment_google_electronic_fl_button);
		// A stored fence is shown read-only, so its clear and ok controls are hidden; onMapReady
		// shows OK again once it is loaded, to open its settings.
		if (ManbuConfig.CurGeography != null) {
			clearButton.setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);
			buttonLayout.setVisibility(View.GONE);
		}
		savedGeography = new Device_Geography();

		clearButton.setOnClickListener(new GoogleElectronicfenceMapFragment$1(this));
		nextButton.setOnClickListener(new GoogleElectronicfenceMapFragment$2(this));
		if (mapView == null) {
			mapView = new MapView(activity);
			LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			mapContainer.addView(mapView, mapParams);

			mapView.setTag(R.id.mapview, false);
		}
		initInputViews();
		mapView.onCreate(savedInstanceState);
		
		MapsInitializer.initialize(activity);
		mapView.getMapAsync(this);
		
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			mapView.onSaveInstanceState(outState);
		}
	}

	final void initInputViews() {
		nameEditText = (EditText) geographyView
				.findViewById(R.id.fragment_electronicfence_et_name);
		spinner = (Spinner) geographyView
				.findViewById(R.id.fragment_electronicfence_spinner);
	}


	private void setupBackButton() {
		setupMap();
	}

	/**
	 * Drops every point, so only the device marker is redrawn.
	 */
	public void doClear(View view) {
		pointIndex = -1;
		points.clear();
		refreshOverlays();
	}

	/**
	 * Reveals one more stored point but never moves past the last one.
	 */
	public void doNext(View view) {
		if (points.size() > (pointIndex + 1)) {
			pointIndex += 1;
		}
		refreshOverlays();

	}

	/**
	 * Parses "lat,lng;lat,lng;" into points, leaving pointIndex at count - 1. For example,
	 * "1.0,2.0;3.0,4.0;" gives two points (split drops the trailing empty entry), pointIndex 1,
	 * and a circle. An entry without a comma or number throws. Without a parsed point the camera
	 * stays on the device.
	 */
	public void loadGeography() {
		Device_Geography geography = ManbuConfig.CurGeography;
		if (geography != null) {
			geographyName = geography.getName();
			nameEditText.setText(geography.getName());
			// stored as "lat,lng;lat,lng;..."
			String geographyString = geography.getGeography();
			if (!TextUtils.isEmpty(geographyString)) {
				String[] coords = geographyString.split(";");
				for (int i = 0; i < coords.length; i++) {
					String[] items = coords[i].split(",");
					LatLng latLng = new LatLng(Double.parseDouble(items[0]),
							Double.parseDouble(items[1]));
					points.add(latLng);
					pointIndex++;
				}
			}
		}
		// Snapshot that saveGeography compares against to see whether the fence was changed.
		savedPoints.addAll(points);
		int pointCount = points.size();
		showDeviceMarker();
		if ((pointCount > 0) && (pointCount < 3))
			drawCircle();
		if (pointCount >= 3)
			drawPolygon();
		if (pointCount > 0)
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(points.get(0), zoomLevel));
	}

	/**
	 * Hue 210 is the azure default marker. Any exception is logged and swallowed, so a bad device
	 * position never stops the caller from drawing.
	 */
	final void showDeviceMarker() {
		try {
			if (ManbuConfig.CurDevice != null) {
				LatLng curLatLng = new LatLng(ManbuConfig.CurDevice.getOffsetLat(), ManbuConfig.CurDevice.getOffsetLng());
				com.google.android.gms.maps.model.MarkerOptions options = new com.google.android.gms.maps.model.MarkerOptions()
				.position(curLatLng)
				.title(ManbuConfig.CurDevice.getDeviecName())
				.icon(BitmapDescriptorFactory.defaultMarker(210f))
				.anchor(0.5f, 0.5f);
				
				marker = map.addMarker(options);
				marker.setPosition(curLatLng);
				marker.setTitle(ManbuConfig.CurDevice.getDeviecName());
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(curLatLng,zoomLevel));
			}
		} catch (Exception e) {
			logger.error("initDeviceInMap()", e.getMessage());
		}
	}

	private void setupMap() {
		map.setOnMapClickListener(this);
		map.setOnCameraChangeListener(new GoogleElectronicfenceMapFragment$4(this));
		showDeviceMarker();
	}
	
	/**
	 * Both fields are nulled, so a repeated call only logs.
	 */
	private void stopTimer3() {
		try {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			if (timerTask != null) {
				timerTask.cancel();
				timerTask = null;
			}
			logger.info("stopTimer()", "*******************stopTimer*********************");
		} catch (Exception e) {
			logger.error("stopTimer()", e);
		}

	}
	
	/**
	 * Daemon timer that runs at once and then every 25000 ms (25 s). It is only started from
	 * onMapReady when no stored fence is shown.
	 */
	void startTimer() {
		timer = new Timer(true);
		timerTask = new GoogleElectronicfenceMapFragment$5(this);
		timer.schedule(timerTask, 0, 25000);
	}

	/**
	 * Drawing rule: pointIndex -1 shows only the marker, 0 or 1 a circle, and 2 or more (three
	 * points) a polygon.
	 */
	void refreshOverlays() {
		if ((circle != null) || (polygon != null))
			map.clear();
		

		showDeviceMarker();
		if ((pointIndex < 2) && (pointIndex > -1)) {
			drawCircle();
		}
		if (pointIndex >= 2)
			drawPolygon();
	}

	/**
	 * Distance in metres as computed by Location.distanceBetween, widened from float.
	 */
	public static double distanceBetween(LatLng point1, LatLng point2) {
		float[] results = new float[1];
		Location.distanceBetween(point1.latitude, point1.longitude, point2.latitude,
				point2.longitude, results);
		return results[0];
	}

	/**
	 * With one point the circle has a fixed 100 m radius. With two, the first point is the centre
	 * and the distance to the second is the radius, so a second point 250 m away gives a 250 m
	 * circle.
	 */
	private void drawCircle() {
		double radius = 100;
		if (pointIndex == 1) {
			radius = distanceBetween(points.get(0), points.get(1));
		}
		CircleOptions options = new CircleOptions().center(points.get(0))
				.radius(radius).strokeColor(strokeColor).fillColor(fillColor)
				.strokeWidth(strokeWidth);
		circle = map.addCircle(options);
	}

	/**
	 * Adds points 0..pointIndex and then repeats the first to close the ring. For pointIndex 2 the
	 * vertices are A, B, C, A.
	 */
	private void drawPolygon() {
		com.google.android.gms.maps.model.PolygonOptions options = new com.google.android.gms.maps.model.PolygonOptions();
		int pointCount = points.size();
		for (int i = 0; i <= pointIndex; i++) {
			options.add(points.get(i));
		}
		options.add(points.get(0));
		polygon = map.addPolygon(options
				.strokeWidth(strokeWidth).strokeColor(strokeColor).fillColor(fillColor));
		
	}

	void clearMap3() {
		map.clear();
		marker = null;
		try {
			stopTimer3();
		} catch (Exception e) {
			logger.error("clearMap()", e.getMessage());
		}
	}
	


	/**
	 * Inserts at pointIndex + 1, so any hidden points past pointIndex shift one place right.
	 */
	@Override
	public void onMapClick(LatLng latlon) {
		if (ManbuConfig.CurGeography == null) {
			if (points == null)
				points = new ArrayList<LatLng>();
			pointIndex += 1;
			points.add(pointIndex, latlon);
			refreshOverlays();
		}
	}

	/**
	 * In mode 2 each point becomes "lat,lng;". Two points give "a,b;c,d;", whose trailing ';'
	 * loadGeography's split ignores. If the name and point count are unchanged, any point that
	 * shares a latitude or a longitude with its saved counterpart shows MoveMessage and nothing is
	 * saved.
	 */
	public void saveGeography(View view) {
		if (mode == 2) {
			if (points != null && points.size() > 0) {
				int size1 = points.size();
				if (geographyName.equals(nameEditText.getText().toString()) && size1 == savedPoints.size()) {
					for (int i = 0; i < savedPoints.size(); i++) {
						LatLng latLng1 = savedPoints.get(i);
						LatLng latLng2 = points.get(i);
						if (latLng1.latitude == latLng2.latitude
								|| latLng1.longitude == latLng2.longitude) {
							Toast.makeText(getActivity(), R.string.MoveMessage,
									Toast.LENGTH_SHORT).show();
							return;
						}
					}
				}
				String geography = "";
				int pointCount = points.size();
				for (int i = 0; i < pointCount; i++) {
					LatLng point = points.get(i);
					geography = geography + point.latitude + ","
							+ point.longitude + ";";
				}

				final String finalGeography = geography;
				
				
				// A new fence, or any fence with a user, is built as a new Device_Geography.
				// Otherwise the stored CurGeography is reused with the new points.
				if (user != null || ManbuConfig.CurGeography == null) {
					savedGeography = new Device_Geography();
					savedGeography.setGeography(finalGeography);
					if (ManbuConfig.CurGeography != null) {
						savedGeography.set_id(ManbuConfig.CurGeography.get_id());
						logger.error("SSSS",ManbuConfig.CurGeography.get_id());
					}
					savedGeography.set_id(UUID.randomUUID().toString());
					savedGeography.setSerialnumber((ManbuConfig.CurDevice != null ? ManbuConfig.CurDevice.getSerialnumber() : user.getLoginName()));
					savedGeography.setCreateTime(new Date());

					map.clear();
					points.clear();
					return;
				}
				savedGeography = ManbuConfig.CurGeography;
				savedGeography.setGeography(finalGeography);
				savedGeography.set_id(ManbuConfig.CurGeography.get_id());
				savedGeography.setSerialnumber(ManbuConfig.CurDevice != null ? ManbuConfig.CurDevice.getSerialnumber() : user.getLoginName());
				savedGeography.setCreateTime(new Date());
				map.clear();
				points.clear();

			} else {
				Toast.makeText(getActivity(), R.string.NoPointMessage,
						Toast.LENGTH_LONG).show();
			}
		} else if (mode == 1) {
			dialog = new Dialog(activity,R.style.dialog_style);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.fragment_electronicfence_edit);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			Button mButtonOK = (Button) dialog
					.findViewById(R.id.fragment_electronicfence_BT_Okl);
			Button mButtonCancel = (Button) dialog
					.findViewById(R.id.fragment_electronicfence_BT_cancel);

			dialog.show();

			mButtonOK.setOnClickListener(new GoogleElectronicfenceMapFragment$6(this));

			mButtonCancel.setOnClickListener(new GoogleElectronicfenceMapFragment$7(this));

		}
	}

	@Override
	public void onDestroyView(){
        super.onDestroyView();
        mapView.onDestroy();
        stopTimer3();
    }

	/**
	 * map must be assigned before setupBackButton, because setupMap uses it. A stored fence is
	 * loaded once; otherwise the device position is polled.
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		this.map = map;
		setupBackButton();
		if (ManbuConfig.CurGeography != null) {
			initialPending = false;
			loadGeography();
			// Once shown, the stored fence's OK opens its settings (rename or delete).
			buttonLayout.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.VISIBLE);
		}else{
			startTimer();
		}
	}
}
