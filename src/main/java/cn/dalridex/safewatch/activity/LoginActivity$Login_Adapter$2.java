package cn.dalridex.safewatch.activity;

import android.view.View;

class LoginActivity$Login_Adapter$2
  implements View.OnClickListener
{
  final LoginActivity$Login_Adapter adapter;
  private final int position;

  LoginActivity$Login_Adapter$2(LoginActivity$Login_Adapter adapter, int position)
  {
    this.adapter = adapter;
    this.position = position;
  }
  
  public void onClick(View view)
  {
    if (adapter.activity.accountPopup != null) {
      adapter.activity.accountPopup.dismiss();
    }
    String[] users = adapter.activity.accountHistory.getUsernames();
    if (users.length > 0)
    {
      adapter.activity.accountHistory.deleteUser(users[position]);
      adapter.activity.accountNames.remove(position);
      adapter.activity.accountAdapter.notifyDataSetChanged();
    }
    String[] remainingUsers = adapter.activity.accountHistory.getUsernames();
    if (remainingUsers.length > 0)
    {
      adapter.activity.accountPopup = null;
      adapter.activity.showAccountPopup(remainingUsers);
      adapter.activity.accountPopup.showAsDropDown(adapter.activity.userNameEdit);
      return;
    }
    adapter.activity.accountPopup.dismiss();
  }
}
