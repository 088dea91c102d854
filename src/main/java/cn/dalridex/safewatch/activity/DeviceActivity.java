/*
 * Shows the settings screen for the device held in ManbuConfig.CurDevice: remote power, timed
 * power, the four phone numbers, the device name, the account password, factory reset, message
 * push, the app version and the expiry date. Each server call builds a parameter map and passes an
 * ApiAction to apiRequester.execute. The action's request method makes the web-service call
 * through Api.getApi(apiLevel), and its response method updates the views. onResume runs
 * loadDeviceDetail, which stores the device's SHX520 config in deviceConfig; the timed-power
 * switch and the timing screen read that field. The password popup writes loginName, oldPassword
 * and newPassword before changePassword reads them.
 */
package cn.dalridex.safewatch.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalridex.safewatch.R;
import cn.dalridex.safewatch.broadcastreceiver.XSKSystemBroadcastReceiver;
import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.config.ApiAction;
import cn.dalridex.safewatch.config.ManbuApplication;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.database.ActivityTracker;
import cn.dalridex.safewatch.database.ApiRequester;
import cn.dalridex.safewatch.database.DateUtil;
import cn.dalridex.safewatch.database.ToastUtil;
import cn.dalridex.safewatch.database.WebServiceClient;
import cn.dalridex.safewatch.entity.Device;
import cn.dalridex.safewatch.entity.ReturnValue;
import cn.dalridex.safewatch.entity.SHX520Device_Config;
import cn.dalridex.safewatch.entity.User;
import cn.dalridex.safewatch.service.PopMessageService;
import cn.dalridex.safewatch.view.SwitchView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity with one shared click listener for the SHX520 sections, several inline listeners for
 * the other rows, and one method per server request.
 */
public class DeviceActivity extends BaseActivity{
	/**
	 * Switch for timed power. loadDeviceDetail sets it to on when the config's power state is 1,
	 * and its change listener sends the sleep-time request.
	 */
	SwitchView powerSwitch ;
	/**
	 * Filled by the password popup's confirm button just before changePassword runs. newPassword
	 * is also written into the stored user records when the change succeeds.
	 */
	String loginName,oldPassword,newPassword;
	/**
	 * Built anew on every tap of the change-password row, and dismissed by cancel or by a
	 * successful change.
	 */
	PopupWindow passwordPopup;
	/**
	 * Shows the expiry date; loadOutDate fills it and stores the raw value in outDate.
	 */
	TextView outDateView;
	Date outDate; 
	
	private RelativeLayout textPushLayout; // 短信推送板块
	private RelativeLayout timingPowerLayout; // 定时开关机模块
	private RelativeLayout powerButtonsLayout;
	private Button powerOnButton; 
	private Button powerOffButton;
	
	 /**
	  * True while the phone panel is hidden; ClickButton flips it together with the panel's
	  * visibility and the arrow icon.
	  */
	 private boolean panelClosed = true; // 电话设置面板的开关
	    private LinearLayout panelLayout = null; // 电话设置面板
	    private ImageButton extraImageButton = null; // 扩展按钮
	    private ImageButton backButton = null; // 返回按钮
	    Button deviceNameButton = null; // 设备名称按钮
	    PopupWindow deviceNamePopup = null; // 点击设备名称按钮后弹出的popup view
	    EditText deviceNameEdit = null;
	    /**
	     * Holds the rename layout at first, but the change-password listener reassigns it to the
	     * password layout. deviceNamePopup, confirmButton, cancelButton and deviceNameEdit were
	     * bound in onCreate, so they keep the rename views.
	     */
	    View popupContentView = null; // popup window是一个窗口，显示的内容是这个view
	    private Button confirmButton = null;
	    private Button cancelButton = null;
	    /**
	     * A separate inflated copy of activity_device, not the view on screen; it is used only as
	     * the anchor when the rename popup is shown.
	     */
	    private View rootView = null;
	    private ImageButton toggleButton = null;
	    EditText buttonNo1Edit = null;
	    EditText buttonNo2Edit = null;
	    EditText sosNoEdit = null;
	    EditText listenNoEdit = null;
	    private Button savePhonesButton = null;
	    private SwitchView messagePushSwitch = null;
	    private RelativeLayout notAvailableLayout = null;
	    private RelativeLayout factoryResetLayout = null;
	    private RelativeLayout feedbackLayout = null;
	    private RelativeLayout aboutLayout = null;
	    private RelativeLayout changePasswordLayout = null;
	    
	    /**
	     * Reused for both the feedback and the about screens.
	     */
	    Intent launchIntent = null;

	private List<User> userList = new ArrayList<User>();
	    
	    // SHX520设备配置
	    SHX520Device_Config deviceConfig;
	    // device name
	    String deviceName;
	/**
	 * Registered on the text-push row, the timing row and the two power buttons; it dispatches by
	 * view id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// 进入短信推送界面
			case R.id.textpush_layout:
				openActivity(new Intent(context, TextPushActivity.class));
				break;
			case R.id.timing_power_layout: // 进入定时开关机设置界面
				Intent intent = new Intent(context, TimingPowerManageActivity.class);
				intent.putExtra("config", deviceConfig);
				openActivity(intent);
				break;
			// 关机
			case R.id.power_off:
				// An online state of 0 counts as online here; any other value, or a null device,
				// gives the not-online toast. setRemotePower(0) turns the device off and 1 turns
				// it on.
				if (ManbuConfig.CurDevice!=null&&ManbuConfig.CurDevice.getDeviceOnLineState() == 0) {
					setRemotePower(0);
				} else {
					Toast
							.makeText(context, R.string.not_online, Toast.LENGTH_LONG)
							.show();
				}

				break;
			// 开机
			case R.id.power_on:
				if (ManbuConfig.CurDevice!=null&&ManbuConfig.CurDevice.getDeviceOnLineState() == 0) {
					setRemotePower(1);
				} else {
					Toast
							.makeText(context, R.string.not_online, Toast.LENGTH_LONG)
							.show();
				}
				break;
			}

		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device);
		textPushLayout = (RelativeLayout)findViewById(R.id.textpush_layout);
		timingPowerLayout = (RelativeLayout)findViewById(R.id.timing_power_layout);
		
		
		powerButtonsLayout = (RelativeLayout) findViewById(R.id.power_buttons);
		powerOnButton = (Button)powerButtonsLayout.findViewById(R.id.power_on);
		powerOffButton = (Button) powerButtonsLayout.findViewById(R.id.power_off);
		
		 // The switch is looked up inside the timing row, so it belongs to that row's layout.
		 powerSwitch = (SwitchView) timingPowerLayout.findViewById(R.id.switch_sleep);
		// 给界面设置监听器
		textPushLayout.setOnClickListener(clickListener);
		timingPowerLayout.setOnClickListener(clickListener);
		powerOnButton.setOnClickListener(clickListener);
		powerOffButton.setOnClickListener(clickListener);
		
		// Resends the stored on/off times with the new flag, so toggling keeps whatever times are
		// already saved on the server.
		powerSwitch.setOnSwitchChangeListener(new SwitchView.OnSwitchChangeListener() {

			@Override
			public void onSwitchChanged(View v, boolean status) {
				logger.debug("switch_sleep", "shx520Config="+deviceConfig);
				if (deviceConfig != null) {

					// 未设置时间时用" : "占位，拆分后取默认值
					String powerOnTime = TextUtils.isEmpty(deviceConfig
							.getPowerOnTime()) ? " : " : deviceConfig
							.getPowerOnTime();
					String powerOffTime = TextUtils.isEmpty(deviceConfig
							.getPowerOffTime()) ? " : " : deviceConfig
							.getPowerOffTime();

					// Example: an empty time becomes " : " and splits into [" ", " "], giving the
					// defaults 6:00 on and 11:30 off; "07:15" gives hour 7 and minute 15.
					String[] powerOnTimes = powerOnTime.split(":");
					String[] powerOffTimes = powerOffTime.split(":");

					final Map<String, Object> map = new HashMap<String, Object>();
					map.put("Serialnumber", ManbuConfig.getCurDeviceSerialnumber());
					map.put("flag", status ? 1 : 0);

					// A non-numeric part stops the remaining puts. Keys added before it stay in
					// the map, and the request is still sent.
					try {
						map.put("OpenHour", " ".equals(powerOnTimes[0]) ? 6 : Integer.valueOf(powerOnTimes[0]));
						map.put("OpenMin", " ".equals(powerOnTimes[1]) ? 0 : Integer.valueOf(powerOnTimes[1]));
						map.put("CloseHour", " ".equals(powerOffTimes[0]) ? 11 : Integer.valueOf(powerOffTimes[0]));
						map.put("CloseMin", " ".equals(powerOffTimes[1]) ? 30 : Integer.valueOf(powerOffTimes[1]));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					logger.debug("switch_sleep", "test1");
					// The response reloads the device detail whether or not it succeeded, so the
					// switch shows what the server holds.
					apiRequester.execute(Api.SHX520SetSleepTime, new ApiAction() {
						@Override
						public Object request(int apiLevel) {
							return webService.callWithMap(Api.getApi(apiLevel), map, String.class, context);
						}
						@Override
						public void response(ReturnValue returnValue) {
							logger.debug("switch_sleep", "test4");
							if (returnValue.isSuccess) {
								ToastUtil.show(context, returnValue.result.toString());
							}
							loadDeviceDetail();
						}
					}, null);
				} else {
					ToastUtil.show(context, R.string.please_setting_timing_off_on_time);
				}
			}
		});
		// Type 27 hides the three SHX520 sections and type 36 shows them. Any other type, or no
		// current device, leaves the layout's own visibility.
		if (ManbuConfig.CurDevice != null) {
			switch (ManbuConfig.CurDevice.getDeviceTypeID()) {
			case 27:

				textPushLayout.setVisibility((View.GONE));
				timingPowerLayout.setVisibility((View.GONE));
				powerButtonsLayout.setVisibility(View.GONE);
				break;
			case 36:

				textPushLayout.setVisibility((View.VISIBLE));
				timingPowerLayout.setVisibility((View.VISIBLE));
				powerButtonsLayout.setVisibility(View.VISIBLE);
				// State 1 is offline. The timing row and both power buttons are disabled, the
				// switch is hidden, and the user is warned once.
				if (ManbuConfig.CurDevice.getDeviceOnLineState() == 1) {
					timingPowerLayout.setEnabled(false);
					powerSwitch.setVisibility(View.GONE);
					powerOnButton.setEnabled(false);
					powerOffButton.setEnabled(false);
					Toast.makeText(context, R.string.not_online,
							Toast.LENGTH_LONG).show();
				} else {
					powerSwitch.setVisibility(View.VISIBLE);
					timingPowerLayout.setEnabled(true);
					powerOnButton.setEnabled(true);
					powerOffButton.setEnabled(true);
				}
				break;
	
			default:
				break;
			}

		}

	      panelLayout = (LinearLayout) findViewById(R.id.phoneset_details);
	      extraImageButton= (ImageButton) findViewById(R.id.more);
	      extraImageButton.setVisibility(View.GONE);
	      backButton = (ImageButton) findViewById(R.id.back);
	      deviceNameButton = (Button) findViewById(R.id.CarNo_BTN);
	      if (ManbuConfig.CurDevice != null) {
	          deviceNameButton.setText(ManbuConfig.CurDevice.getDeviecName());
	      }
	      toggleButton = (ImageButton) findViewById(R.id.phone_set);
	      // 使用PopupWindow时要用LayoutInflater来生成一个新的View
	      LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	      // Content of the rename popup; its OK and NO buttons and its edit field are bound from
	      // it just below.
	      popupContentView = layoutInflater.inflate(R.layout.pop_vechicle_title, null);
	      rootView = layoutInflater.inflate(R.layout.activity_device, null);
	      confirmButton = (Button) popupContentView.findViewById(R.id.OK);
	      cancelButton = (Button) popupContentView.findViewById(R.id.NO);

	      deviceNameEdit = (EditText) popupContentView.findViewById(R.id.CarName_edit);
	      buttonNo1Edit = (EditText) findViewById(R.id.button_ph1_edit);
	      buttonNo2Edit = (EditText) findViewById(R.id.button_ph2_edit);
	      sosNoEdit = (EditText) findViewById(R.id.sos_ph_edit);
	      listenNoEdit = (EditText) findViewById(R.id.set_listen_number_edit);
	      savePhonesButton = (Button) findViewById(R.id.phone_button);
	      messagePushSwitch = (SwitchView) findViewById(R.id.message_push_switch);
	     
	      notAvailableLayout = (RelativeLayout)findViewById(R.id.not_available_layout);
	      TextView versionTextView =(TextView)findViewById(R.id.version);
		  // Builds the version label from the package info; a missing versionName is shown as the
		  // text "null".
		  PackageManager packageManager= this.context.getPackageManager();    
	      try { 
			  PackageInfo packageInfo = packageManager.getPackageInfo(this.context.getPackageName(), PackageManager.GET_ACTIVITIES);  
			    String versionName = packageInfo.versionName==null?"null":packageInfo.versionName;
			    versionTextView.setText(getResources().getString(R.string.version)+" "+versionName);
		  } catch(PackageManager.NameNotFoundException e) { 
		        e.printStackTrace();
		    }
	    
	      
	      feedbackLayout = (RelativeLayout) findViewById(R.id.feedback_layout);
	      aboutLayout = (RelativeLayout) findViewById(R.id.about_layout);
	      factoryResetLayout = (RelativeLayout) findViewById(R.id.set_factory_reset_layout);
	      changePasswordLayout = (RelativeLayout) findViewById(R.id.change_password_layout);
	      
	      outDateView = (TextView) findViewById(R.id.out_date);
	      // Runs once per creation, unlike loadDeviceDetail, which runs on every resume.
	      loadOutDate();
	      // Inflates a fresh password layout each time and shows it centred, 100 px below centre,
	      // at 5/6 of screen width and 2/3 of screen height. The buttons and fields are looked up
	      // in that new view.
	      changePasswordLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				DeviceActivity.this.popupContentView = layoutInflater.inflate(R.layout.activity_password, null);
				passwordPopup = new PopupWindow(DeviceActivity.this.popupContentView, DeviceActivity.this.getScreenWidth() * 5 / 6, DeviceActivity.this.getScreenHeight() * 2 / 3);
				passwordPopup.setFocusable(true);
				passwordPopup.setOutsideTouchable(true);
				passwordPopup.showAtLocation(popupContentView, Gravity.CENTER, 0, 100);
				final Button confirmButton = (Button) popupContentView.findViewById(R.id.OK);
				Button cancelButton = (Button) popupContentView.findViewById(R.id.NO);
				final EditText oldPasswordEdit = (EditText) popupContentView.findViewById(R.id.old_password_edit);
				final EditText newPasswordEdit = (EditText) popupContentView.findViewById(R.id.new_password_edit);
				// The login name is read when the popup opens, so ManbuConfig.curUser must already
				// be set by then.
				loginName = ManbuConfig.curUser.getLoginName();
				confirmButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Only the new password must be non-empty; the old password is sent as
						// typed, even if empty.
						if (!newPasswordEdit.getText().toString().equals("")
								&& newPasswordEdit.getText() != null) {
							newPassword = newPasswordEdit.getText().toString();
								oldPassword = oldPasswordEdit.getText().toString();
								changePassword();
						} else {
							Toast.makeText(context,
									getResources().getString(R.string.newpassword_empty),
									Toast.LENGTH_SHORT).show();
						}

					}
				});
				cancelButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						passwordPopup.dismiss();
					}
				});
			}
		});
	      
	      feedbackLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				launchIntent =  new Intent(DeviceActivity.this,FeedBackActivity.class);
				openActivity(launchIntent);
				
			}
		});
	      
	      aboutLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				launchIntent =  new Intent(DeviceActivity.this,AboutActivity.class);
				openActivity(launchIntent);
				
			}
		});
	      
	      // Asks for confirmation before factoryReset; the negative button has no action of its
	      // own.
	      factoryResetLayout.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(DeviceActivity.this.context);
				builder.setTitle(getResources().getString(R.string.reset_title));
				builder.setMessage(getResources().getString(R.string.reset_content));
				builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						factoryReset();
					}
				})
					   .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialogInterface, int i) {
					   }
					  });
				builder.show();
						
			}
		});
	     
	      notAvailableLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(DeviceActivity.this, getResources().getString(R.string.not_available), Toast.LENGTH_SHORT).show();
			}
		});
	      
	      // The starting switch state follows whether PopMessageService is running, not the stored
	      // isMessagePush value.
	      if(ActivityTracker.isServiceRunning(this,PopMessageService.class)){
	    	  messagePushSwitch.setSwitchStatus(true);
	      }else{
	    	  messagePushSwitch.setSwitchStatus(false);
	      }

	      // 创建一个PopupWindow  // 参数1：contentView 指定PopupWindow的内容
	      deviceNamePopup = new PopupWindow(popupContentView, getScreenWidth() * 5 / 6, getScreenHeight() / 3);// 参数3：窗口的高// 参数2：窗口的宽
	      deviceNamePopup.setFocusable(true);
	     

	      bindBackButton();
	      // Calls setMessagePush, then schedules the broadcast with OPTION 1 and 12000 ms, or
	      // cancels it, and saves the choice. Any exception is printed and skips the steps after
	      // it, including saving isMessagePush.
	      messagePushSwitch.setOnSwitchChangeListener(new SwitchView.OnSwitchChangeListener() {
			

			public void onSwitchChanged(View v, boolean status) {
				try {
					Intent intent = new Intent(XSKSystemBroadcastReceiver.receiverName);
					intent.putExtra("OPTION", 1);
					setMessagePush(status);
					if(status){
						ActivityTracker.scheduleIntent(context, intent, 12000L);
						logger.verbose("onSwitchChanged()", "定时服务开启");
					}else{
						ActivityTracker.cancelIntent(context, intent);
						logger.verbose("onSwitchChanged()", "定时服务关闭");
					}
					ManbuConfig.putInConfig(context,"isMessagePush",status);
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			}
	});
	  
}
	/**
	 * Reloads on every return to the screen, for example after the timing screen, so the switch
	 * and phone fields stay current.
	 */
	protected void onResume() {
		super.onResume();
		loadDeviceDetail();
	}

	/**
	 * power is 1 for on and 0 for off. Success shows the server's text; no reload follows.
	 */
	private void setRemotePower(final int power) {
		apiRequester.execute(Api.SHX520RemotePowerSet, new ApiAction() {
			@Override
			public Object request(int apiLevel) {
				 Map map = new HashMap();
				   map.put("Serialnumber", ManbuConfig.getCurDeviceSerialnumber());
				   map.put("power", power);
				 return webService.callWithMap(Api.getApi(apiLevel), map ,String.class,context);
			}
			@Override
			public void response(ReturnValue returnValue) {
				if (returnValue.isSuccess) {
					ToastUtil.show(context, returnValue.result.toString());
				}
			}
		},null);
	}
	
	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_setting, menu);
		return true;
	}
	/**
	 * The back button uses finishActivity, while the system back key uses onBackPressed; both end
	 * in finish().
	 */
	protected void bindBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            finishActivity();
          }
        });
    }

	/**
	 * Receives the tapped view and dispatches by id. The rename case re-attaches its popup
	 * listeners each time the popup opens.
	 */
	public void ClickButton(View view) {
        switch (view.getId()) {
          case R.id.CarNo_BTN:

            deviceNamePopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);

            confirmButton.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                // An empty name shows a toast. A null current device saves nothing. In every
                // branch the field is cleared and the popup closed. The button text and CurDevice
                // change before the server replies, and updateDeviceName reads the deviceName
                // field.
                deviceName = deviceNameEdit.getText().toString();
                deviceName = deviceName==null?"":deviceName;
                if (deviceName.equals("")) {
                    Toast.makeText(DeviceActivity.this, getResources().getString(R.string.device_name_empty), Toast.LENGTH_SHORT).show();
                } else if (ManbuConfig.CurDevice != null) {
                    deviceNameButton.setText(deviceName);
                    ManbuConfig.CurDevice.setDeviecName(deviceName);
                    updateDeviceName();
                    deviceNameEdit.setText("");
                    deviceNamePopup.dismiss();
                }
                deviceNameEdit.setText("");
                deviceNamePopup.dismiss();
              }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                deviceNamePopup.dismiss();
              }
            });

            break;
          case R.id.phone_set_layout:

            // Opening the panel re-attaches the save listener each time; closing only hides the
            // panel.
            if (panelClosed) {
              panelLayout.setVisibility(View.VISIBLE);
              panelClosed = false;
              toggleButton.setImageResource(R.drawable.triangle_up);

              savePhonesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    savePhoneNumbers();
                }
              });

            } else {
              panelLayout.setVisibility(View.GONE);
              panelClosed = true;
              toggleButton.setImageResource(R.drawable.triangle_down);
            }

            break;

          default:
            break;
        }
  }
	 /**
	  * Finishes directly without calling the superclass method.
	  */
	 public void onBackPressed() {
		 finish();
	 }
  /**
   * Both branches call finish(), so the position in ManbuApplication.activityList does not change
   * the result.
   */
  protected void finishActivity() {
    int index = ManbuApplication.activityList.indexOf(this);
    if (index > 0) {
      finish();
    } else {
      finish();
    }
  }

  /**
   * Sends the four numbers exactly as typed, empty strings included, for CurDevice's serial
   * number. A success shows the server text and reloads the detail so the fields show what was
   * saved.
   */
  public void savePhoneNumbers() {
	final Map params = new HashMap();
	final String serialnumber = ManbuConfig.CurDevice.getSerialnumber();
	final String buttonNo1 = buttonNo1Edit.getText().toString(); // 第一按钮拨号
    final String buttonNo2 = buttonNo2Edit.getText().toString(); // 第二按钮拨号
    final String sosNo = sosNoEdit.getText().toString(); // 求助电话
    final String listenNo = listenNoEdit.getText().toString(); // 监听电话
    params.put("Serialnumber",serialnumber);
    params.put("ButtonNo1",buttonNo1);
    params.put("ButtonNo2",buttonNo2);
    params.put("SOSNo",sosNo);
    params.put("ListenNo",listenNo);
    
    //request
    apiRequester.execute(Api.SHX520SetManyPhoneConfig, new ApiAction() {
  	  
  	// Casts the raw result to String and passes it to the parent's success check through
  	// checkSuccess.
  	@Override
	public boolean isSuccessed(Object result) {
		return checkSuccess((String)result);
	}
	public boolean checkSuccess(String result){
		return super.isSuccessed(result);
	}

	@Override
	public void response(ReturnValue returnValue) {
		if (returnValue.isSuccess) {
			Toast.makeText(DeviceActivity.this, returnValue.result.toString(), Toast.LENGTH_SHORT).show();
			loadDeviceDetail();//刷新
		}
	}
  	@Override
    public Object request(int apiLevel) {
    return WebServiceClient.getInstance().callWithMap(Api.getApi(apiLevel), params, String.class, context);
    }},null);
}

  /**
   * Uses its own ApiRequester from getInstance(context), which hides the inherited field. If there
   * is no current device, an empty map is sent.
   */
  public void updateDeviceName() {
			final ApiRequester apiRequester = ApiRequester.getInstance(context);
		    final Map params = new HashMap();
		    if (ManbuConfig.CurDevice != null) {
		      String serialnumber = ManbuConfig.CurDevice.getSerialnumber();
		      params.put("Serialnumber", serialnumber);
		      params.put("DeviceName", deviceName);
		      
		    }
		    apiRequester.execute(Api.UpdateDeviceName, new ApiAction() {
		    	  
		    	@Override
				public boolean isSuccessed(Object result) {
					return checkSuccess((String)result);
				}
				public boolean checkSuccess(String result){
					return super.isSuccessed(result);
				}

				@Override
				public void response(ReturnValue returnValue) {
					// The returned name is read but not applied; the new name was already shown
					// before the request.
					if (returnValue.isSuccess) {
						String newDeviceName = (String)returnValue.result;
					}
				}
		    	@Override
		        public Object request(int apiLevel) {
		        return WebServiceClient.getInstance().callWithMap(Api.getApi(apiLevel), params, String.class, context);
		        }},null);
		  }
  
  
  /**
   * On success, stores the device's SHX520 config (possibly null), switches the work mode, sets
   * the power switch and fills the four phone fields. A missing value becomes "". A failed call
   * changes nothing.
   */
  void loadDeviceDetail() {
		apiRequester.execute(Api.GetDeviceDetial, new ApiAction() {
			public Object request(int apiLevel) {
				return fetchDeviceDetail(apiLevel);
			}
			private Device fetchDeviceDetail(int apiLevel) {
				logger.info("LoadDeviceDetailTask", "LoadDeviceDetailTask开始获取设备信息...");
				Map map = new HashMap();
				// Restores the user from context.getObject("curUser") when the static field is
				// empty, before the serial number is read.
				if (ManbuConfig.curUser == null) {
					ManbuConfig.curUser = (User) context.getObject("curUser");
				}
				map.put("SerialNumber", ManbuConfig.getCurDeviceSerialnumber());
				return WebServiceClient.getInstance().callWithMap(Api.getApi(apiLevel), map, Device.class, context);
			}

			public void response(ReturnValue returnValue) {
				Device result = (Device) returnValue.result;
				logger.info("loadDeviceDetail()", "获取完毕！result: " + result);
				if(returnValue.isSuccess){
					SHX520Device_Config shx520Config = result.getSHX520Device_Config();
					boolean isConfigNotNull = shx520Config!=null;
					// Overwritten even with null, so a device without a config makes the
					// timed-power switch fall back to its toast.
					deviceConfig = shx520Config;
					if(isConfigNotNull) {
						ManbuConfig.switchWorkMode(context,shx520Config.getWorkMode());
						powerSwitch.setSwitchStatus(deviceConfig.getPowerState()==1);
					}
					
					buttonNo1Edit.setText((isConfigNotNull&&shx520Config.getButtonNo1()!=null)? shx520Config.getButtonNo1():"");
					buttonNo2Edit.setText((isConfigNotNull&&shx520Config.getButtonNo2()!=null)? shx520Config.getButtonNo2():"");
					sosNoEdit.setText((isConfigNotNull&&shx520Config.getSOSNo()!=null)? shx520Config.getSOSNo():"");
					listenNoEdit.setText((isConfigNotNull&&shx520Config.getListenNo()!=null)? shx520Config.getListenNo():"");
				}
			
			}
		}, null);
	}
  
  /**
   * 恢复出厂设置
   */
  public void factoryReset() {
 			final Map params = new HashMap();
 			params.put("Serialnumber",ManbuConfig.getCurDeviceSerialnumber());
 			apiRequester.execute(Api.SHX520Factory, new ApiAction() {
 		    	  
 		    	@Override
 				public boolean isSuccessed(Object result) {
 					return checkSuccess((String)result);
 				}
 				public boolean checkSuccess(String result){
 					return super.isSuccessed(result);
 				}

 				@Override
 				public void response(ReturnValue returnValue) {
 					if (returnValue.isSuccess) {
 						Toast.makeText(DeviceActivity.this, getResources().getString(R.string.success), Toast.LENGTH_SHORT).show();
 					}
 				}
 		    	@Override
 		        public Object request(int apiLevel) {
 		        return WebServiceClient.getInstance().callWithMap(Api.getApi(apiLevel), params, String.class, context);
 		        }},null);
 		    
       
    
  }
  
  /**
   * 修改个人密码
   */
  public void changePassword() {
			final Map params = new HashMap();
			params.put("LoginName", loginName);
			params.put("old_pwd", oldPassword);
			params.put("new_pwd", newPassword);
    //request
		apiRequester.execute(Api.UpdatePassword, new ApiAction() {
		    	  
		    	@Override
				public boolean isSuccessed(Object result) {
					return checkSuccess((String)result);
				}
				public boolean checkSuccess(String result){
					return super.isSuccessed(result);
				}

				@Override
				public void response(ReturnValue returnValue) {
					if (returnValue.isSuccess) {
						Toast.makeText(DeviceActivity.this.context, returnValue.result.toString(), Toast.LENGTH_SHORT).show();
						ManbuConfig.curUser.setPassWord(newPassword);
						String simpleUserInfoList = (String)getConfig("systemSet", "SimpleUserInfoList");
						try {
							// A missing stored list is read as "[]", so the loop does nothing and
							// an empty list is saved.
							JSONArray simpleUserInfoListArray = new JSONArray(simpleUserInfoList == null ? "[]" : simpleUserInfoList);
							JSONArray newSimpleUserInfoListArray = new JSONArray();
							for(int i=0; i<simpleUserInfoListArray.length(); i++) {
								JSONObject simpleUserInfoItem = (JSONObject) simpleUserInfoListArray.get(i);
								String loginname = (String) simpleUserInfoItem.get("LoginName");
								User curUser = new User();
								// Example: stored LoginNames ["a","b"] with loginName "b" — only
								// the second entry gets the new PassWord. curUser is saved with
								// just the login name and password. Entries are copied in order,
								// so positions stay the same.
								if(loginname.equals(loginName)) {
									curUser.setLoginName(loginName);
									curUser.setPassWord(newPassword);
									simpleUserInfoItem.put("PassWord", newPassword);
									putConfig("systemSet", "curUser", curUser);
								}
								newSimpleUserInfoListArray.put(i, simpleUserInfoItem);
							}
							putConfig("systemSet", "SimpleUserInfoList", newSimpleUserInfoListArray.toString());
							Toast.makeText(DeviceActivity.this.context, getResources().getString(R.string.success), Toast.LENGTH_SHORT).show();
							passwordPopup.dismiss();
						} catch (JSONException e) {
							// A parse failure leaves the popup open and the stored list unchanged,
							// although curUser in memory already has the new password.
							e.printStackTrace();
						}
						
					}
				}
		    	@Override
		        public Object request(int apiLevel) {
		        return WebServiceClient.getInstance().callWithMap(Api.getApi(apiLevel), params, String.class, context);
		        }},null);
		    
		    
	  }

	  /**
	   * Makes the same detail request as loadDeviceDetail but uses only the expiry datetime,
	   * formatted as yyyy-MM-dd and appended to the out_date label.
	   */
	  public void loadOutDate() {
			apiRequester.execute(Api.GetDeviceDetial, new ApiAction() {
				public Object request(int apiLevel) {
					return fetchDeviceDetail(apiLevel);
				}

				private Device fetchDeviceDetail(int apiLevel) {
					logger.info("LoadDeviceDetailTask", "LoadDeviceDetailTask开始获取设备信息...");
					Map map = new HashMap();
					if (ManbuConfig.curUser == null) {
						ManbuConfig.curUser = (User) context.getObject("curUser");
					}
					map.put("SerialNumber", ManbuConfig.getCurDeviceSerialnumber());
					return WebServiceClient.getInstance().callWithMap(Api.getApi(apiLevel), map, Device.class, context);

				}

				public void response(ReturnValue returnValue) {
					Device result = (Device) returnValue.result;
					logger.info("loadDeviceDetail()", "获取完毕！result: " + result);
					if (returnValue.isSuccess) {
							outDate = result.getOutDatetime();
							String outDateString = DateUtil.formatDateWith("yyyy-MM-dd", outDate);
							outDateView.setText(getResources().getString(R.string.out_date)+outDateString);
					}

				}
			}, null);
		}
	  
}
