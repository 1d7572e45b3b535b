/*
 * Wraps an AdapterView's item click listener. The app's own listener runs first, and then, when
 * event tracking is enabled, a "clicked" event for the item is appended to the newest screen
 * session.
 */
package com.uxcam.events;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;

import com.uxcam.core.SdkConfig;
import com.uxcam.session.SessionManager;
import com.uxcam.util.CommonUtils;

@SuppressWarnings("WeakerAccess")
public final class ItemClickTracker implements android.widget.AdapterView.OnItemClickListener {
    android.widget.AdapterView.OnItemClickListener wrapped;

    /**
     * Used when the adapter view had no listener; wrapped stays null and only the event is
     * recorded.
     */
    public ItemClickTracker() {
    }

    /**
     * ItemClickTracker keeps track of adapter view item selection
     */
    public ItemClickTracker(android.widget.AdapterView.OnItemClickListener _wrapped) {
        this.wrapped = _wrapped;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (wrapped != null) {
            wrapped.onItemClick(parent, view, position, id);
        }

        // Assumes at least one screen session exists; the event goes to the last one in the list.
        if (SdkConfig.eventTrackingEnabled) {

            int localSize = SessionManager.getInstance().getScreenSessions().size();
            SessionManager.getInstance().getScreenSessions().get(localSize - 1).getEvents().add(new UserEvent(4, view.getX(), view.getY(), view.getWidth(), view.getHeight(), String.valueOf(view.getId()), CommonUtils.indexLabel(position) + " ListItem", "clicked", null, CommonUtils.currentTime()));
        }

    }


}
