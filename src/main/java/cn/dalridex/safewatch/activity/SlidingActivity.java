/*
 * Slides a content panel in and out from the left edge by changing its left margin. The margin
 * moves between minMargin, where the panel is fully off screen, and maxMargin of zero, where it is
 * fully shown. Touch drags on the root view move the margin live. On release, the swipe distance
 * and speed decide whether a ScrollTask animates the panel open or closed, and the menu button
 * toggles the same two animations. isMenuOpen records the last finished animation and sets how
 * drags are read, and the first open adds a map fragment to the panel.
 */
package cn.dalridex.safewatch.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.fragment.MapFragment;

public class SlidingActivity extends BaseActivity implements View.OnTouchListener {
	private View rootView;
	View slidingView;
	LinearLayout.LayoutParams slidingParams;
	private float downX, moveX, upX;
	private VelocityTracker velocityTracker;
	private int menuWidth;
	private int screenWidth;
	int minMargin;
	boolean isMenuOpen;
	private ImageButton menuButton;
	Display display;
	private FragmentManager fragmentManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sliding_activity);

		initLayout();

		rootView.setOnTouchListener(this);

		fragmentManager = getSupportFragmentManager();
	}

	protected void addMapFragment() {
		// 面板里只放一个地图页面（模式1）
		if (fragmentManager.findFragmentByTag("map_fragment") != null) {
			return;
		}
		MapFragment mapFragment = new MapFragment();
		Bundle args = new Bundle();
		args.putInt("model", 1);
		mapFragment.setArguments(args);
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.add(R.id.main_container, mapFragment, "map_fragment");
		ft.commit();
	}

	private void initLayout() {
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		screenWidth = wm.getDefaultDisplay().getWidth();
		display = this.getWindowManager().getDefaultDisplay();
		// With a 1000 px wide screen, menuWidth is 180, the panel is 820 wide and minMargin is
		// -820, so the closed panel sits fully off screen.
		menuWidth = (int) (screenWidth * 0.18);

		rootView = findViewById(R.id.main_root);
		slidingView = findViewById(R.id.main_container);
		slidingParams = (LinearLayout.LayoutParams) slidingView
				.getLayoutParams();

		slidingParams.width = screenWidth - menuWidth;
		minMargin = -slidingParams.width;
		slidingParams.leftMargin = minMargin;
		rootView.getLayoutParams().width = screenWidth;
		menuButton = (ImageButton) findViewById(R.id.leftMenuButton);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isMenuOpen) {
					open();
				} else {
					close();
				}
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every event from down to up is fed to the tracker so the release can measure fling
		// speed.
		trackVelocity(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getRawX();
			break;
		case MotionEvent.ACTION_MOVE:
			moveX = event.getRawX();
			int distance = (int) (moveX - downX);
			if (isMenuOpen)
				slidingParams.leftMargin = distance;
			else {
				// When closed, the drag starts from minMargin: with minMargin -820, dragging 300
				// px right puts the margin at -520.
				slidingParams.leftMargin = distance + minMargin;
			}
			if (slidingParams.leftMargin < minMargin) {
				slidingParams.leftMargin = minMargin;
			} else if (slidingParams.leftMargin > maxMargin) {
				slidingParams.leftMargin = maxMargin;
			}
			slidingView.setLayoutParams(slidingParams);
			break;
		case MotionEvent.ACTION_UP:
			upX = event.getRawX();
			// Only a swipe toward the other state is judged; a swipe the other way leaves the
			// panel where the clamped drag put it.
			if (shouldOpen()) {
				if (shouldOpenOnRelease()) {
					open();
				} else {
					close();
				}
			} else if (shouldClose()) {
				if (shouldCloseOnRelease()) {
					close();
				} else {
					open();
				}
			}
			// The tracker is recycled at the end of each gesture and obtained again on the next
			// event.
			recycleTracker();
		}
		// Returning true claims the gesture, so the root view keeps receiving the move and up
		// events.
		return true;
	}

	private boolean shouldClose() {
		return upX - downX < 0 && isMenuOpen;
	}

	private boolean shouldOpen() {
		return upX - downX > 0 && !isMenuOpen;
	}

	private boolean shouldOpenOnRelease() {
		// The panel opens past half the screen width or on a fling faster than 200 px per second;
		// otherwise it snaps back closed.
		return (upX - downX > screenWidth / 2) || (getVelocity() > 200);
	}

	private boolean shouldCloseOnRelease() {
		// menuWidth is added to the leftward drag, so with a 1000 px screen and menuWidth 180, a
		// drag of more than 320 px closes the panel.
		return (downX - upX + menuWidth > screenWidth / 2)
				|| getVelocity() > 200;
	}

	final void open() {
		ScrollTask openTask = new ScrollTask(this);
		openTask.execute(new Integer[] { 50 });
		// The map fragment is added on the first open; later opens find it in place.
		addMapFragment();
	}

	final void close() {
		ScrollTask closeTask = new ScrollTask(this);
		closeTask.execute(new Integer[] { -50 });
	}

	private void trackVelocity(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
	}

	private int getVelocity() {
		// Units of 1000 give pixels per second, and the sign is dropped so either direction
		// counts.
		velocityTracker.computeCurrentVelocity(1000);
		return Math.abs((int) velocityTracker.getXVelocity());
	}

	private void recycleTracker() {
		velocityTracker.recycle();
		velocityTracker = null;
	}

	private void sleepMillis(long milliSeconds) {
		try {
			Thread.sleep(milliSeconds);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	int maxMargin = 0;

	/**
	 * Moves the panel margin in steps on a background thread, posts each step to the UI thread
	 * through publishProgress, and sets the final margin in onPostExecute.
	 */
	class ScrollTask extends AsyncTask {
		private int step = 1;
		final SlidingActivity activity;

		@Override
		protected Object doInBackground(Object... params) {
			return animate((Integer[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			setMargin((Integer) result);
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			applyMargin((Integer[]) values);
		}

		ScrollTask(SlidingActivity activity) {
			this.activity = activity;
		}

		/**
		 * The argument sets direction and size. For 50, the steps added are 49, 48, down to 0,
		 * summing to 1225 px, after which the margin is set to maxMargin; -50 mirrors this toward
		 * minMargin. The loop also ends early once the margin passes either bound, and clamps it
		 * there.
		 */
		protected Integer animate(Integer... delta) {
			double s = 1.0;
			int newMargin = activity.slidingParams.leftMargin;
			while (true) {
				if (delta[0] > 0) {
					s = delta[0] - 1.0 * step;
					if (s < 0) {
						newMargin = activity.maxMargin;
						break;
					}
					activity.logger.info("right");
				} else {
					s = delta[0] + 1.0 * step;
					if (s > 0) {
						newMargin = activity.minMargin;
						break;
					}
					activity.logger.info("right");
				}
				step++;
				logger.info(s + "    " + step + "   " + 1.0 * 0.02 * step);
				newMargin += s;
				if (newMargin > activity.maxMargin) {
					newMargin = activity.maxMargin;
					break;
				} else if (newMargin < activity.minMargin) {
					newMargin = activity.minMargin;
					break;
				}
				publishProgress(new Integer[] { newMargin });
				int sleepTime = activity.display.getWidth() * 0;
				activity.sleepMillis(sleepTime);
			}
			if (delta[0] > 0) {
				// isMenuOpen changes only when the animation ends, so touches during the animation
				// are still read with the previous state.
				activity.isMenuOpen = true;
			} else {
				activity.isMenuOpen = false;
			}
			return newMargin;
		}

		protected void applyMargin(Integer... margin) {
			activity.slidingParams.leftMargin = margin[0];
			activity.slidingView.setLayoutParams(activity.slidingParams);
		}

		protected void setMargin(Integer margin) {
			activity.slidingParams.leftMargin = margin;
			activity.slidingView.setLayoutParams(activity.slidingParams);
		}
	};
}
