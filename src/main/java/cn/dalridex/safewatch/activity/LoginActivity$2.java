package cn.dalridex.safewatch.activity;

import android.widget.CompoundButton;

import cn.dalridex.safewatch.entity.User;

import org.json.JSONArray;

class LoginActivity$2
  implements CompoundButton.OnCheckedChangeListener
{
  final LoginActivity activity;

  LoginActivity$2(LoginActivity activity)
  {
    this.activity = activity;
  }
  
  public void onCheckedChanged(CompoundButton button, boolean isChecked)
  {
    if (!isChecked)
    {
      JSONArray jsonArray = new JSONArray();
      for (User savedUser : activity.savedUsers)
      {
        if (!activity.loginName.equals(savedUser.getLoginName())) {
          jsonArray.put(User.generateSimpleUserInfoWithJson(savedUser.getLoginName(), savedUser.getPassWord()));
        }
      }
      activity.putConfig("systemSet", "SimpleUserInfoList", jsonArray.toString());
      return;
    }
    activity.loginName = activity.userNameEdit.getEditableText().toString();
    activity.passWord = activity.passWordEdit.getEditableText().toString();
    if ((activity.loginName != null) && (!activity.loginName.trim().isEmpty()) && (activity.passWord != null) && (!activity.passWord.trim().isEmpty()))
    {
      if (activity.selectedUser == null) {
        activity.selectedUser = new User();
      }
      activity.selectedUser.setLoginName(activity.loginName);
      activity.selectedUser.setPassWord(activity.passWord);
      activity.saveUser(activity.selectedUser);
    }
  }
}
