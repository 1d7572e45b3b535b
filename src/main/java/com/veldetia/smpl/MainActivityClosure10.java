package com.veldetia.smpl;

import android.support.design.widget.NavigationView;
import android.view.MenuItem;

final class MainActivityClosure10
  implements NavigationView.OnNavigationItemSelectedListener
{
  final MainActivity mainActivity;

  MainActivityClosure10(MainActivity mainActivity)
  {
    this.mainActivity = mainActivity;
  }
  
  @Override
  public final boolean onNavigationItemSelected(MenuItem menuItem)
  {
    this.mainActivity.closeDrawer();
    return MainActivity.access$5200(this.mainActivity, menuItem);
  }
}
