package cn.dalridex.safewatch.activity;

import android.view.View;

class LoginActivity$4
  implements View.OnClickListener
{
  final LoginActivity activity;

  LoginActivity$4(LoginActivity activity)
  {
    this.activity = activity;
  }
  
  public void onClick(View view)
  {
    activity.loginName = activity.userNameEdit.getText().toString();
    activity.passWord = activity.passWordEdit.getText().toString();
    activity.login();
  }
}
