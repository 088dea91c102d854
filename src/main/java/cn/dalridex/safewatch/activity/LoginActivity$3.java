package cn.dalridex.safewatch.activity;

import android.widget.CompoundButton;

import cn.dalridex.safewatch.entity.User;

class LoginActivity$3
  implements CompoundButton.OnCheckedChangeListener
{
  final LoginActivity activity;

  LoginActivity$3(LoginActivity activity)
  {
    this.activity = activity;
  }
  
  public void onCheckedChanged(CompoundButton button, boolean isChecked)
  {
    if (isChecked)
    {
      if ((activity.loginName == null) || (activity.loginName.trim().isEmpty()) || (activity.passWord == null) || (activity.passWord.trim().isEmpty())) {
        return;
      }
      if (activity.selectedUser == null) {
        activity.selectedUser = new User();
      }
      activity.selectedUser.setLoginName(activity.loginName);
      activity.selectedUser.setPassWord(activity.passWord);
      activity.saveUser(activity.selectedUser);
      activity.putConfig("systemSet", "isAutoLogin", Boolean.valueOf(true));
      activity.autoLogin = true;
      return;
    }
    activity.autoLogin = false;
    activity.putConfig("systemSet", "isAutoLogin", Boolean.valueOf(false));
  }
}
