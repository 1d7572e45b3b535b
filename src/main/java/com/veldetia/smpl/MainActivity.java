/*
 * Runs the app's main screen: a navigation drawer, a collapsible app bar that holds a status
 * panel, and a list of packets and pokes whose clicks lead to purchase or to a poke's own action.
 * onCreate wires the views and listeners and restores saved state. onResume and onResumeFragments
 * decide whether to redirect to another screen or to refresh, and may show the special-permission
 * prompts. EventBus events from elsewhere in the app trigger UI refreshes while the activity is
 * started. Purchases and top-ups go through startActivityForResult; onActivityResult then updates
 * purchasePacketId and balance, resizes or animates the app bar and shows snackbars, and onDestroy
 * writes the id and the prompt counters back to preferences.
 */
package com.veldetia.smpl;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.config.ConfigManager;
import com.veldetia.smpl.dialog.DialogManager;
import com.veldetia.smpl.dialog.DrawOverOtherAppsActivity;
import com.veldetia.smpl.dialog.PermissionManager;
import com.veldetia.smpl.dialog.UsageAccessActivity;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.event.DataStatusEvent;
import com.veldetia.smpl.event.SystemEvent;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.FeatureFlags;
import com.veldetia.smpl.interaction.InteractionModels;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.interaction.PokeTracker;
import com.veldetia.smpl.items.CatalogAdapter;
import com.veldetia.smpl.joblog.FileJobLogger;
import com.veldetia.smpl.layout.AdjustingAppBarLayout;
import com.veldetia.smpl.layout.FixAppBarLayoutBehavior;
import com.veldetia.smpl.layout.StartSnappedLinearLayoutManager;
import com.veldetia.smpl.layout.StatusPanel;
import com.veldetia.smpl.menu.ContactsActivity;
import com.veldetia.smpl.menu.HistoryActivity;
import com.veldetia.smpl.menu.SelfCareActivity;
import com.veldetia.smpl.menu.SettingsActivity;
import com.veldetia.smpl.menu.ShareActivity;
import com.veldetia.smpl.menu.TermsConditionsActivity;
import com.veldetia.smpl.menu.TopUpActivity;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.notification.PokeNotifier;
import com.veldetia.smpl.page.ActivePacketsActivity;
import com.veldetia.smpl.page.PurchasePacketActivity;
import com.veldetia.smpl.page.UpgradeInfoActivity;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.pojo.Poke;
import com.veldetia.smpl.pojo.PokeEvent;
import com.veldetia.smpl.pojo.RFReport;
import com.veldetia.smpl.prefs.PreferenceStore;
import com.veldetia.smpl.registration.PermissionsActivity;
import com.veldetia.smpl.support.DisplayUtil;
import com.veldetia.smpl.support.IsoDateUtils;
import com.veldetia.smpl.support.LogFiles;
import com.veldetia.smpl.support.NavigationHelper;
import com.veldetia.smpl.support.PhoneNumberHelper;
import com.veldetia.smpl.support.PriceFormatter;
import com.uxcam.UXCam;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity {
  /**
   * Prefix for every intent extra and preference key declared below, so these keys cannot collide
   * with keys built on another prefix.
   */
  private static final String PACKAGE_NAME = "com.veldetia.smpl.MainActivity";

  /**
   * Extra key carrying the packet id that PurchasePacketActivity should buy; set both by list
   * clicks and by startPacketPurchase.
   */
  public static final String PACKET_PURCHASE_METADATA = PACKAGE_NAME + ".PACKET_PURCHASE_METADATA";
  /**
   * Extra key for the source of a purchase (app or notification); only startPacketPurchase adds
   * it, so a direct packet click in the list sends no source.
   */
  public static final String POKE_PURCHASE_METADATA_ASSET = PACKAGE_NAME
      + ".POKE_PURCHASE_METADATA_ASSET";
  public static final String PACKET_ACTION_TYPE = PACKAGE_NAME + ".PACKET_ACTION_TYPE";
  private static final String PREF_KEY_PACKET_PURCHASE_ID = PACKAGE_NAME
      + ".PREF_KEY_PACKET_PURCHASE_ID";
  private static final String PREF_KEY_USAGE_ACCESS = PACKAGE_NAME + ".PREF_KEY_USAGE_ACCESS";
  private static final String PREF_KEY_DRAW_OVER_OTHER_APPS = PACKAGE_NAME
      + ".PREF_KEY_DRAW_OVER_OTHER_APPS";

  /**
   * Request codes that onActivityResult switches on; each startActivityForResult in this class
   * uses one of these two.
   */
  private static final int REQ_ACTIVITY_TOP_UP = 1001;
  private static final int REQ_ACTIVITY_PURCHASE_PACKET = 1002;

  /**
   * Main-thread handler for delayed top-up snackbars; onDestroy removes every pending callback on
   * it so none runs after the activity is gone.
   */
  private Handler handler;

  /**
   * Activity-private preferences that hold the two special-permission prompt counters across
   * activity instances.
   */
  private SharedPreferences prefs;
  private DrawerLayout drawerLayout;
  private ActionBarDrawerToggle drawerToggle;
  private TextView phoneNumberView;
  private CoordinatorLayout coordinatorLayout;
  private StatusPanel statusPanel;
  private AdjustingAppBarLayout appBarLayout;
  private RecyclerView itemsRecycler;
  private LinearLayoutManager layoutManager;
  private CatalogAdapter adapter;
  private FabHolder fabHolder;

  private Snackbar topUpSnackbar;

  /**
   * Set to true by each onResume and cleared when onResume redirects elsewhere; onResumeFragments
   * reads it to skip prompts and dialog registration on a redirect.
   */
  private boolean shouldRefresh = true;

  /**
   * True once the app bar has scrolled to within 50 px of its full scroll range; refreshUi uses it
   * to choose between resizing in place and animating.
   */
  private boolean isAppBarCollapsed;

  /**
   * Id of the packet last sent to purchase, or the id returned by a successful purchase; saved in
   * onDestroy and read in onCreate, and showPurchaseSnackbar looks its duration up.
   */
  private String purchasePacketId;
  /**
   * Balance value that createTopUpSnackbar subtracts from the account's current balance; seeded
   * from the account in onCreate and replaced from the top-up screen's result.
   */
  private float balance;
  private long topUpAnimationDuration;

  /**
   * Minimum age of the last sync before onResume schedules a full sync; read from ConfigManager.
   */
  private long syncIntervalMs;
  private int lastAppBarOffset;

  /**
   * Each prompt flag limits its prompt to one check per activity instance, and each count is how
   * many instances have reached that check; see onResumeFragments for how the two combine with
   * maxPromptCount.
   */
  private boolean usageAccessPromptShown;
  private int usageAccessCount;
  private boolean drawOverPromptShown;
  private int drawOverCount;
  private int maxPromptCount;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme must be set before super.onCreate and setContentView so the inflated views pick it
    // up.
    setTheme(R.style.AppTheme);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    // The file name combines the package name with the activity name, so these counters stay apart
    // from PreferenceStore's data.
    prefs = getSharedPreferences(getPackageName() + ".MainActivity", Context.MODE_PRIVATE);
    handler = new Handler();

    // Navigation drawer
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_activity_main_toolbar);

    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_activity_main_navigation_drawer);
    drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

    NavigationView navigationView = (NavigationView) findViewById(
        R.id.navigation_view_activity_main_menu);
    navigationView.setNavigationItemSelectedListener(new MainActivityNavigationListener(this));

    // Drawer items are toggled one by one; each findItem may return null if the menu resource
    // lacks that id, hence the null checks.
    Menu menuNav = navigationView.getMenu();
    MenuItem item = menuNav.findItem(R.id.action_self_care);

    if (item != null) {
      item.setVisible(false);
    }
    item = menuNav.findItem(R.id.action_history);
    if (item != null) {
      // The history entry keeps its visibility but changes its title for postpaid accounts.
      item
          .setTitle(Account.getInstance(this).isFwdPostpaid() ? R.string.action_history_postpaid :
                        R.string.action_history);
    }
    item = menuNav.findItem(R.id.action_active_packets);
    if (item != null) {
      item.setVisible(false);
    }
    item = menuNav.findItem(R.id.action_top_up);
    if (item != null) {
      item.setVisible(false);
    }
    item = menuNav.findItem(R.id.action_settings);
    if (item != null) {
      item.setVisible(true);
    }
    item = menuNav.findItem(R.id.action_share);
    if (item != null) {
      item.setVisible(false);
    }
    item = menuNav.findItem(R.id.action_cross_link);
    if (item != null) {
      item.setVisible(false);
      item.setActionView(R.layout.nav_drawer_action_crosslink);
    }
    item = menuNav.findItem(R.id.action_dev_menu);
    if (item != null) {
      item.setVisible(false);
    }
    item = menuNav.findItem(R.id.action_upload);
    if (item != null) {
      item.setVisible(false);
    }
    item = menuNav.findItem(R.id.action_reset_clear_purchase);
    if (item != null) {
      item.setVisible(false);
    }
    item = menuNav.findItem(R.id.action_reset_trial);
    if (item != null) {
      item.setVisible(false);
    }
    item = menuNav.findItem(R.id.action_reset_reregister_account);
    if (item != null) {
      item.setVisible(false);
    }
    item = menuNav.findItem(R.id.action_force_sync);
    if (item != null) {
      item.setVisible(false);
    }
    item = menuNav.findItem(R.id.action_read_logs);
    if (item != null) {
      item.setVisible(false);
    }
    item = menuNav.findItem(R.id.action_delete_logs);
    if (item != null) {
      item.setVisible(false);
    }

    View headerLayout = navigationView.getHeaderView(0);
    phoneNumberView = (TextView) headerLayout.findViewById(R.id.text_view_nav_drawer_header_phone_number);
    // UXCam masks the phone number view so session recordings do not show it.
    UXCam.occludeSensitiveView(phoneNumberView);
    // Main layout
    coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout_activity_main_outer);
    statusPanel = (StatusPanel) findViewById(R.id.relative_layout_activity_main_status_panel);

    appBarLayout = (AdjustingAppBarLayout) findViewById(R.id.app_bar_layout_activity_main_scroller);
    ImageView backgroundView = (ImageView) findViewById(R.id.image_view_activity_main_background_picture);
    // The app bar receives references to the background image, toolbar and status panel because
    // its resizing and animation code works on those views directly.
    appBarLayout.background = backgroundView;
    appBarLayout.toolbar = toolbar;
    appBarLayout.statusPanel = statusPanel;
    ViewTreeObserver viewTreeObserver = appBarLayout.getViewTreeObserver();
    // A ViewTreeObserver can be dead, and adding a listener to it would throw, so the add happens
    // only while it is alive.
    if (viewTreeObserver.isAlive()) {
      viewTreeObserver.addOnGlobalLayoutListener(appBarLayout.layoutListener);
    }

    ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).setBehavior(new FixAppBarLayoutBehavior());
    // Tapping the app bar expands it and smooth-scrolls the list back to position 0.
    appBarLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        scrollToTop(true);
      }
    });
    appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
      @Override
      public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // The listener fires repeatedly at the same offset, so work happens only when the offset
        // changes. Example: with a scroll range of 600, an offset of -560 gives 560 >= 550, which
        // counts as collapsed and collapses the panel; -500 expands it.
        if (lastAppBarOffset != verticalOffset) {
          lastAppBarOffset = verticalOffset;
          isAppBarCollapsed = Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange() - 50;
          if (isAppBarCollapsed) {
            statusPanel.collapse();
          } else {
            statusPanel.expand();
          }
        }
      }
    });
    // When the app bar reports an adjustment through onAdjust, the purchase confirmation snackbar
    // is shown.
    AdjustingAppBarLayout.AdjustListener adjustListener = new AdjustingAppBarLayout.AdjustListener() {
      @Override
      public void onAdjust() {
        showPurchaseSnackbar();
      }
    };
    // The listener object is new in each onCreate, so the contains check only stops the same
    // instance from being added twice.
    if (!appBarLayout.listeners.contains(adjustListener)) {
      appBarLayout.listeners.add(adjustListener);
    }

    itemsRecycler = (RecyclerView) findViewById(R.id.recycler_view_activity_main_items);
    itemsRecycler.setHasFixedSize(true);
    layoutManager = new StartSnappedLinearLayoutManager(this);
    itemsRecycler.setLayoutManager(layoutManager);
    adapter = new CatalogAdapter(this);
    // Packets and pokes take different paths. A packet goes to PurchasePacketActivity only if
    // PacketManager.canBuy allows it, and otherwise a not-enough-balance snackbar shows. A poke is
    // logged as clicked and then either runs its own action (and is marked consumed) or falls back
    // to buying its preferred packet. Items keyed with the UNSET sentinel do nothing.
    adapter.clickListener = new CatalogAdapter.OnItemClickListener() {
      @Override
      public void onItemClick(int index) {
        if (adapter.isPacket(index)) {
          String itemKey = adapter.getItemKey(index);
          String actionType = adapter.getActionLabel(index);
          if (!"com.veldetia.smpl.data.Item.UNSET".equals(itemKey)) {
            if (!PacketManager.getInstance(MainActivity.this).canBuy(itemKey, actionType)) {
              showNotEnoughBalanceSnackbar();
            } else {
              // Remembered before launching so the purchase snackbar and onDestroy see the packet
              // even if the result carries no id.
              purchasePacketId = itemKey;
              startActivityForResult(new Intent(MainActivity.this, PurchasePacketActivity.class)
                      .putExtra(PACKET_PURCHASE_METADATA, itemKey)
                      .putExtra(PACKET_ACTION_TYPE, actionType),
                  REQ_ACTIVITY_PURCHASE_PACKET);
            }
          }
        } else if (adapter.isPoke(index)) {
          String itemKey = adapter.getItemKey(index);
          String actionType = adapter.getActionLabel(index);

          if (!"com.veldetia.smpl.data.Item.UNSET".equals(itemKey)) {
            PokeEvent.logPokeEvent(MainActivity.this, itemKey, PokeEvent.CLICKED, PokeEvent.APP);
            Poke poke = PacketManager.getInstance(MainActivity.this).findPokeById(itemKey);
            // An empty poke means the id matched nothing, so no action and no purchase happen.
            if (!poke.isEmpty()) {
              // execAction returns true when the poke handled itself; only then is it marked
              // consumed so it is not counted again.
              if (poke.execAction(MainActivity.this)) {
                PokeTracker.getInstance(MainActivity.this).markConsumed(itemKey);
              } else {
                startPacketPurchase(poke.getPreferredPacketId(), PokeEvent.APP, actionType);
              }
            }
          }
        }
      }
    };
    itemsRecycler.setAdapter(adapter);
    // Runs on every scroll step and uses only completely visible items. The layout manager returns
    // -1 when none is fully visible, and the validity checks then skip the loops.
    itemsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        int lastIndex = layoutManager.findLastCompletelyVisibleItemPosition();
        // The FAB is hidden while a packet is fully visible
        if (fabHolder.needsToHide(firstIndex, lastIndex)) {
          if (fabHolder.isVisible()) {
            fabHolder.hide();
          }
        } else if (!fabHolder.isVisible()) {
          fabHolder.show();
        }

        // Each fully visible poke is logged as shown on every scroll callback, so one poke can
        // produce many SHOWN events while it stays on screen.
        if (hasVisiblePokes(firstIndex, lastIndex)) {
          List<String> shownIds = new ArrayList<>();
          if (adapter.isValidPosition(firstIndex) && adapter.isValidPosition(lastIndex)) {
            for (int i = firstIndex; i <= lastIndex; i++) {
              if (adapter.isPoke(i)) {
                shownIds.add(adapter.getItemKey(i));
              }
            }
          }
          for (String pokeId : shownIds) {
            PokeEvent.logPokeEvent(MainActivity.this, pokeId, PokeEvent.SHOWN, PokeEvent.APP);
          }
        }
      }
    });

    // Created here, after the scroll listener above; that listener only runs once the list
    // scrolls, by which time the holder exists.
    fabHolder = new FabHolder();

    isAppBarCollapsed = false;

    PreferenceStore storage = PreferenceStore.getInstance(this);

    // Restores the purchase id saved in onDestroy, so a purchase snackbar after a recreation can
    // still name the packet.
    purchasePacketId =
        (String) storage.get(PreferenceStore.PreferenceType.STRING, PREF_KEY_PACKET_PURCHASE_ID);
    Account account = Account.getInstance(this);
    // The account's balance becomes the baseline, so a snackbar built now shows a difference of
    // zero until the top-up result replaces the baseline.
    balance = account.balance;
    topUpAnimationDuration = getResources().getInteger(R.integer.anim_top_up_ms);
    topUpSnackbar = createTopUpSnackbar();

    // ConfigManager returns Object, so the value is cast to Integer and widened to long for the
    // time arithmetic in onResume.
    syncIntervalMs = ((Integer) ConfigManager.getInstance(this)
        .getResourceValue(R.integer.interval_fetch_sync_ms,
            ConfigManager.ConfigType.integer)).intValue();

    lastAppBarOffset = 0;

    usageAccessPromptShown = false;
    // Starts from the saved counts, so the prompt limit spans activity instances rather than
    // resetting on each one.
    usageAccessCount = prefs.getInt(PREF_KEY_USAGE_ACCESS, 0);

    drawOverPromptShown = false;
    drawOverCount = prefs.getInt(PREF_KEY_DRAW_OVER_OTHER_APPS, 0);

    maxPromptCount = (Integer) ConfigManager.getInstance(this)
        .getResourceValue(R.integer.special_permissions_min_cnt, ConfigManager.ConfigType.integer);

    // Handles a notification tap or TOP_UP action that started the activity; onNewIntent does the
    // same for later intents.
    handleIntent(getIntent());
    // Reports that the main screen was opened once per onCreate, not on each resume.
    EventBus.getDefault().post(new RFReport(RFReport.Type.MAIN_APP_SCREEN));
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Syncs the drawer indicator with the current drawer state
    this.drawerToggle.syncState();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // EventBus throws if the same subscriber registers twice, so registration is guarded; onStop
    // undoes it.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }
    drawerLayout.addDrawerListener(drawerToggle);
  }

  @Override
  protected void onResume() {
    super.onResume();
    shouldRefresh = true;
    // Gates are checked in priority order and the first match wins: unregistered goes to the
    // intro, restricted to self care with a cleared stack, missing permissions to the permission
    // screen, and a pending upgrade flag to the upgrade info screen. Any redirect skips the
    // refresh below.
    boolean needRedirect = false;
    if (!Account.getInstance(this).isRegistered()) {
      NavigationHelper.openIntroActivity(this);
      needRedirect = true;
    } else if (Account.getInstance(this).isRestricted()) {
      startActivity(new Intent(this, SelfCareActivity.class)
          .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
      needRedirect = true;
    } else if (!PermissionManager.getInstance(this).hasAllPermissions()) {
      startActivity(new Intent(this, PermissionsActivity.class));
      needRedirect = true;
    } else if ((Boolean) PreferenceStore.getInstance(this)
        .get(PreferenceStore.PreferenceType.BOOLEAN,
            "com.veldetia.smpl.interaction.UpgradeManager.PREF_KEY_SHOW_UI_2_UPGRADE")) {
      startActivity(new Intent(this, UpgradeInfoActivity.class));
      needRedirect = true;
    }

    if (needRedirect) {
      shouldRefresh = false;
    }

    if (shouldRefresh) {
      Account account = Account.getInstance(this);
      long lastUpdate = account.syncUpdateTime;
      long currentTime = System.currentTimeMillis();
      // A zero time means no sync has been recorded, so none is forced. Example: with an interval
      // of 900000 ms and a last sync at T, resuming at T + 900000 or later schedules a full sync,
      // while T + 899999 does not.
      if (lastUpdate != 0 && currentTime >= lastUpdate + syncIntervalMs) {
        ClientNetworkJob.scheduleWithBackoff(this, ClientNetworkJob.TYPE_FULL_SYNC);
      }
      refreshUi();

      EventBus.getDefault().post(new InteractionModels.AnalyticsEvent(
          InteractionModels.AnalyticsEvent.AnalyticsEventType.ACTIVITY_MAIN_IN));
    }
  }

  /**
   * Runs after onResume, so it sees the shouldRefresh value set there. At most one of the two
   * special-permission prompts is opened per pass, and DialogManager is enabled only when neither
   * prompt opened.
   */
  @Override
  protected void onResumeFragments() {
    super.onResumeFragments();
    boolean promptVisible = false;
    if (shouldRefresh) {
      // The shown flag allows one count per activity instance. A prompt opens only once the count
      // passes maxPromptCount. Example with a limit of 2 and a saved 0: instances one and two
      // raise it to 1 and 2 with no prompt, and instance three reaches 3 and opens the prompt
      // after 400 ms.
      if (!usageAccessPromptShown && isUsageOrOverlayPending() &&
          UsageAccessActivity.shouldShow(this)) {
        usageAccessPromptShown = true;
        usageAccessCount++;
        if (usageAccessCount > maxPromptCount) {
          new Handler().postDelayed(new MainActivityUsageAccessOpener(this), 400L);
          promptVisible = true;
        }
      }
      if (!promptVisible) {
        // Checked only if the usage-access prompt did not open in this pass; it follows the same
        // counting rule with its own counter.
        if (!drawOverPromptShown && isUsageOrOverlayPending() &&
            DrawOverOtherAppsActivity.shouldShow(this)) {
          drawOverPromptShown = true;
          drawOverCount++;
          if (drawOverCount > maxPromptCount) {
            new Handler().postDelayed(new MainActivityDrawOverAppsOpener(this), 400L);
            promptVisible = true;
          }
        }
      }

      // DialogManager is registered here and unregistered in onPause, so its dialogs only appear
      // while this screen is resumed and no prompt is being opened.
      if (!promptVisible && Account.getInstance(this).isRegistered()) {
        DialogManager.getInstance(this);
        DialogManager.register(this);
        DialogManager.getInstance(this).enable();
      }
    }
  }

  @Override
  protected void onPause() {
    DialogManager.getInstance(this);
    DialogManager.unregister(this);
    super.onPause();
  }

  @Override
  protected void onStop() {
    // Undoes onStart in reverse order. ACTIVITY_MAIN_OUT is posted after unregistering, so this
    // activity does not receive its own event.
    drawerLayout.removeDrawerListener(drawerToggle);
    if (EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().unregister(this);
    }
    EventBus.getDefault().post(new InteractionModels.AnalyticsEvent(
        InteractionModels.AnalyticsEvent.AnalyticsEventType.ACTIVITY_MAIN_OUT));
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    // Drops any delayed top-up snackbar so it cannot run against a destroyed layout.
    handler.removeCallbacksAndMessages(null);
    DialogManager.getInstance(this);
    DialogManager.unregister(this);
    statusPanel.usageView.refresh();
    statusPanel.durationView.refresh();
    StatusPanel.releaseAll();
    PreferenceStore storage = PreferenceStore.getInstance(this);
    // Persists the last purchase id so the next onCreate can read it back.
    storage
        .put(PreferenceStore.PreferenceType.STRING, PREF_KEY_PACKET_PURCHASE_ID, purchasePacketId);
    // Counts are saved only while they are at or below the limit. Once a count passes the limit
    // the stored value stays at the limit, so each later instance counts past it again and opens
    // its prompt.
    if (usageAccessCount <= maxPromptCount) {
      prefs.edit().putInt(PREF_KEY_USAGE_ACCESS, usageAccessCount).apply();
    }
    if (drawOverCount <= maxPromptCount) {
      prefs.edit().putInt(PREF_KEY_DRAW_OVER_OTHER_APPS, drawOverCount).apply();
    }
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // Back closes an open drawer first; it leaves the activity only when the drawer is closed.
    boolean drawerVisible = drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
    if (drawerVisible) {
      closeDrawer();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    handleIntent(intent);
  }

  /**
   * Delivered on the main thread so the handlers can touch views. Model, sync and data changes
   * rebuild the whole UI, a balance change updates only the balance and credit views, and a
   * purchase shows its snackbar before refreshing.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessage(AppEvent event) {
    switch ((AppEvent.AppEventType) event.type) {
      case PACKET_MANAGER_MODEL_UPDATE: {
        refreshUi();
      }
      break;

      case BALANCE_SUCCESS: {
        refreshStatusPanel();
      }
      break;

      case SYNC_SUCCESS: {
        refreshUi();
      }
      break;

      case BUY_SUCCESS: {
        showPurchaseSnackbar();
        refreshUi();
      }
      break;

      case TOP_UP_SUCCESS: {
        // Shown without delay, unlike the result path in onActivityResult, which waits for the
        // top-up animation.
        scheduleTopUpSnackbar(0);
      }
      break;

      default: {
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(DataStatusEvent event) {
    // Each listed data or bundle change redraws the status panel and list, and any other type is
    // ignored.
    switch ((DataStatusEvent.DataStatusEventType) event.type) {
      case DATA_EXPIRED:
      case BUNDLE_ACTIVE:
      case BUNDLE_EXPIRED:
      case DATA_FALLBACK:
      case VOICE_EXPIRED:
      case SMS_EXPIRED: {
        refreshUi();
      }
      break;

      default: {
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(SystemEvent event) {
    switch ((SystemEvent.SystemEventType) event.type) {
      case RESET_SOFT_SUCCESS: {
        // Drops the local purchase state left over from before the reset
        PacketManager manager = PacketManager.getInstance(this);
        // If there are no active connectivity packets and no fallback packets, there is nothing to
        // undo and the handler stops here.
        if (manager.getActivePacketsOf(PacketManager.PacketType.CONNECTIVITY).isEmpty() &&
                manager.packetState.fallbackPackets.isEmpty()) {
          break;
        }
        manager.getActivePacketsOf(PacketManager.PacketType.CONNECTIVITY).clear();
        manager.packetState.fallbackPackets.clear();
        // Posting DATA_EXPIRED also reaches this activity's own DataStatusEvent subscriber, which
        // runs refreshUi.
        EventBus.getDefault().post(new DataStatusEvent(DataStatusEvent.DataStatusEventType.DATA_EXPIRED));
        manager.putLongIfChanged("com.veldetia.smpl.interaction.PacketManager.PREF_KEY_PURCHASE_SESSION_DATA", 0L);
        PokeNotifier.getInstance(manager.appContext).clearNotification(11223344);
        manager.saveState();
        SharedPreferences.Editor editor = manager.preferences.edit();
        editor.remove("mostBought");
        editor.apply();
        manager.mostBought.clear();
        // The PendingIntents are rebuilt with the same request code and intents, so AlarmManager
        // matches them to the scheduled expiry alarms and cancels those.
        manager.alarmManager.cancel(
            PendingIntent.getBroadcast(manager.appContext, 0, manager.expiringIntent, 0));
        manager.alarmManager.cancel(
            PendingIntent.getBroadcast(manager.appContext, 0, manager.expiredIntent, 0));
      }
      break;

      default: {
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQ_ACTIVITY_TOP_UP: {
        if (resultCode == RESULT_OK) {
          // On success the baseline comes from the result extra, or 0 when no data came back. On
          // cancel the current baseline is kept unless the extra gives a new one. Example: an
          // extra of 10.0 with an account balance of 60.0 later yields a snackbar amount of 50.0.
          balance = data != null
                  ? data.getFloatExtra("com.veldetia.smpl.menu.TopUpActivity.RESULT_EXTRA_DATA", 0.0f)
                  : 0.0f;
          // Delayed by the top-up animation length so the snackbar appears after the screen has
          // returned.
          scheduleTopUpSnackbar(topUpAnimationDuration);
        } else if (resultCode == RESULT_CANCELED) {
          balance = data != null
                  ? data.getFloatExtra("com.veldetia.smpl.menu.TopUpActivity.RESULT_EXTRA_DATA", balance)
                  : balance;
        }
        scrollToTop(true);
      }
      break;

      case REQ_ACTIVITY_PURCHASE_PACKET: {
        // The result string is the purchased packet id on success and the message to show on
        // cancel; it is empty when no data came back.
        String resultMessage = (data != null
                ? data.getStringExtra("com.veldetia.smpl.page.PurchasePacketActivity.RESULT_EXTRA_DATA")
                : "");
        if (resultCode == RESULT_OK) {
          purchasePacketId = resultMessage;
          scrollToTop(false);

          PacketManager manager = PacketManager.getInstance(this);
          boolean hasConnectivity = manager.hasActivePackets(PacketManager.PacketType.CONNECTIVITY);
          appBarLayout.validateChildren();
          // With an active connectivity packet, the app bar is first forced to the full visible
          // screen height and then animated down to the detailed panel. Example: screen 1920 and
          // visible top 72 start at 1848; a panel measured at 600 plus a toolbar of 168 ends at
          // 768.
          if (hasConnectivity) {
            AdjustingAppBarLayout.setViewVisibility(appBarLayout.toolbar, View.INVISIBLE);
            int defaultHeight =
                DisplayUtil.getScreenHeight(this) - DisplayUtil.getVisibleTop(this);
            appBarLayout.setAdjustingAppBarHeight(defaultHeight);
            appBarLayout.setBackgroundHeight(defaultHeight);
            appBarLayout.statusPanel.setDetailed(true);
            // A measure spec of 0 is UNSPECIFIED, so the panel reports its natural height for the
            // target calculation.
            appBarLayout.statusPanel.measure(0, 0);

            int targetHeight = appBarLayout.statusPanel.getMeasuredHeight() +
                                   appBarLayout.toolbar.getLayoutParams().height;

            ProgressBar progressBar = (ProgressBar) appBarLayout.findViewById(
                R.id.progress_bar_duration_indicator_progress);
            Animator fillAnimation = AnimatorInflater
                .loadAnimator(MainActivity.this, R.animator.fill_max_progress);
            fillAnimation.setDuration(appBarLayout.animationDuration);
            fillAnimation.setTarget(progressBar);
            fillAnimation.start();

            Animation slideAnimation = AnimationUtils
                .loadAnimation(appBarLayout.context, R.anim.slide_up_decelerate);
            slideAnimation.setDuration(appBarLayout.animationDuration);
            appBarLayout.statusPanel.startAnimation(slideAnimation);

            appBarLayout.animateHeight(defaultHeight, targetHeight,
                appBarLayout.animationDuration,
                appBarLayout.animatorListener);
          }
        } else if (resultCode == RESULT_CANCELED) {
          showMessageSnackbar(resultMessage);
        }
      }
      break;

      default: {
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * True when none of the available packets is a trial, as judged by PacketManager.hasTrial; both
   * special-permission prompts require this.
   */
  private boolean isUsageOrOverlayPending() {
    return !PacketManager.hasTrial(PacketManager.getInstance(this).getAvailablePackets());
  }

  private void handleIntent(Intent intent) {
    if (intent != null) {
      Bundle extras = intent.getExtras();
      if (extras != null) {
        // Defaults to the UNSET sentinel when the notification extra is absent; a null from
        // findPacketById means no purchase starts.
        String packetId = extras
            .getString("com.veldetia.smpl.notification.NotificationTracker.PACKET_SELECTED",
                "com.veldetia.smpl.data.Item.UNSET");
        Packet packet = PacketManager.getInstance(this).findPacketById(packetId);
        if (packet != null) {
          // A packet for which hasValue is true is redeemed rather than bought, and the action
          // type travels to the purchase screen.
          String actionType = PacketManager.hasValue(packet) ? "com.veldetia.smpl.data.Item.ACTION_REDEEM" :
                           "com.veldetia.smpl.data.Item.ACTION_PURCHASE";
          startPacketPurchase(packetId, PokeEvent.NOTIFICATION, actionType);
        }
      }
    }

    // Checked separately from the extras, so a single intent can both start a packet purchase and
    // open the top-up screen.
    if (intent != null) {
      String action = intent.getAction();
      if (action != null && "TOP_UP".equals(action)) {
        startActivityForResult(new Intent(this, TopUpActivity.class),
            REQ_ACTIVITY_TOP_UP);
        overridePendingTransition(R.anim.appear_upward_submenu,
            R.anim.do_nothing_submenu);
      }
    }
  }

  /**
   * Rebuilds the status panel and list from PacketManager's summary. A collapsed bar is resized at
   * once and kept collapsed, while an expanded bar is scrolled to the top and animated over 150 ms
   * from its current height. In both cases the height changes only when the panel state differs
   * from the summary.
   */
  private void refreshUi() {
    FeatureFlags summaryInfo = PacketManager.getInstance(this).getSummary();

    if (isAppBarCollapsed) {
      appBarLayout.validateChildren();
      if (!appBarLayout.statusPanel.isSameState(summaryInfo)) {
        appBarLayout.statusPanel.setCompact(summaryInfo);
        appBarLayout.statusPanel.measure(0, 0);

        int targetHeight = appBarLayout.statusPanel.getMeasuredHeight() +
                               appBarLayout.toolbar.getLayoutParams().height;
        appBarLayout.setAdjustingAppBarHeight(targetHeight);
        appBarLayout.setBackgroundHeight(targetHeight);
        appBarLayout.setExpanded(false, false);
      }
    } else {
      scrollToTop(false);
      appBarLayout.validateChildren();
      if (!appBarLayout.statusPanel.isSameState(summaryInfo)) {
        int initialHeight = appBarLayout.getHeight();
        appBarLayout.statusPanel.setExtended(summaryInfo);
        appBarLayout.statusPanel.measure(0, 0);

        int targetHeight = appBarLayout.statusPanel.getMeasuredHeight() +
                               appBarLayout.toolbar.getLayoutParams().height;
        appBarLayout
            .animateHeight(initialHeight, targetHeight, 150, null);
      }
    }

    // These updates run whether or not the height changed, so the panel's content always matches
    // the latest summary.
    StatusPanel.applyState(StatusPanel.STATE_KEY, summaryInfo);
    statusPanel.durationView.updateState(summaryInfo);
    statusPanel.usageView.updateState(summaryInfo);
    statusPanel.summaryView.updateState(summaryInfo);
    refreshStatusPanel();

    adapter.refresh();
    // The drawer header shows the account number after PhoneNumberHelper processes it.
    phoneNumberView
        .setText(PhoneNumberHelper.validateNumber(this, Account.getInstance(this).phoneNumber));
  }

  private void refreshStatusPanel() {
    statusPanel.balanceView.updateContent();
    statusPanel.creditView.updateContent();
  }

  private void showPurchaseSnackbar() {
    // More than one active connectivity packet means the purchase extended an existing one, so the
    // extension text is used. If purchasePacketId matches no packet, the duration placeholder gets
    // an empty string.
    int messageId = (PacketManager.getInstance(this)
                         .getActiveCount(PacketManager.PacketType.CONNECTIVITY) > 1)
                        ? R.string.snackbar_msg_extension : R.string.snackbar_msg_purchase;
    Packet purchasedPacket = PacketManager.getInstance(this).findPacketById(purchasePacketId);
    String message = getString(messageId, purchasedPacket != null ?
                                              IsoDateUtils
                                                  .formatPeriod(this, purchasedPacket.getDuration())
                                                  .toString()
                                              : "");
    showMessageSnackbar(message);
  }

  /**
   * Shared by poke fallbacks and notification taps. The UNSET sentinel does nothing, a failed
   * canBuy shows the balance snackbar, and otherwise the id is remembered and the purchase screen
   * opens with the source and action extras.
   */
  private void startPacketPurchase(String purchaseId, String sourceType, String actionType) {
    if (!"com.veldetia.smpl.data.Item.UNSET".equals(purchaseId)) {
      if (!PacketManager.getInstance(this).canBuy(purchaseId, actionType)) {
        showNotEnoughBalanceSnackbar();
      } else {
        purchasePacketId = purchaseId;
        startActivityForResult(new Intent(MainActivity.this, PurchasePacketActivity.class)
                .putExtra(PACKET_PURCHASE_METADATA, purchaseId)
                .putExtra(POKE_PURCHASE_METADATA_ASSET, sourceType)
                .putExtra(PACKET_ACTION_TYPE, actionType),
            REQ_ACTIVITY_PURCHASE_PACKET);
      }
    }
  }

  /**
   * The snackbar is rebuilt when the runnable runs, so the difference uses the account balance at
   * that moment. If one is already on screen, a second is not stacked.
   */
  private void scheduleTopUpSnackbar(long delayMillis) {
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (topUpSnackbar != null && !topUpSnackbar.isShown()) {
          topUpSnackbar = createTopUpSnackbar();
          topUpSnackbar.show();
        }
      }
    }, delayMillis);
  }

  private Snackbar createTopUpSnackbar() {
    Account account = Account.getInstance(this);
    // The amount shown is the account's current balance minus the stored baseline, formatted as
    // currency.
    float difference = account.balance - balance;
    String message = getString(R.string.snackbar_top_up_msg,
        PriceFormatter.getInstance(this).formatCurrency(difference));
    return Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_SHORT);
  }

  private void showMessageSnackbar(String text) {
    // Null or empty text, such as a cancelled purchase with no message, shows nothing.
    if (text != null && !text.isEmpty()) {
      Snackbar.make(coordinatorLayout, text, Snackbar.LENGTH_LONG).show();
    }
  }

  private void showNotEnoughBalanceSnackbar() {
    Snackbar.make(coordinatorLayout,
        getString(R.string.text_dialog_not_enough_balance_title),
        Snackbar.LENGTH_SHORT).show();
  }

  /**
   * Scrolls the list and expands the app bar together, so the status panel is fully visible at the
   * top.
   */
  private void scrollToTop(boolean animated) {
    if (animated) {
      itemsRecycler.smoothScrollToPosition(0);
    } else {
      itemsRecycler.scrollToPosition(0);
    }
    appBarLayout.setExpanded(true, animated);
  }

  /**
   * Called through the drawer's listener object. Every branch returns true, including ids that
   * match no case and so do nothing.
   */
  final boolean handleMenuItem(MenuItem menuItem) {
    switch (menuItem.getItemId()) {
      case R.id.action_share: {
        startActivity(new Intent(this, ShareActivity.class));
      }
      break;

      case R.id.action_top_up: {
        startActivityForResult(new Intent(this, TopUpActivity.class),
            REQ_ACTIVITY_TOP_UP);
        overridePendingTransition(R.anim.appear_upward_submenu,
            R.anim.do_nothing_submenu);
      }
      break;

      case R.id.action_self_care: {
        startActivity(new Intent(MainActivity.this, SelfCareActivity.class));
      }
      break;

      case R.id.action_history: {
        startActivity(new Intent(MainActivity.this, HistoryActivity.class));
      }
      break;

      case R.id.action_active_packets: {
        startActivity(new Intent(MainActivity.this, ActivePacketsActivity.class));
      }
      break;

      case R.id.action_contacts: {
        startActivity(new Intent(MainActivity.this, ContactsActivity.class));
      }
      break;

      case R.id.action_terms_conditions: {
        startActivity(new Intent(MainActivity.this, TermsConditionsActivity.class));
      }
      break;

      case R.id.action_settings: {
        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
      }
      break;

      case R.id.action_cross_link: {
        // Opens the configured app if it is installed. If no launch intent exists, or starting it
        // throws ActivityNotFoundException, the store page for that package opens instead.
        String appPackage =
            (String) ConfigManager.getInstance(this)
                .getResourceValue(R.string.cross_link_package_name,
                    ConfigManager.ConfigType.string);
        PackageManager packageManager = getPackageManager();
        try {
          Intent intent = packageManager.getLaunchIntentForPackage(appPackage);
          if (intent != null) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
          } else {
            NavigationHelper.openPlayStore(this, appPackage);
          }
        } catch (ActivityNotFoundException exception) {
          NavigationHelper.openPlayStore(this, appPackage);
        }
      }
      break;

      case R.id.action_upload: {
        ClientNetworkJob.scheduleWithBackoff(this, ClientNetworkJob.TYPE_UPLOAD_LOGS);
      }
      break;

      case R.id.action_reset_clear_purchase: {
        ClientNetworkJob.schedule(this, ClientNetworkJob.TYPE_RESET_PURCHASES, null);
      }
      break;

      case R.id.action_reset_trial: {
        ClientNetworkJob.schedule(this, ClientNetworkJob.TYPE_RESET_SOFT, null);
      }
      break;

      case R.id.action_reset_reregister_account: {
        ClientNetworkJob.schedule(this, ClientNetworkJob.TYPE_RESET_HARD, null);
      }
      break;

      case R.id.action_force_sync: {
        ClientNetworkJob.scheduleWithBackoff(this, ClientNetworkJob.TYPE_SYNC);
      }
      break;

      case R.id.action_read_logs: {
        FileJobLogger.readLogFile(this);
      }
      break;

      case R.id.action_delete_logs: {
        // Deletes the job log at filesDir/joblogging/file.txt; the directory itself is left in
        // place.
        File logFilesDir = new File(getApplicationContext().getFilesDir() + "/joblogging");
        File logFile = new File(logFilesDir, "file.txt");
        LogFiles.deleteQuietly(logFile);
      }
      break;
    }
    return true;
  }

  /**
   * Used by the scroll listener to skip building the shown-id list when no fully visible item is a
   * poke. Invalid bounds, such as -1 from the layout manager, count as no pokes.
   */
  private boolean hasVisiblePokes(int firstIndex, int lastIndex) {
    if (!adapter.isValidPosition(firstIndex) || !adapter.isValidPosition(lastIndex)) {
      return false;
    }

    for (int i = firstIndex; i <= lastIndex; i++) {
      if (adapter.isPoke(i)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Non-private so the drawer's listener can close the drawer after handling an item.
   */
  final void closeDrawer() {
    if (drawerLayout != null) {
      drawerLayout.closeDrawer(GravityCompat.START);
    }
  }

  /**
   * Wraps the primary floating button. The scroll listener shows it while no packet is fully on
   * screen and hides it otherwise. A tap smooth-scrolls to the list index of the connectivity
   * section and collapses the app bar so the list gets more room.
   */
  private final class FabHolder {
    FloatingActionButton fab;

    FabHolder() {
      fab = (FloatingActionButton) findViewById(R.id.fab_activity_main_primary);

      fab.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          itemsRecycler.smoothScrollToPosition(adapter.indexOfInteraction(
              PacketManager.PacketType.CONNECTIVITY));
          appBarLayout.setExpanded(false, true);
        }
      });
    }

    /**
     * isShown also requires every ancestor to be visible, so a hidden parent reads as not visible
     * and leads to a show call.
     */
    boolean isVisible() {
      return fab.isShown();
    }

    boolean needsToHide(int firstIndex, int lastIndex) {
      if (adapter.isValidPosition(firstIndex) &&
              adapter.isValidPosition(lastIndex)) {
        for (int i = firstIndex; i <= lastIndex; i++) {
          if (adapter.isPacket(i)) {
            return true;
          }
        }
      }
      return false;
    }

    void show() {
      fab.show();
    }

    void hide() {
      fab.hide();
    }
  }
}
