/*
 * Process-wide singleton holding the application context plus a label and menu array that start
 * null. It also offers static helpers that mark a network job type done and look up a string by
 * resource name, and an instance method that builds a usage summary of the connectivity packets.
 */
package com.veldetia.smpl.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;

import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.menu.TermsItem;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.support.IsoDateUtils;

import java.util.List;

public class AppState {

	public static final CharSequence EMPTY = "";

	@SuppressLint("StaticFieldLeak")
	private static volatile AppState instance;

	/** The application context */
	public final Context context;

	public CharSequence label;

	public TermsItem[] menus;

	private AppState(Context ctx) {
		// Only the application context is kept, so the static instance does not keep an activity
		// alive.
		this.context = ctx.getApplicationContext();
		this.label = null;
		this.menus = null;
	}

	public static AppState getInstance(Context ctx) {

		// Double-checked locking: the volatile field is read once here and again under the lock,
		// and only the first caller's context is ever used.
		AppState lInst = instance;

		if (lInst == null)
			synchronized (AppState.class) {
				lInst = instance;

				if (lInst == null)
					instance = lInst = new AppState(ctx);
			}

		return lInst;
	}

	public static void requestTechHashUpdate() {
		ClientNetworkJob.markDone("com.veldetia.smpl.net.ClientNetworkJob.TYPE_TEC_HASH_UPDATE_CHECK");
	}

	/**
	 * Returns the string resource with the given name in the given package, or "" if there is none.
	 */
	public static String getStringByName(String name, Resources res, String pkg) {
		final int id = res.getIdentifier(name, "string", pkg);
		// getIdentifier returns 0 when no string of that name exists in the package.
		return id == 0 ? "" : res.getString(id);
	}

	/**
	 * Lists each packet's period and quota in MB, separated by "<br>".
	 */
	public final String getUsageSummary() {

		final List<Packet> packets = PacketManager.getInstance(context).getConnectivityPackets();

		String summary = "";

		final int packCount = packets.size();
		final int lastIdx = (packCount - 1);

		// Example: quotas 5000 and 1500 give "<period>: 5 MB<br><period>: 1 MB"; division
		// truncates, "<br>" goes only between entries, and an empty list returns "".
		for (int i = 0; i <= lastIdx; i++) {
			final Packet packet = packets.get(i);
			summary = summary + IsoDateUtils.formatPeriod(context, packet.getDuration()).toString() + ": "
					+ (packet.getFuq() / 1000L) + " MB" + (i == lastIdx ? "" : "<br>");
		}

		return summary;
	}

}
