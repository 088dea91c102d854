/*
 * Edits or shows a geofence for the current device on a Google map. Map clicks store points, and
 * refreshOverlays redraws the device marker and the fence from pointIndex. With no stored fence in
 * ManbuConfig.CurGeography, a daemon timer polls the server for the device's location every 25
 * seconds and redraws on the UI thread. With a stored fence, loadGeography parses and shows it
 * once. OK writes the points into savedGeography and, after a short delay, replaces the container
 * with ElectronicfenceSettingFragment carrying it. The fragment, its listener classes and its
 * timer task share state through package-visible fields and the ManbuConfig statics.
 */
package cn.dalridex.safewatch.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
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
import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.config.ApiAction;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.database.Logger;
import cn.dalridex.safewatch.database.LoggerFactory;
import cn.dalridex.safewatch.database.ToastUtil;
import cn.dalridex.safewatch.database.WebServiceClient;
import cn.dalridex.safewatch.entity.Device_Geography;
import cn.dalridex.safewatch.entity.MobileDevicAndLocation;
import cn.dalridex.safewatch.entity.ReturnValue;
import cn.dalridex.safewatch.entity.User;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Lets the user mark a fence on a Google map. One or two points are drawn as a circle and three or
 * more as a polygon. When ManbuConfig.CurGeography is set, that stored fence is shown instead: clear
 * is hidden, OK opens its settings and onMapClick adds no points.
 */
public class GoogleElectronicfenceMapFragment extends BaseFragment implements GoogleMap.OnMapClickListener, OnMapReadyCallback{
	/**
	 * Name dialog opened by saveGeography in mode 1; its listeners read it back to take its fields
	 * and to dismiss it.
	 */
	Dialog dialog;
	private LinearLayout mapContainer;
	private MapView mapView;
	private GoogleMap map;
	private Circle circle;
	private Polygon polygon;
	private Marker marker;
	/**
	 * Fence vertices in click order, package-visible so the listeners can read them. Only entries
	 * 0..pointIndex are drawn.
	 */
	ArrayList<LatLng> points = new ArrayList<LatLng>();
	/**
	 * Copy of the points loaded from the stored fence, kept so saveGeography can compare against
	 * them when the name and count are unchanged.
	 */
	private ArrayList<LatLng> savedPoints = new ArrayList<LatLng>();
	/**
	 * ZoomListener keeps this in step with the camera, so each later moveCamera uses the zoom the
	 * user last chose instead of 15.
	 */
	float zoomLevel = 15;
	private int strokeColor = Color.RED;
	/**
	 * An alpha of 127 out of 255 gives a roughly half-transparent fill, so the map stays visible
	 * under the fence.
	 */
	private int fillColor = Color.argb(127, 255, 255, 204);
	private int strokeWidth = 3;
	/**
	 * Index of the last point to draw, with -1 meaning none. refreshOverlays chooses circle or
	 * polygon from this value, not from points.size().
	 */
	private int pointIndex = -1;
	private Boolean initialPending = true;
	/**
	 * Name of the loaded fence, which saveGeography compares with the edit field; empty for a new
	 * fence.
	 */
	private String geographyName = "";
	private long lastTime = 0;
	private WebServiceClient settings = WebServiceClient.getInstance();
	/**
	 * The timer and its task are created together in startTimer and are cancelled and nulled
	 * together in stopTimer.
	 */
	private Timer timer;
	private TimerTask timerTask;
	private Logger logger = LoggerFactory.getLogger(this);

	int mode = 2; // 1: input
	// 2: map

	ImageButton menuButton = null;
	private Button okButton = null;
	private Button clearButton = null;
	EditText nameEditText;
	Spinner spinner;
	/**
	 * Fence handed to the settings screen; both saveGeography and OkClickListener replace it.
	 */
	Device_Geography savedGeography = null;
	/**
	 * Only DeviceRefreshTask fills this from ManbuConfig.curUser, so it stays null until the first
	 * poll runs. A non-null user makes saveGeography build a new fence object.
	 */
	User user = null;
	private FrameLayout buttonLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Edit layout that is inflated but never attached here; initInputViews takes the name field
	 * and spinner from it.
	 */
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
		menuButton = (ImageButton) getActivity()
				.findViewById(R.id.function_left_menu_button);
		clearButton = (Button) rootView
				.findViewById(R.id.fragment_google_electronic_BT_clear);
		okButton = (Button) rootView
				.findViewById(R.id.fragment_google_electronic_BT_ok);
		buttonLayout = (FrameLayout)rootView.findViewById(R.id.fragment_google_electronic_fl_button);
		// A stored fence is shown read-only, so its clear and ok controls are hidden; onMapReady
		// shows OK again once it is loaded, to open its settings.
		if (ManbuConfig.CurGeography != null) {
			clearButton.setVisibility(View.GONE);
			okButton.setVisibility(View.GONE);
			buttonLayout.setVisibility(View.GONE);
		}
		// Starts as an empty object, so savedGeography is non-null before any save or OK.
		savedGeography = new Device_Geography();

		clearButton.setOnClickListener(new ClearClickListener(this));
		okButton.setOnClickListener(new OkClickListener(this));
		// The MapView is built and added to the container only while none exists yet.
		if (mapView == null) {
			mapView = new MapView(activity);
			LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			mapContainer.addView(mapView, mapParams);

			mapView.setTag(R.id.mapview, false);
		}
		initInputViews();
		// MapView needs its host's lifecycle calls. This onCreate is matched by the forwarding in
		// onResume, onPause, onLowMemory, onSaveInstanceState and onDestroyView.
		mapView.onCreate(savedInstanceState);
		
		MapsInitializer.initialize(activity);
		// The map arrives later in onMapReady, and map stays null until then.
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

	/**
	 * Binds to the fields of geographyView. NameDialogOkListener calls this and then replaces both
	 * fields with the dialog's own.
	 */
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
	 * Resets to no points. refreshOverlays then removes the old circle or polygon and redraws only
	 * the device marker.
	 */
	public void doClear(View view) {
		pointIndex = -1;
		points.clear();
		refreshOverlays();
	}

	/**
	 * Reveals one more stored point, up to the last one. For example, with 3 points and pointIndex
	 * 1 it moves to 2, and the circle becomes a triangle.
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
		// Copied once per load, so saveGeography compares against the fence as it was stored.
		savedPoints.addAll(points);
		int pointCount = points.size();
		// Runs before the fence's camera move. When the fence has points, the camera therefore
		// ends on its first point rather than on the device.
		showDeviceMarker();
		if ((pointCount > 0) && (pointCount < 3))
			drawCircle();
		if (pointCount >= 3)
			drawPolygon();
		if (pointCount > 0)
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(points.get(0), zoomLevel));
	}

	/**
	 * Adds a marker at the device's offset coordinates and centres the camera on it. Any failure,
	 * such as a map that is not ready, is logged and ignored, so callers go on drawing.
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

	/**
	 * Registers this fragment for map clicks and ZoomListener for camera changes. It is reached
	 * from onMapReady through setupBackButton, once the map exists.
	 */
	private void setupMap() {
		map.setOnMapClickListener(this);
		map.setOnCameraChangeListener(new ZoomListener(this));
		showDeviceMarker();
	}
	
	/**
	 * Both are nulled so that startTimer can make fresh ones; a Timer that has been cancelled
	 * cannot schedule again.
	 */
	private void stopTimer() {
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
	
	void startTimer() {
		// A daemon timer, so its thread does not keep the process alive. The first run is
		// immediate, then one every 25000 ms.
		timer = new Timer(true);
		timerTask = new DeviceRefreshTask(this);
		timer.schedule(timerTask, 0, 25000);
	}

	/**
	 * Redraws from scratch. map.clear also removes the device marker, so the marker is added again
	 * before the fence. The clear is skipped until a circle or polygon has been drawn once,
	 * because neither field is set back to null.
	 */
	void refreshOverlays() {
		if ((circle != null) || (polygon != null))
			map.clear();
		

		showDeviceMarker();
		// pointIndex 0 or 1 gives a circle, 2 or more (three or more points) gives a polygon, and
		// -1 draws no fence.
		if ((pointIndex < 2) && (pointIndex > -1)) {
			drawCircle();
		}
		if (pointIndex >= 2)
			drawPolygon();
	}

	/**
	 * Location.distanceBetween writes the distance in metres into results[0]. For example, two
	 * points 0.001 degrees of latitude apart give about 111 m.
	 */
	public static double distanceBetween(LatLng point1, LatLng point2) {
		float[] results = new float[1];
		Location.distanceBetween(point1.latitude, point1.longitude, point2.latitude,
				point2.longitude, results);
		return results[0];
	}

	private void drawCircle() {
		// A single point gets a fixed 100 m radius. With two points, point 0 is the centre and
		// point 1 lies on the edge, so the radius is their distance.
		double radius = 100;
		if (pointIndex == 1) {
			radius = distanceBetween(points.get(0), points.get(1));
		}
		CircleOptions options = new CircleOptions().center(points.get(0))
				.radius(radius).strokeColor(strokeColor).fillColor(fillColor)
				.strokeWidth(strokeWidth);
		circle = map.addCircle(options);
	}

	private void drawPolygon() {
		com.google.android.gms.maps.model.PolygonOptions options = new com.google.android.gms.maps.model.PolygonOptions();
		// Adds points 0..pointIndex and then point 0 again to close the outline; for example,
		// pointIndex 2 gives A, B, C, A.
		for (int i = 0; i <= pointIndex; i++) {
			options.add(points.get(i));
		}
		options.add(points.get(0));
		polygon = map.addPolygon(options
				.strokeWidth(strokeWidth).strokeColor(strokeColor).fillColor(fillColor));
		
	}

	/**
	 * Removes all overlays and stops polling. The circle and polygon fields keep their old
	 * objects.
	 */
	void clearMap() {
		map.clear();
		marker = null;
		try {
			stopTimer();
		} catch (Exception e) {
			logger.error("clearMap()", e.getMessage());
		}
	}
	


	@Override
	public void onMapClick(LatLng latlon) {
		// A stored fence is read-only here, so clicks add no points.
		if (ManbuConfig.CurGeography == null) {
			if (points == null)
				points = new ArrayList<LatLng>();
			// Inserts at pointIndex + 1, which is the end of the list while pointIndex is size -
			// 1. For example, a third click moves pointIndex to 2 and turns the circle into a
			// triangle.
			pointIndex += 1;
			points.add(pointIndex, latlon);
			refreshOverlays();
		}
	}

	public void saveGeography(View view) {
		// Mode 1 first asks for a name in a dialog, and mode 2 builds the fence string.
		if (mode == 2) {
			if (points != null && points.size() > 0) {
				// When the name is unchanged and the point count matches the loaded fence, a point
				// that shares its latitude or its longitude with the saved point at the same index
				// shows MoveMessage and returns without saving.
				if (geographyName.equals(nameEditText.getText().toString()) && points.size() == savedPoints.size()) {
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
				// Uses the format that loadGeography parses; for example, (1.0,2.0) and (3.0,4.0)
				// give "1.0,2.0;3.0,4.0;".
				String geography = "";
				int pointCount = points.size();
				for (int i = 0; i < pointCount; i++) {
					LatLng point = points.get(i);
					geography = geography + point.latitude + ","
							+ point.longitude + ";";
				}

				// A new fence, or any fence with a user, is built as a new Device_Geography.
				// Otherwise the stored CurGeography is reused with the new points.
				if (user != null || ManbuConfig.CurGeography == null) {
					savedGeography = new Device_Geography();
					savedGeography.setGeography(geography);
					if (ManbuConfig.CurGeography != null) {
						savedGeography.set_id(ManbuConfig.CurGeography.get_id());
						logger.error("SSSS",ManbuConfig.CurGeography.get_id());
					}
					// The id ends as a fresh random UUID.
					savedGeography.set_id(UUID.randomUUID().toString());
					// The serial number comes from the current device, or else from the user's
					// login name.
					savedGeography.setSerialnumber((ManbuConfig.CurDevice != null ? ManbuConfig.CurDevice.getSerialnumber() : user.getLoginName()));
					savedGeography.setCreateTime(new Date());

					// The drawn fence and its points are discarded. The result lives only in
					// savedGeography, which OpenSettingsRunnable passes on.
					map.clear();
					points.clear();
					return;
				}
				// savedGeography now refers to the same object as ManbuConfig.CurGeography, so the
				// new points, serial number and time are written into that shared object too.
				savedGeography = ManbuConfig.CurGeography;
				savedGeography.setGeography(geography);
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
			// Each call builds a new dialog from the edit layout; it closes on back or on a touch
			// outside it.
			dialog = new Dialog(activity,R.style.dialog_style);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.fragment_electronicfence_edit);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			Button dialogOkButton = (Button) dialog
					.findViewById(R.id.fragment_electronicfence_BT_Okl);
			Button dialogCancelButton = (Button) dialog
					.findViewById(R.id.fragment_electronicfence_BT_cancel);

			dialog.show();

			// OK switches to mode 2 and takes the dialog's fields. Cancel only dismisses, which
			// leaves mode 1, so the next save asks for a name again.
			dialogOkButton.setOnClickListener(new NameDialogOkListener(this));

			dialogCancelButton.setOnClickListener(new NameDialogCancelListener(this));

		}
	}

	@Override
	public void onDestroyView(){
        super.onDestroyView();
        // Polling is stopped too, so the timer thread does not call the server or redraw after the
        // view is gone.
        mapView.onDestroy();
        stopTimer();
    }

	@Override
	public void onMapReady(GoogleMap map) {
		this.map = map;
		// setupBackButton runs setupMap, which needs the map that was just stored.
		setupBackButton();
		if (ManbuConfig.CurGeography != null) {
			initialPending = false;
			loadGeography();
			// Once shown, the stored fence's OK opens its settings (rename or delete).
			buttonLayout.setVisibility(View.VISIBLE);
			okButton.setVisibility(View.VISIBLE);
		}else{
			// Only a new fence polls the device position; a stored fence is drawn once by
			// loadGeography.
			startTimer();
		}
	}

	static class ClearClickListener
		implements View.OnClickListener {
		final GoogleElectronicfenceMapFragment fragment;

		ClearClickListener(GoogleElectronicfenceMapFragment fragment) {
			this.fragment = fragment;
		}

		/**
		 * With no points there is nothing to clear, so the click does nothing.
		 */
		@Override
		public void onClick(View v) {
			if (this.fragment.points.size() > 0) {
				this.fragment.doClear(v);
			}
		}
	}

	static class OkClickListener
		implements View.OnClickListener {
		final GoogleElectronicfenceMapFragment fragment;

		OkClickListener(GoogleElectronicfenceMapFragment fragment) {
			this.fragment = fragment;
		}

		/**
		 * A stored fence opens its settings at once. Without one, no points show a short toast;
		 * otherwise it saves, makes the root view INVISIBLE and navigates after a delay.
		 */
		@Override
		public void onClick(View v) {
			// Overwrites any earlier savedGeography; null here means a new fence is being drawn.
			this.fragment.savedGeography = ManbuConfig.CurGeography;
			if (this.fragment.savedGeography == null) {
				if (this.fragment.points.size() == 0) {
					Toast.makeText(this.fragment.getActivity(), R.string.NoPointMessage, Toast.LENGTH_SHORT).show();
				} else {
					this.fragment.saveGeography(v);
					this.fragment.rootView.setVisibility(View.INVISIBLE);
					// new Handler() binds to the looper of the UI thread, where onClick runs, so
					// the runnable also runs there.
					new Handler().postDelayed(new OpenSettingsRunnable(this), 100);
				}
			} else {
				new OpenSettingsRunnable(this).run();
			}
		}

		static class OpenSettingsRunnable
			implements Runnable {
			final OkClickListener listener;

			OpenSettingsRunnable(OkClickListener listener) {
				this.listener = listener;
			}

			/**
			 * Runs 100 ms after the map view is hidden, or at once for a stored fence. It replaces the
			 * container with the setting fragment, passing savedGeography under "geography" and the fence
			 * screen's class under "ComeFrom".
			 */
			@Override
			public void run() {
				ElectronicfenceSettingFragment settingFragment = new ElectronicfenceSettingFragment();
				FragmentTransaction transaction = this.listener.fragment.getActivity().getSupportFragmentManager().beginTransaction();
				Bundle args = new Bundle();
				args.putSerializable("geography", this.listener.fragment.savedGeography);
				args.putSerializable("ComeFrom", GoogleElectronicfenceMapFragment.class);
				settingFragment.setArguments(args);
				transaction.replace(R.id.layout_fragment_listitem, settingFragment);
				transaction.commit();
			}
		}
	}

	static class SaveAndHideMenuListener
		implements View.OnClickListener {
		final GoogleElectronicfenceMapFragment fragment;

		SaveAndHideMenuListener(GoogleElectronicfenceMapFragment fragment) {
			this.fragment = fragment;
		}

		/**
		 * Saves, then sets the menu button to GONE.
		 */
		@Override
		public void onClick(View v) {
			this.fragment.saveGeography(v);
			this.fragment.menuButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Records each new zoom so that showDeviceMarker and loadGeography move the camera at the
	 * user's zoom.
	 */
	static class ZoomListener
		implements GoogleMap.OnCameraChangeListener {
		final GoogleElectronicfenceMapFragment fragment;

		ZoomListener(GoogleElectronicfenceMapFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onCameraChange(CameraPosition position) {
			this.fragment.zoomLevel = position.zoom;
		}
	}

	/**
	 * Runs on the timer's background thread. The blocking server call therefore belongs here, and
	 * map work is posted to the UI thread.
	 */
	static class DeviceRefreshTask
		extends TimerTask {
		final GoogleElectronicfenceMapFragment fragment;

		DeviceRefreshTask(GoogleElectronicfenceMapFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void run() {
			this.fragment.user = ManbuConfig.curUser;
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("Serialnumber", ManbuConfig.getCurDeviceSerialnumber());
			MobileDevicAndLocation mobileDevicAndLocation = this.fragment.webService.callWithMap(Api.getApi(Api.GetMobileDevicAndLocation), parameters, MobileDevicAndLocation.class, this.fragment.activity);
			// A null reply leaves CurDevice unchanged, and the next run tries again 25 seconds
			// later.
			if (mobileDevicAndLocation != null) {
				ManbuConfig.CurDevice = mobileDevicAndLocation;
				// getActivity returns null once the fragment is detached, and then nothing is
				// posted.
				if (this.fragment.getActivity() != null) {
					this.fragment.getActivity().runOnUiThread(new RedrawRunnable(this));
				}
			}
		}

		static class RedrawRunnable
			implements Runnable {
			final DeviceRefreshTask task;

			RedrawRunnable(DeviceRefreshTask task) {
				this.task = task;
			}

			/**
			 * clearMap also stops the timer, so polling ends after the first non-null response. The
			 * device marker and any points drawn meanwhile are drawn again.
			 */
			@Override
			public void run() {
				this.task.fragment.clearMap();
				this.task.fragment.refreshOverlays();
			}
		}
	}

	static class NameDialogOkListener
		implements View.OnClickListener {
		final GoogleElectronicfenceMapFragment fragment;

		NameDialogOkListener(GoogleElectronicfenceMapFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onClick(View view) {
			// The dialog's fields replace those that initInputViews bound, so saveGeography later
			// compares the name typed in the dialog.
			this.fragment.mode = 2;
			this.fragment.initInputViews();
			this.fragment.nameEditText = (EditText)this.fragment.dialog.findViewById(R.id.fragment_electronicfence_et_name);
			this.fragment.spinner = (Spinner)this.fragment.dialog.findViewById(R.id.fragment_electronicfence_spinner);
			this.fragment.dialog.dismiss();
		}
	}

	static class NameDialogCancelListener
		implements View.OnClickListener {
		final GoogleElectronicfenceMapFragment fragment;

		NameDialogCancelListener(GoogleElectronicfenceMapFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onClick(View view) {
			this.fragment.dialog.dismiss();
		}
	}

	/**
	 * Sends a command for the current device's serial number and toasts the outcome. A reply
	 * counts as success only when the base check passes and the reply text is exactly "0".
	 */
	static class SerialnumberCommandAction extends ApiAction {
		GoogleElectronicfenceMapFragment fragment;

		@Override
		public boolean isSuccessed(Object result) {
			return this.isZeroResult((String) result);
		}

		@Override
		public Object request(int api) {
			return this.requestBySerialnumber(api);
		}

		public String requestBySerialnumber(int api) {
			Map<String, String> values = new HashMap<String, String>();
			// Reads CurDevice directly, so a device must be selected before request runs.
			values.put("Serialnumber", ManbuConfig.CurDevice.getSerialnumber());
			return this.fragment.webService.callWithMap(Api.getApi(api), values, String.class, this.fragment.activity);
		}

		@Override
		public void response(ReturnValue value) {
			String response = (String) value.result;
			if (value.isSuccess) {
				ToastUtil.show(this.fragment.activity, R.string.command_succeeded);
			} else if (response == null) {
				ToastUtil.show(this.fragment.activity, R.string.network_failed);
				ToastUtil.show(this.fragment.activity, R.string.command_failed);
			} else {
				ToastUtil.show(this.fragment.activity, R.string.command_failed);
			}
		}

		public boolean isZeroResult(String response) {
			return super.isSuccessed(response) && "0".equals(response);
		}
	}

	/**
	 * doInBackground runs off the UI thread and onPostExecute on it. saveInBackground returns null,
	 * so postResult receives null.
	 */
	static class TaskSave extends AsyncTask<Device_Geography, Object, String> {
		@Override
		protected String doInBackground(Device_Geography ... params) {
			return this.saveInBackground(params);
		}

		@Override
		protected void onPostExecute(String result) {
			this.postResult(result);
		}

		protected void postResult(String result) {
			super.onPostExecute(result);
		}

		protected String saveInBackground(Device_Geography ... params) {
			return null;
		}
	}
}
