/*
 * A BaseFragment action callback whose execute returns true every time, with no check and no side
 * effect.
 */
package cn.dalridex.safewatch.fragment;

class GoogleMapFragment$WorkModeCheck
  implements BaseFragment.ActionCallBack
{
  final GoogleMapFragment fragment;

  GoogleMapFragment$WorkModeCheck(GoogleMapFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public boolean execute()
  {
    return true;
  }
}
