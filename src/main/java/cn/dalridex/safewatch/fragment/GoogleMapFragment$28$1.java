package cn.dalridex.safewatch.fragment;

/**
 * Restores the query button background and shows the result text once the minimum delay is over.
 */
class GoogleMapFragment$28$1
  implements Runnable
{
  final GoogleMapFragment$FindDeviceAction queryAction;

  GoogleMapFragment$28$1(GoogleMapFragment$FindDeviceAction queryAction)
  {
    this.queryAction = queryAction;
  }

  @Override
  public void run()
  {
    this.queryAction.fragment.tabHistoryButton.setBackgroundResource(2130837622);
    this.queryAction.fragment.progressText.showMessage(this.queryAction.fragment.activity.getResources().getString(2131230859), 0L, null, true);
  }
}
