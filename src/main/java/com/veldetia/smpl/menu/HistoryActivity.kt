/*
 * Shows the account's purchase history as a list and, for prepaid accounts only, a balance panel
 * with a manual refresh icon. The list is first built from the cached history packets in onCreate,
 * and a history job is scheduled on every resume. Results come back as AppEvents on the main
 * thread, which replace the list items, update the balance texts or show an error snackbar. A
 * swipe-refresh spinner marks a pending history request and is stopped either by the result event
 * or by a 20-second timeout posted to the Handler. EventBus registration spans onStart to onStop,
 * and dialog registration spans onResumeFragments to onPause.
 */
package com.veldetia.smpl.menu

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.Snackbar
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.format.DateUtils
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import bd.com.robi.comptelfwd.smpl.R

import com.veldetia.smpl.config.ConfigManager
import com.veldetia.smpl.dialog.DialogManager
import com.veldetia.smpl.event.AppEvent
import com.veldetia.smpl.interaction.Account
import com.veldetia.smpl.interaction.InteractionModels
import com.veldetia.smpl.net.ClientNetworkJob
import com.veldetia.smpl.pojo.HistoryPackets
import com.veldetia.smpl.support.DateFormatHelper
import com.veldetia.smpl.support.ErrorCodeRegistry
import com.veldetia.smpl.support.FloatUtil
import com.veldetia.smpl.support.IsoDateUtils
import com.veldetia.smpl.support.PriceFormatter
import com.veldetia.smpl.support.findViewOf

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HistoryActivity : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_history)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    }
    val account: Account = Account.getInstance(this@HistoryActivity)

    // Read once per activity instance; onStart and the balance events branch on it to either fill
    // or blank the balance panel.
    isPrepaid = !account.isFwdPostpaid

    val toolbar: Toolbar = findViewById(R.id.toolbar_activity_history_toolbar)!!

    if (isPrepaid) {
      toolbar.setTitle(R.string.action_history)
    } else {
      toolbar.setTitle(R.string.action_history_postpaid)
    }

    setSupportActionBar(toolbar)

    val recyclerView = findViewById<RecyclerView>(R.id.recycler_view_activity_history_packets)!!
    recyclerView.setHasFixedSize(true)

    val layoutManager: LinearLayoutManager = LinearLayoutManager(this@HistoryActivity)
    recyclerView.setLayoutManager(layoutManager)

    val historyPackets = Account.getInstance(this).historyPackets
    // The no-data message is only ever hidden, never shown again, so it stays visible only while
    // no non-empty packet list has been seen.
    if (hasPackets(historyPackets)) {
      hideNoDataMessage()
    }

    // The adapter is created even for an empty list so that a later HISTORY_SUCCESS can call
    // replaceItems on it.
    mAdapter = HistoryAdapter(this, buildPacketItems(historyPackets))
    recyclerView.setAdapter(mAdapter)

    recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        // Pull-to-refresh is enabled only when item 0 is fully visible or the list is empty
        // (RecyclerView reports NO_POSITION, -1), so a downward drag inside a scrolled list
        // scrolls instead of refreshing.
        mSpinner.setEnabled(layoutManager.findFirstCompletelyVisibleItemPosition() <= 0)
      }
    })

    val balancePanel = findViewById<RelativeLayout>(R.id.relative_layout_activity_history_balance_panel)!!

    if (isPrepaid) {
      balancePanel.setVisibility(View.VISIBLE)
    } else {
      balancePanel.setVisibility(View.GONE)
    }

    // The listener reads mBalanceRotate only when clicked, which is after it has been assigned
    // below.
    mBalanceAction.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        mBalanceAction.startAnimation(mBalanceRotate)
        requestBalance()
        EventBus.getDefault().post(InteractionModels.AnalyticsEvent(InteractionModels.AnalyticsEvent.AnalyticsEventType.BALANCE_REFRESH))
      }
    })

    mBalanceRotate = AnimationUtils.loadAnimation(this, R.anim.rotate_centre)
    // These two intervals set the thresholds onStart uses to decide between requesting the balance
    // automatically and showing the refresh icon.
    balanceIntervalMs = ConfigManager.getInstance(this).getResourceValue(R.integer.balance_update_interval_ms, ConfigManager.ConfigType.integer) as Int
    iconIntervalMs = ConfigManager.getInstance(this).getResourceValue(R.integer.show_icon_to_update_balance_interval_ms, ConfigManager.ConfigType.integer) as Int

    // Guarded by isRefreshing so posting it more than once does not restart the indicator.
    mSpinnerStart = Runnable {
      if (!mSpinner.isRefreshing()) {
        mSpinner.setRefreshing(true)
      }
    }
    mSpinnerStop = Runnable {
      hideSpinner()
    }
    mSpinner.setColorSchemeResources(R.color.primary, R.color.primary_dark, R.color.accent)
    // A pull schedules a history job plus a fallback stop; a result event normally hides the
    // spinner earlier.
    mSpinner.setOnRefreshListener({
      requestHistory()
      // stop the spinner after 20 seconds
      handler.postDelayed(mSpinnerStop, 20 * DateUtils.SECOND_IN_MILLIS)
    })

    // Starts the spinner for the history request scheduled in onResume; the delayed stop ends it
    // within 20 seconds even if no result event arrives.
    mSpinner.post(mSpinnerStart)
    handler.postDelayed(mSpinnerStop, 20 * DateUtils.SECOND_IN_MILLIS)
  }

  override fun onStart() {
    super.onStart()

    // EventBus raises an error when an already registered subscriber registers again, hence the
    // check.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this)
    }

    if (isPrepaid) {

      val account = Account.getInstance(this)
      val balanceUpdateTimestamp: Long = account.balanceUpdateTime
      val current: Long = System.currentTimeMillis()
      val balance: Float = account.getBalance()

      mBalanceTitle.setText(getString(R.string.text_history_balance_msg_title, PriceFormatter.getInstance(this).formatCurrency(balance)))

      // If the last update is more than a minute old, the body shows its formatted time; for
      // example, an update 90 s ago gives 90000 > 60000, so the time is shown, while one 30 s ago
      // gets the recent-update text.
      var balanceBodyText: String?

      if (current - balanceUpdateTimestamp > DateUtils.MINUTE_IN_MILLIS) {
        DateFormatHelper.getInstance(this)
        balanceBodyText = getString(R.string.text_history_balance_msg_body,
            DateFormatHelper.formatDateTime(balanceUpdateTimestamp))
      } else {
        balanceBodyText = getString(R.string.text_history_balance_msg_body_recent_update)
      }

      mBalanceBody.setText(balanceBodyText)

      // With, say, a 10-minute balance interval and a 1-minute icon interval, a 12-minute-old
      // balance is requested automatically with the icon hidden, a 5-minute-old one shows the
      // icon, and a 30-second-old one hides it. If iconIntervalMs is not below balanceIntervalMs,
      // the middle branch is never reached.
      if (current >= balanceUpdateTimestamp + balanceIntervalMs) {

        requestBalance()
        mBalanceAction.setVisibility(View.INVISIBLE)

      } else if (current > balanceUpdateTimestamp + iconIntervalMs) {

        mBalanceAction.setVisibility(View.VISIBLE)

      } else {

        mBalanceAction.setVisibility(View.INVISIBLE)
      }

    } else {

      // The panel itself was already set to GONE in onCreate; only the texts and the icon are
      // cleared here.
      mBalanceTitle.setText("")
      mBalanceBody.setText("")
      mBalanceAction.setVisibility(View.GONE)
    }

    EventBus.getDefault().post(InteractionModels.AnalyticsEvent(InteractionModels.AnalyticsEvent.AnalyticsEventType.ACTIVITY_BALANCE_PURCHASES_IN))

  }

  override fun onResume() {
    super.onResume()
    // Resuming schedules a fresh history request, but the spinner is only started from onCreate or
    // by a pull.
    requestHistory()
  }

  override fun onResumeFragments() {
    super.onResumeFragments()
    DialogManager.getInstance(this)
    // Paired with unregister in onPause; onDestroy unregisters once more.
    DialogManager.register(this)
  }

  override fun onPause() {
    DialogManager.getInstance(this)
    DialogManager.unregister(this)
    super.onPause()
  }

  override fun onStop() {
    // Unregistered before the exit analytics event is posted, so no AppEvent reaches this activity
    // after onStop.
    if (EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().unregister(this)
    }
    EventBus.getDefault().post(InteractionModels.AnalyticsEvent(InteractionModels.AnalyticsEvent.AnalyticsEventType.ACTIVITY_BALANCE_PURCHASES_OUT))
    super.onStop()
  }

  override fun onDestroy() {
    // Removes the pending timeout, the start runnable and the refresh listener so that none of
    // them runs against the destroyed activity.
    handler.removeCallbacks(mSpinnerStop)
    mSpinner.setOnRefreshListener(null)
    mSpinner.removeCallbacks(mSpinnerStart)
    DialogManager.getInstance(this)
    DialogManager.unregister(this)
    super.onDestroy()
  }

  /**
   * Delivered on the main thread because every branch touches views; events only arrive between
   * onStart and onStop.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onEvent(event: AppEvent) {
    when (event.type as AppEvent.AppEventType) {

      AppEvent.AppEventType.HISTORY_SUCCESS -> {
        hideSpinner()
        val historyPackets = Account.getInstance(this).historyPackets
        // A successful but empty result leaves the current list and the no-data message unchanged.
        if (hasPackets(historyPackets)) {
          hideNoDataMessage()
          mAdapter.replaceItems(buildPacketItems(Account.getInstance(this).historyPackets))
        }
      }

      AppEvent.AppEventType.HISTORY_FAILED -> {
        hideSpinner()
        showErrorSnackbar()
      }

      AppEvent.AppEventType.BALANCE_SUCCESS -> {
        // Stops the rotation started by the refresh click; when the icon is not visible, nothing
        // is cleared.
        clearBalanceAnimation()
        if (isPrepaid) {
          val account = Account.getInstance(this)
          val balance = account.getBalance()
          mBalanceTitle.setText(getString(R.string.text_history_balance_msg_title, PriceFormatter.getInstance(this).formatCurrency(balance)))
          mBalanceBody.setText(getString(R.string.text_history_balance_msg_body_recent_update))
          // A fresh balance hides the icon, matching the onStart branch for a recent update.
          mBalanceAction.setVisibility(View.INVISIBLE)

        } else {
          mBalanceTitle.setText("")
          mBalanceBody.setText("")
          mBalanceAction.setVisibility(View.GONE)
        }
      }

      AppEvent.AppEventType.BALANCE_FAILED -> {
        clearBalanceAnimation()
        showErrorSnackbar()
      }

      else -> {
      }
    }
  }

  private fun hideSpinner() {
    if (mSpinner.isRefreshing()) {
      mSpinner.setRefreshing(false)
    }
  }

  private fun clearBalanceAnimation() {
    if (mBalanceAction.getVisibility() == View.VISIBLE) {
      mBalanceAction.clearAnimation()
    }
  }

  private fun showErrorSnackbar() {
    // The snackbar message is taken from the ErrorCodeRegistry config, not from the event, so
    // history and balance failures read it from the same place.
    val withVisibleErrorSnackbarLayout = findViewById<View>(R.id.relative_layout_activity_history)!!
    val errorManager: ErrorCodeRegistry = ErrorCodeRegistry.getInstance()
    val errorInfo = errorManager.getConfig()
    val snackbar: Snackbar = Snackbar.make(withVisibleErrorSnackbarLayout, errorInfo.message, Snackbar.LENGTH_LONG)
    snackbar.show()
  }

  private fun requestHistory() {
    // The result is reported back through the HISTORY_SUCCESS or HISTORY_FAILED AppEvent handled
    // in onEvent.
    ClientNetworkJob.schedule(this, ClientNetworkJob.TYPE_HISTORY, null)
  }

  private fun requestBalance() {
    // The result is reported back through the BALANCE_SUCCESS or BALANCE_FAILED AppEvent.
    ClientNetworkJob.schedule(this, ClientNetworkJob.TYPE_BALANCE, null)
  }

  private fun hasPackets(historyPackets: HistoryPackets): Boolean {
    return !historyPackets.list.isEmpty()
  }

  private fun hideNoDataMessage() {
    val noDataMessage: TextView = findViewById(R.id.text_view_activity_history_no_data_msg)!!
    noDataMessage.setVisibility(View.GONE)
  }

  /**
   * For a packet with units 3 and tag "paid", the name is "3 x " followed by the formatted period,
   * a space and the paid label; units of 1 or less drop the prefix, and unknown tags get the
   * default label.
   */
  private fun buildPacketItems(historyPackets: HistoryPackets): ArrayList<HistoryPacketItem> {
    val items = ArrayList<HistoryPacketItem>()
    for (packet in historyPackets.list) {
      var name = ""
      if (packet.units > 1) {
        name += packet.units.toString() + " " + "x" + " "
      }
      name += IsoDateUtils.formatPeriod(this, packet.duration).toString()
      name += " " + when (packet.tag) {
        "paid" -> getString(R.string.text_history_info_packet_type_paid)
        "share" -> getString(R.string.text_history_info_packet_type_share_benefit)
        "trial" -> getString(R.string.text_history_info_packet_type_trial)
        else -> getString(R.string.text_history_info_packet_type_default)
      }
      val timeStamp: Long = IsoDateUtils.parseDateTime(packet.created)
      // A near-zero test rather than an exact float comparison decides when the free label
      // replaces the formatted cost.
      val price = if (FloatUtil.isNearZero(packet.cost)) getString(R.string.packet_price_free) else PriceFormatter.getInstance(this).formatCurrency(packet.cost)
      items.add(HistoryPacketItem(this, name, timeStamp, price))
    }
    return items
  }

  /**
   * All four lateinit fields are assigned in onCreate; reading any of them earlier throws.
   */
  private lateinit var mAdapter: HistoryAdapter
  private lateinit var mSpinnerStart: Runnable
  private lateinit var mSpinnerStop: Runnable
  private lateinit var mBalanceRotate: Animation
  /**
   * Stay 0 until onCreate reads them from ConfigManager.
   */
  private var balanceIntervalMs: Int = 0
  private var iconIntervalMs: Int = 0

  /**
   * Each view field below is delegated to a holder created by findViewOf with the matching layout
   * id.
   */
  private val spinnerHolder = findViewOf<SwipeRefreshLayout>(R.id.swipe_refresh_layout_activity_history)
  private val mSpinner: SwipeRefreshLayout by spinnerHolder

  private val balanceTitleHolder = findViewOf<TextView>(R.id.text_view_activity_history_balance_title)
  private val mBalanceTitle: TextView by balanceTitleHolder

  private val balanceBodyHolder = findViewOf<TextView>(R.id.text_view_activity_history_body)
  private val mBalanceBody: TextView by balanceBodyHolder

  private val balanceActionHolder = findViewOf<ImageView>(R.id.image_view_activity_history_action)
  private val mBalanceAction: ImageView by balanceActionHolder

  /**
   * Created with the no-argument constructor while the activity is constructed, so it posts to the
   * looper of that thread.
   */
  private val handler: Handler = Handler()
  /**
   * The default is overwritten in onCreate from the account's postpaid flag.
   */
  private var isPrepaid: Boolean = true
}
