/*
 * Runnable that opens DrawOverOtherAppsActivity from the given MainActivity and swaps the default
 * screen transition for the submenu slide-up animation.
 */
package com.veldetia.smpl;

import android.content.Intent;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.dialog.DrawOverOtherAppsActivity;

final class MainActivityDrawOverAppsOpener
  implements Runnable
{
  final MainActivity mainActivity;

  MainActivityDrawOverAppsOpener(MainActivity mainActivity)
  {
    this.mainActivity = mainActivity;
  }
  
  @Override
  public final void run()
  {
    this.mainActivity.startActivity(new Intent(this.mainActivity, DrawOverOtherAppsActivity.class));
    // Must come right after startActivity, because overridePendingTransition applies to the
    // transition just started.
    this.mainActivity.overridePendingTransition(R.anim.appear_upward_submenu, R.anim.do_nothing_submenu);
  }
}
