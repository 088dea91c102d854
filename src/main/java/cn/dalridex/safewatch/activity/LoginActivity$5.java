package cn.dalridex.safewatch.activity;

import android.view.View;
import android.widget.Toast;

import cn.dalridex.safewatch.R;

class LoginActivity$5
  implements View.OnClickListener
{
  final LoginActivity activity;

  LoginActivity$5(LoginActivity activity)
  {
    this.activity = activity;
  }
  
  public void onClick(View view)
  {
    // A closed list is built again from the current history; an open one is closed below.
    if ((activity.accountPopup != null) && (!activity.accountPopup.isShowing())) {
      activity.accountPopup = null;
    }
    if (activity.accountPopup != null)
    {
      if (!activity.accountPopup.isShowing()) {
        activity.accountPopup.showAsDropDown(activity.userNameEdit);
      } else {
        activity.accountPopup.dismiss();
      }
      return;
    }
    if (activity.accountHistory.getUsernames().length > 0)
    {
      activity.showAccountPopup(activity.accountHistory.getUsernames());
      if (!activity.accountPopup.isShowing())
      {
        activity.accountPopup.showAsDropDown(activity.userNameEdit);
        return;
      }
      activity.accountPopup.dismiss();
      return;
    }
    Toast.makeText(activity, R.string.no_history, 0).show();
  }
}
