package cn.dalridex.safewatch.fragment;

import android.support.v4.app.FragmentTransaction;
import android.view.View;

import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.database.ToastUtil;

class GoogleMapFragment$TabClickListener
  implements View.OnClickListener
{
  final GoogleMapFragment fragment;

  GoogleMapFragment$TabClickListener(GoogleMapFragment paramGoogleMapFragment)
  {
    this.fragment = paramGoogleMapFragment;
  }

  @Override
  public void onClick(View paramView)
  {
    switch (paramView.getId())
    {
    default: 
      return;
    case 2131558566: 
      this.fragment.tabSosButton.setBackgroundResource(2130837835);
      // The map is hidden first and the fragment swap is posted 100 ms later, so the switch
      // happens with the map already gone.
      this.fragment.mapView.setVisibility(4);
      this.fragment.handler.postDelayed(new ShowTemperatureScreen(this), 100L);
      return;
    case 2131558567: 
      this.fragment.tabListenButton.setBackgroundResource(2130837863);
      this.fragment.mapView.setVisibility(4);
      this.fragment.handler.postDelayed(new ShowInteractionScreen(this), 100L);
      return;
    // These four ids share the phone input popup; the id itself tells it which number to edit.
    case 2130837604: 
    case 2130837684: 
    case 2130837741: 
    case 2130837821: 
      this.fragment.showInputDialog(paramView.getId());
      return;
    case 2131558564: 
      this.fragment.toggleBluetooth();
      return;
    case 2131558565: 
      // Locate and monitor need a current device; without one only a toast is shown.
      if (ManbuConfig.CurDevice == null)
      {
        ToastUtil.show(this.fragment.activity, 2131230808);
        return;
      }
      this.fragment.selectTab(this.fragment.tabHistoryButton);
      this.fragment.findDevice();
      return;
    case 2131558569: 
      if (ManbuConfig.CurDevice == null)
      {
        ToastUtil.show(this.fragment.activity, 2131230808);
        return;
      }
      this.fragment.toggleLocate();
      return;
    case 2131558571: 
      this.fragment.toggleRecord();
      return;
    }
  }

  static class ShowTemperatureScreen
    implements Runnable
  {
    final GoogleMapFragment$TabClickListener owner;

    ShowTemperatureScreen(GoogleMapFragment$TabClickListener param2)
    {
      this.owner = param2;
    }

    @Override
    public void run()
    {
      // Runs after the delay from the click, once the map view is hidden.
      FragmentTransaction localFragmentTransaction = this.owner.fragment.activity.getSupportFragmentManager().beginTransaction();
      TemperatureFragment localTemperatureFragment = new TemperatureFragment();
      localTemperatureFragment.setBackFragment(GoogleMapFragment.class);
      localFragmentTransaction.replace(2131558453, localTemperatureFragment);
      // Back navigation returns to the map screen.
      localFragmentTransaction.addToBackStack(null);
      localFragmentTransaction.commit();
      // Restores the normal button image once the swap is committed.
      this.owner.fragment.tabSosButton.setBackgroundResource(2130837834);
    }
  }

  static class ShowInteractionScreen
    implements Runnable
  {
    final GoogleMapFragment$TabClickListener owner;

    ShowInteractionScreen(GoogleMapFragment$TabClickListener param2)
    {
      this.owner = param2;
    }

    @Override
    public void run()
    {
      // Runs after the delay from the click, once the map view is hidden.
      FragmentTransaction localFragmentTransaction = this.owner.fragment.activity.getSupportFragmentManager().beginTransaction();
      ParentChildrenInteractionFragment localParentChildrenInteractionFragment = new ParentChildrenInteractionFragment();
      localParentChildrenInteractionFragment.setBackFragment(GoogleMapFragment.class);
      localFragmentTransaction.replace(2131558453, localParentChildrenInteractionFragment);
      // Back navigation returns to the map screen.
      localFragmentTransaction.addToBackStack(null);
      localFragmentTransaction.commit();
      // Restores the normal button image once the swap is committed.
      this.owner.fragment.tabListenButton.setBackgroundResource(2130837862);
    }
  }
}
