/*
 * Edits a device's scheduled power-on and power-off times with two wheel pickers and sends them
 * through webService. initViews presets each wheel from the "config" extra, whose times are hour
 * and minute strings split on a colon. It falls back to the current time when the config, a time
 * or its two-part form is missing. submit reads both wheels back as hour and minute and sends them
 * with the device serial number and powerState.
 */
package cn.dalridex.safewatch.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.config.ApiAction;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.database.ToastUtil;
import cn.dalridex.safewatch.entity.ReturnValue;
import cn.dalridex.safewatch.entity.SHX520Device_Config;
import cn.dalridex.safewatch.view.date.ScreenInfo;
import cn.dalridex.safewatch.view.date.WheelMain;

import java.util.HashMap;
import java.util.Map;

/**
 * 定时开关机管理界面
 */
public class TimingPowerManageActivity extends BaseActivity {

	WheelMain startWheel;
	WheelMain endWheel;

	private ImageButton backButton;
	// 终端配置参数
	private SHX520Device_Config config;
	/**
	 * This value is taken from the config, stays 0 when no config was passed, and is sent as
	 * "flag".
	 */
	int powerState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timing_power_manage);

		initViews();
		bindListeners();
	}

	protected void initViews() {
		backButton = (ImageButton) findViewById(R.id.backButton);
		ScreenInfo screenInfo = new ScreenInfo(context);
		startWheel = new WheelMain(findViewById(R.id.wheel_start_time), true);
		endWheel = new WheelMain(findViewById(R.id.wheel_end_time), true);
		startWheel.screenHeight = screenInfo.getHeight();

		endWheel.screenHeight = screenInfo.getHeight();
		startWheel.setShowTime(true);
		endWheel.setShowTime(true);
		config = (SHX520Device_Config) this.getIntent().getSerializableExtra(
				"config");
		if (config == null) {
			this.setWheelTime(startWheel, -1, -1);
			this.setWheelTime(endWheel, -1, -1);
		} else {
			powerState = config.getPowerState();
			// 根据config 设置WheelTime的值
			if (config.getPowerOnTime() != null) {
				String[] startTime = config.getPowerOnTime().split(":");
				// Only a time with exactly two parts is used: "7:30" presets 7 and 30, while "7"
				// or "7:30:00" falls back to the current time. Parts that are not numbers make
				// Integer.valueOf throw NumberFormatException.
				if (startTime.length == 2) {
					this.setWheelTime(startWheel,
							Integer.valueOf(startTime[0]),
							Integer.valueOf(startTime[1]));
				} else {
					this.setWheelTime(startWheel, -1, -1);
				}
			} else {

				this.setWheelTime(startWheel, -1, -1);
			}

			if (config.getPowerOffTime() != null) {
				String[] endTime = config.getPowerOffTime().split(":");
				if (endTime.length == 2) {
					this.setWheelTime(endWheel, Integer.valueOf(endTime[0]),
							Integer.valueOf(endTime[1]));
				} else {
					this.setWheelTime(endWheel, -1, -1);
				}
			} else {
				this.setWheelTime(endWheel, -1, -1);
			}
		}
	}

	/**
	 * 参数设置为-1时，设置当前的时间
	 */
	private void setWheelTime(WheelMain wm, int h, int mi) {
		// The date is always today's, and h and mi are replaced separately, so setWheelTime(wm, 7,
		// -1) gives hour 7 with the current minute.
		java.util.Calendar c = java.util.Calendar.getInstance();
		wm.initDateTimePicker(c.get(java.util.Calendar.YEAR),
				c.get(java.util.Calendar.MONTH),
				c.get(java.util.Calendar.DAY_OF_MONTH), h == -1 ? c
						.get(java.util.Calendar.HOUR_OF_DAY) : h,
				mi == -1 ? c.get(java.util.Calendar.MINUTE) : mi);
	}

	private int[] getWheelTime(WheelMain wm) {
		// The text after the first space is read as hour:minute, so a getTime string whose second
		// token is "8:05" yields {8, 5}.
		String[] s = wm.getTime().split(" ");

		String[] h_mi = s[1].split(":");
		return new int[] { Integer.valueOf(h_mi[0]), Integer.valueOf(h_mi[1]) };
	}

	public void submit(View v) {
		apiRequester.execute(Api.SHX520SetSleepTime, new ApiAction() {

			@Override
			public Object request(int id) {
				return buildRequest(id);
			}

			public String buildRequest(int id) {
				Map map = new HashMap();
				map.put("Serialnumber", ManbuConfig.getCurDeviceSerialnumber());
				map.put("flag", powerState);

				// The wheels are read inside buildRequest, so the values sent are the ones shown
				// when apiRequester calls request.
				int[] openTime = getWheelTime(startWheel);
				int[] closeTime = getWheelTime(endWheel);

				map.put("OpenHour", openTime[0]);
				map.put("OpenMin", openTime[1]);
				map.put("CloseHour", closeTime[0]);
				map.put("CloseMin", closeTime[1]);
				return webService.callWithMap(Api.getApi(id), map, String.class, context);
			}

			@Override
			public void response(ReturnValue returnValue) {

				// Failures show nothing here.
				if (returnValue.isSuccess) {
					ToastUtil.show(context, returnValue.result.toString());
				}
			}
		}, null);
	}

	protected void bindListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
