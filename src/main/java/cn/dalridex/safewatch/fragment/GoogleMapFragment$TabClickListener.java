package cn.dalridex.safewatch.fragment;

import android.support.v4.app.FragmentTransaction;
import android.view.View;

import cn.dalridex.safewatch.config.ManbuConfig;
import cn.dalridex.safewatch.database.ToastUtil;

class GoogleMapFragment$TabClickListener
  implements View.OnClickListener
{
  final GoogleMapFragment fragment;

  GoogleMapFragment$TabClickListener(GoogleMapFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view)
  {
    switch (view.getId())
    {
    default: 
      return;
    case 2131558566: 
      this.fragment.temperatureButton.setBackgroundResource(2130837835);
      // The map is hidden first and the fragment swap is posted 100 ms later, so the switch
      // happens with the map already gone.
      this.fragment.mapView.setVisibility(4);
      this.fragment.handler.postDelayed(new ShowTemperatureScreen(this), 100L);
      return;
    case 2131558567: 
      this.fragment.interactionButton.setBackgroundResource(2130837863);
      this.fragment.mapView.setVisibility(4);
      this.fragment.handler.postDelayed(new ShowInteractionScreen(this), 100L);
      return;
    // These four ids share the phone input popup; the id itself tells it which number to edit.
    case 2130837604: 
    case 2130837684: 
    case 2130837741: 
    case 2130837821: 
      this.fragment.showInputDialog(view.getId());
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
      this.fragment.selectTab(this.fragment.findButton);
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

    ShowTemperatureScreen(GoogleMapFragment$TabClickListener owner)
    {
      this.owner = owner;
    }

    @Override
    public void run()
    {
      // Runs after the delay from the click, once the map view is hidden.
      FragmentTransaction transaction = this.owner.fragment.activity.getSupportFragmentManager().beginTransaction();
      TemperatureFragment temperatureFragment = new TemperatureFragment();
      temperatureFragment.setBackFragment(GoogleMapFragment.class);
      transaction.replace(2131558453, temperatureFragment);
      // Back navigation returns to the map screen.
      transaction.addToBackStack(null);
      transaction.commit();
      // Restores the normal button image once the swap is committed.
      this.owner.fragment.temperatureButton.setBackgroundResource(2130837834);
    }
  }

  static class ShowInteractionScreen
    implements Runnable
  {
    final GoogleMapFragment$TabClickListener owner;

    ShowInteractionScreen(GoogleMapFragment$TabClickListener owner)
    {
      this.owner = owner;
    }

    @Override
    public void run()
    {
      // Runs after the delay from the click, once the map view is hidden.
      FragmentTransaction transaction = this.owner.fragment.activity.getSupportFragmentManager().beginTransaction();
      ParentChildrenInteractionFragment interactionFragment = new ParentChildrenInteractionFragment();
      interactionFragment.setBackFragment(GoogleMapFragment.class);
      transaction.replace(2131558453, interactionFragment);
      // Back navigation returns to the map screen.
      transaction.addToBackStack(null);
      transaction.commit();
      // Restores the normal button image once the swap is committed.
      this.owner.fragment.interactionButton.setBackgroundResource(2130837862);
    }
  }
}
