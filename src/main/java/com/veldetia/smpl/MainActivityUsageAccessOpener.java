/*
 * Runnable that opens UsageAccessActivity from the given MainActivity and replaces the default
 * screen transition with the submenu slide-up animation.
 */
package com.veldetia.smpl;

import android.content.Intent;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.dialog.UsageAccessActivity;

final class MainActivityUsageAccessOpener
  implements Runnable
{
  final MainActivity mainActivity;

  MainActivityUsageAccessOpener(MainActivity mainActivity)
  {
    this.mainActivity = mainActivity;
  }
  
  @Override
  public final void run()
  {
    this.mainActivity.startActivity(new Intent(this.mainActivity, UsageAccessActivity.class));
    // Must follow startActivity, because the override applies only to the transition just started.
    this.mainActivity.overridePendingTransition(R.anim.appear_upward_submenu, R.anim.do_nothing_submenu);
  }
}
