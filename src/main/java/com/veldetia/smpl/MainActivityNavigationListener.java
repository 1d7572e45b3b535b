/*
 * Passes NavigationView item clicks to MainActivity: it closes the drawer first, then returns
 * handleMenuItem's result, which tells the view whether to show the item as selected.
 */
package com.veldetia.smpl;

import android.support.design.widget.NavigationView;
import android.view.MenuItem;

final class MainActivityNavigationListener
  implements NavigationView.OnNavigationItemSelectedListener
{
  final MainActivity mainActivity;

  MainActivityNavigationListener(MainActivity mainActivity)
  {
    this.mainActivity = mainActivity;
  }
  
  @Override
  public final boolean onNavigationItemSelected(MenuItem menuItem)
  {
    this.mainActivity.closeDrawer();
    return this.mainActivity.handleMenuItem(menuItem);
  }
}
