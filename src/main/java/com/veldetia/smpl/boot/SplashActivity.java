/*
 * Runs once at launch as a pass-through screen with no layout. It starts the background sync path
 * suited to the OS version and warms two singletons. It reads an optional keyword from a VIEW link
 * on the configured domain and acts on that keyword. Then it opens the intro, self-care, share or
 * main screen according to account state, and finishes itself.
 */
package com.veldetia.smpl.boot;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.MainActivity;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.DataSensorService;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.jobs.QuickBuyCheckJob;
import com.veldetia.smpl.menu.SelfCareActivity;
import com.veldetia.smpl.menu.ShareActivity;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.registration.IntroActivity;
import com.veldetia.smpl.registration.RegistrationManager;

public class SplashActivity extends AppCompatActivity {

	/**
	 * Set only by the "31423" keyword and read later in the same onCreate; it leads to the share
	 * screen only for a registered, unrestricted account.
	 */
	private boolean shareRequested = false;

	/* Dispatches deep links from the intent, then opens the next screen. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// API 26 and above get a scheduled job; older versions start the sensing service directly.
		if (Build.VERSION.SDK_INT >= 26)
			QuickBuyCheckJob.scheduleCheck(this);
		else
			startService(new Intent(this, DataSensorService.class));

		// initialise the singletons with the app context
		RegistrationManager.getInstance(this);
		PacketManager.getInstance(this);

		// retrieve the intent
		Intent origIntent = getIntent();
		// Sentinel that matches no switch case, so an intent without a usable link falls through
		// to the default branch.
		String scheme = "com.veldetia.smpl.util.UIHelper.UNSET";

		if (origIntent != null) {

			String action = origIntent.getAction();
			Uri msgUri = origIntent.getData();

			if (Intent.ACTION_VIEW.equals(action) && msgUri != null) {

				String targetDomain = getApplicationContext().getString(R.string.link_intercept_domain);

				String authority = msgUri.getHost();
				String path = msgUri.getEncodedPath();

				if (authority != null && targetDomain.equals(authority) && path != null && path.contains("/")) {
					// Example: path "/s/x/quota" splits into ["", "s", "x", "quota"], which has
					// length 4 with "s" at index 1, so "quota" is picked; "/quota" gives ["",
					// "quota"] and picks index 1; "/s/x" matches neither branch and keeps the
					// sentinel.
					String[] frags = path.split("/");

					if (frags.length >= 4 && "s".equals(frags[1])) {
						scheme = frags[3];
					} else if (frags.length >= 2 && !"s".equals(frags[1])) {
						scheme = frags[1];
					}
				}
			}
		}

		// origIntent is non-null inside the quota case, because scheme only changes inside the
		// null check above.
		switch (scheme) {

			case "quota":
				// launch a full sync if this intent has a 'browsable' category
				if (origIntent.hasCategory(Intent.CATEGORY_BROWSABLE)) {
					ClientNetworkJob.scheduleWithBackoff(this, ClientNetworkJob.TYPE_FULL_SYNC);
				}
				break;

			case "31423":
				shareRequested = true;
				break;

			case "unregister":
				ClientNetworkJob.schedule(this, ClientNetworkJob.TYPE_UNREG, null);
				break;

			default:
				break;
		}

		// start the next activity
		if (!Account.getInstance(this).isRegistered()) {
			startActivity(new Intent(this, IntroActivity.class));
		} else if (Account.getInstance(this).isRestricted()) {
			// go directly to self-care
			startActivity(new Intent(this, SelfCareActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP));
		} else if (shareRequested) {
			shareRequested = false;
			// go directly to share screen
			startActivity(new Intent(this, ShareActivity.class));
		} else {
			startActivity(new Intent(this, MainActivity.class));
		}

		// Finishing drops the splash from the back stack, so Back from the next screen does not
		// return here.
		finish();
	}
}
