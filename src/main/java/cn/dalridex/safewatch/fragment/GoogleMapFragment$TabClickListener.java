/*
 * Routes clicks from the map screen's tabs, menu items and buttons to GoogleMapFragment by view
 * id. The temperature and interaction tabs first show their pressed image and hide the map. A
 * runnable posted 100 ms later replaces the list-item container with the new screen, puts it on
 * the back stack and restores the button image. Finding a device and locating both need a current
 * device; without one, only a toast appears.
 */
package cn.dalridex.safewatch.fragment;

import android.support.v4.app.FragmentTransaction;
import android.view.View;

import cn.dalridex.safewatch.R;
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
    // Ids that match no case fall to default and do nothing; listing default first does not change
    // that.
    switch (view.getId())
    {
    default: 
      return;
    case R.id.tab_sos: 
      this.fragment.temperatureButton.setBackgroundResource(R.drawable.tem_btn_1);
      this.fragment.mapView.setVisibility(View.INVISIBLE);
      // The transaction runs 100 ms later on the fragment's handler, after this click has
      // returned, so the pressed image and hidden map can be drawn first.
      this.fragment.handler.postDelayed(new ShowTemperatureScreen(this), 100L);
      return;
    case R.id.tab_listen: 
      this.fragment.interactionButton.setBackgroundResource(R.drawable.walk_btn_1);
      this.fragment.mapView.setVisibility(View.INVISIBLE);
      this.fragment.handler.postDelayed(new ShowInteractionScreen(this), 100L);
      return;
    // ComposerLayout gives each menu button its image resource as its view id, so these drawable
    // ids match clicks on those buttons; all four open the input dialog with that id.
    case R.drawable.call: 
    case R.drawable.listen: 
    case R.drawable.recycle: 
    case R.drawable.sos: 
      this.fragment.showInputDialog(view.getId());
      return;
    case R.id.tab_track: 
      this.fragment.toggleBluetooth();
      return;
    case R.id.tab_history: 
      if (ManbuConfig.CurDevice == null)
      {
        ToastUtil.show(this.fragment.activity, R.string.please_choice_device);
        return;
      }
      // The find tab is marked selected before the search starts.
      this.fragment.selectTab(this.fragment.findButton);
      this.fragment.findDevice();
      return;
    case R.id.overlay_frame: 
      if (ManbuConfig.CurDevice == null)
      {
        ToastUtil.show(this.fragment.activity, R.string.please_choice_device);
        return;
      }
      this.fragment.toggleLocate();
      return;
    case R.id.record_btn: 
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
      FragmentTransaction transaction = this.owner.fragment.activity.getSupportFragmentManager().beginTransaction();
      TemperatureFragment temperatureFragment = new TemperatureFragment();
      temperatureFragment.setBackFragment(GoogleMapFragment.class);
      transaction.replace(R.id.layout_fragment_listitem, temperatureFragment);
      // addToBackStack(null) lets Back undo the replace and return to the map fragment.
      transaction.addToBackStack(null);
      transaction.commit();
      // The pressed image set in onClick is reset only here, after the commit.
      this.owner.fragment.temperatureButton.setBackgroundResource(R.drawable.tem_btn_0);
    }
  }

  /**
   * The same steps as ShowTemperatureScreen, but with the interaction screen and the walk button
   * images.
   */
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
      FragmentTransaction transaction = this.owner.fragment.activity.getSupportFragmentManager().beginTransaction();
      ParentChildrenInteractionFragment interactionFragment = new ParentChildrenInteractionFragment();
      interactionFragment.setBackFragment(GoogleMapFragment.class);
      transaction.replace(R.id.layout_fragment_listitem, interactionFragment);
      transaction.addToBackStack(null);
      transaction.commit();
      this.owner.fragment.interactionButton.setBackgroundResource(R.drawable.walk_btn_0);
    }
  }
}
