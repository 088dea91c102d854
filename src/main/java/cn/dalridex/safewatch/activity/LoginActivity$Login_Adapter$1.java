package cn.dalridex.safewatch.activity;

import android.view.View;

class LoginActivity$Login_Adapter$1
  implements View.OnClickListener
{
  final LoginActivity$Login_Adapter adapter;
  private final int position;

  LoginActivity$Login_Adapter$1(LoginActivity$Login_Adapter adapter, int position)
  {
    this.adapter = adapter;
    this.position = position;
  }
  
  public void onClick(View view)
  {
    String[] users = adapter.activity.accountHistory.getUsernames();
    adapter.activity.userNameEdit.setText(users[position]);
    adapter.activity.passWordEdit.setText(adapter.activity.accountHistory.getPassword(users[position]));
    int isSaved = adapter.activity.accountHistory.getIsSaved(users[position]);
    if (isSaved == 0) {
      adapter.activity.rememberCheckBox.setChecked(false);
    } else if (isSaved == 1) {
      adapter.activity.rememberCheckBox.setChecked(true);
    }
    adapter.activity.accountPopup.dismiss();
  }
}
