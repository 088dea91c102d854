package cn.dalridex.safewatch.fragment;

import android.support.v4.app.FragmentTransaction;

class GoogleMapFragment$2$2
  implements Runnable
{
  final GoogleMapFragment$TabClickListener owner;

  GoogleMapFragment$2$2(GoogleMapFragment$TabClickListener param2)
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
