/*
 * Shows a registration failure screen whose texts and single button come from intent extras. The
 * button opens a URL or dials, depending on the action extra. onCreate must run first: it sets the
 * layout the lazy views need and fills mAction, which handleAction reads. The screen finishes
 * itself when the event bus reports the registration flow interrupted or completed.
 */
package com.veldetia.smpl.registration

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.TextView
import bd.com.robi.comptelfwd.smpl.R
import com.veldetia.smpl.event.AppEvent
import com.veldetia.smpl.pojo.RFReport
import com.veldetia.smpl.support.NavigationHelper
import com.veldetia.smpl.support.findViewOf
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RegistrationFailOrderSimActivity : AppCompatActivity() {

    /**
     * These views are looked up lazily on first access, so none of them may be touched before
     * setContentView runs in onCreate.
     */
    private val mTitle : TextView by findViewOf(R.id.text_view_activity_registration_order_sim_bottom_title)
    private val mWelcomeDuration : TextView by findViewOf(R.id.text_view_activity_registration_order_sim_bottom_text_welcome_duration)
    private val mWelcomePrice : TextView by findViewOf(R.id.text_view_activity_registration_order_sim_bottom_text_welcome_price)
    private val mButton: Button by findViewOf(R.id.button_activity_registration_order_sim_button)

    private lateinit var mAction : String
    private var openUrl = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_registration_fail_order_sim)

        mAction = intent.getStringExtra("com.veldetia.smpl.util.Constants.EXTRA_ERROR_ACTION") ?: ""
        openUrl = mAction.startsWith("http://") || mAction.startsWith("https://")

        mButton.text = if (openUrl) getString(R.string.registration_fail_order_sim_button_text_open_url)
        else getString(R.string.registration_fail_order_sim_button_text_call)
        mTitle.text = intent.getStringExtra("com.veldetia.smpl.util.Constants.EXTRA_ERROR_PREFACE")
        mWelcomeDuration.text = intent.getStringExtra("com.veldetia.smpl.util.Constants.EXTRA_ERROR_MESSAGE")
        mWelcomePrice.text = intent.getStringExtra("com.veldetia.smpl.util.Constants.EXTRA_ERROR_FOOTNOTE")

        mButton.setOnClickListener {
            handleAction(this)
        }

        // Registration happens before the report is posted, and the check avoids registering the
        // same instance twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        EventBus.getDefault().post(RFReport(RFReport.Type.PROMOTE_GET_SIM_SCREEN))
    }

    override fun onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroy()
    }

    override fun onBackPressed() {
        // The registration is cancelled through RegistrationManager before the default back
        // handling closes the screen.
        RegistrationManager.getInstance(this).cancel()
        super.onBackPressed()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AppEvent) {
        // Only the two flow-ending types close the screen; every other type is ignored.
        when (event.type as AppEvent.AppEventType) {
            AppEvent.AppEventType.REGISTRATION_FLOW_INTERRUPTED -> finish()

            AppEvent.AppEventType.REGISTRATION_FLOW_COMPLETED -> finish()

            else -> {

            }
        }
    }

    companion object {
        /**
         * This reads the activity's private state, so it must only run after onCreate has set
         * mAction; the action report is posted after either navigation call.
         */
        fun handleAction(activity: RegistrationFailOrderSimActivity) {
            if (activity.openUrl) {
                NavigationHelper.openBrowser(activity, activity.mAction)
            } else {
                NavigationHelper.dialNumber(activity, activity.mAction)
            }
            EventBus.getDefault().post(RFReport(RFReport.Type.PROMOTE_GET_SIM_SCREEN_ACTION))
        }
    }

}
