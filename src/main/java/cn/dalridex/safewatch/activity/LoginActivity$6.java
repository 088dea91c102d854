package cn.dalridex.safewatch.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import cn.dalridex.safewatch.config.Api;
import cn.dalridex.safewatch.config.ApiAction;
import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.database.WebServiceClient;
import cn.dalridex.safewatch.entity.ReturnValue;
import cn.dalridex.safewatch.entity.User;

import java.util.Map;
import java.util.TimeZone;

class LoginActivity$6
  extends ApiAction<Boolean>
{
  final LoginActivity activity;
  private final Map params;

  LoginActivity$6(LoginActivity activity, Map params)
  {
    this.activity = activity;
    this.params = params;
  }
  
  public boolean checkResult(Boolean result)
  {
    return (super.isSuccessed(result)) && (result.booleanValue());
  }
  
  public boolean isSuccessed(Boolean value)
  {
    return checkResult(value);
  }
  
  public Boolean request(int apiFlag)
  {
    return requestLogin(apiFlag);
  }
  
  public Boolean requestLogin(int apiFlag)
  {
    Boolean result = activity.webService.callWithMap(Api.getApi(apiFlag), params, Boolean.class, activity.context);
    if (result != null && result)
    {
      params.clear();
      PackageManager pm = activity.context.getPackageManager();
      try
      {
        PackageInfo packageInfo = pm.getPackageInfo(activity.context.getPackageName(), PackageManager.GET_ACTIVITIES);
        TelephonyManager tm = (TelephonyManager) activity.context.getSystemService("phone");
        String imei = tm.getDeviceId();
        String sdkToken = String.valueOf(imei) + "_s520watch_northwind_" + packageInfo.versionCode + "_pro";
        activity.context.putConfig("systemSet", "Token", sdkToken);
        params.put("Token", sdkToken);

        String result2 = activity.webService.callWithMap(Api.getApi(Api.SaveAndroidToken), params, String.class, activity.context);
        ManbuConfig.putInConfig(activity.context, "hasLogined", result2);
        result = result2 != null && result2.equals("True");

        int timeRaw = TimeZone.getDefault().getRawOffset() / 60000;
        params.clear();
        params.put("offsetTime", timeRaw);

        String resultTimeZone = activity.webService.callWithMap("SetTimeZone", params, String.class, activity.context);
        activity.logger.debug("SetTimeZone", resultTimeZone);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        params.clear();
      }
    }
    return result;
  }
  
  public void response(ReturnValue returnValue)
  {
    Boolean retValue = (Boolean)returnValue.result;
    activity.hideLoading();
    if (returnValue.isSuccess)
    {
      if (activity.selectedUser == null) {
        activity.selectedUser = new User();
      }
      activity.selectedUser.setLoginName(activity.loginName);
      activity.selectedUser.setPassWord(activity.passWord);
      ManbuConfig.putInConfig(activity.context, "cookies", WebServiceClient.cookieStore);
      ManbuConfig.putInConfig(activity.context, "Serialnumber", activity.loginName);
      activity.putData("curUser", activity.selectedUser);
      activity.putConfig("systemSet", "curUser", activity.selectedUser);
      ManbuConfig.curUser = activity.selectedUser;
      Intent intent = new Intent(activity.context, MainActivity.class);
      intent.putExtra("isFirstLogin", true);
      activity.putConfig("systemSet", "isFirstLogin", Boolean.valueOf(true));
      if (activity.rememberCheckBox.isChecked()) {
        activity.accountHistory.saveUser(activity.loginName, activity.passWord, 1);
      } else {
        activity.accountHistory.saveUser(activity.loginName, "", 0);
      }
      activity.context.openActivity(intent);
      activity.finish();
      return;
    }
    activity.showToast(false, Integer.valueOf(2131230800));
  }
}
