package com.veldetia.smpl.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.veldetia.smpl.interaction.FeatureFlags;
import com.veldetia.smpl.interaction.PacketManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The main screen's header: the connectivity duration (extended, or compact while the app bar is collapsed),
 * the fallback state and the balance.
 */
public class StatusPanel extends LinearLayout {

    /**
     * The key under which isSameState reads the current state.
     */
    public static final String STATE_KEY = "com.veldetia.smpl.layout.StatusPanel.STATE_KEY";

    /**
     * Static, so it is shared by every panel and kept until releaseAll() clears it.
     */
    private static final Map<String, FeatureFlags> states = new HashMap<>();

    /**
     * Each panel created adds a running controller; releaseAll() stops and drops them all.
     */
    private static final List<IndicatorController> controllers = new ArrayList<>();

    public BasePanel durationView;

    public BasePanel usageView;

    public FallbackPanel summaryView;

    public BalancePanel balanceView;

    // the balance panel also stands for the credit of postpaid accounts
    public BalancePanel creditView;

    public StatusPanel(Context context) {
        super(context);
        initialize(context);
    }

    public StatusPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public static void applyState(String key, FeatureFlags flags) {
        states.put(key, flags);
    }

    public static void releaseAll() {
        for (IndicatorController controller : controllers) {
            controller.stop();
        }
        controllers.clear();
        states.clear();
    }

    public final boolean isSameState(FeatureFlags flags) {
        FeatureFlags state = states.get(STATE_KEY);
        // With no stored state the flags always count as changed.
        return state != null && state.connectivityActive == flags.connectivityActive && state.bundleActive == flags.bundleActive && state.packetsActive == flags.packetsActive
                && state.fallbackActive == flags.fallbackActive && state.voiceActive == flags.voiceActive && state.smsActive == flags.smsActive;
    }

    public final void setExtended(FeatureFlags flags) {
        durationView.updateState(flags);
        expand();
    }

    public final void setCompact(FeatureFlags flags) {
        usageView.updateState(flags);
        collapse();
    }

    public final void expand() {
        // Exactly one of the two duration views is shown; the other is GONE and takes no space.
        AdjustingAppBarLayout.setViewVisibility(durationView, VISIBLE);
        AdjustingAppBarLayout.setViewVisibility(usageView, GONE);
    }

    public final void collapse() {
        AdjustingAppBarLayout.setViewVisibility(usageView, VISIBLE);
        AdjustingAppBarLayout.setViewVisibility(durationView, GONE);
    }

    /**
     * While detailed (during the purchase animation) only the duration is shown.
     */
    public final void setDetailed(boolean detailed) {
        // INVISIBLE keeps their space, so the panel's height does not change while detailed.
        AdjustingAppBarLayout.setViewVisibility(summaryView, detailed ? INVISIBLE : VISIBLE);
        AdjustingAppBarLayout.setViewVisibility(balanceView, detailed ? INVISIBLE : VISIBLE);
    }

    /**
     * Expanded means detailed: the fallback and balance panels are hidden.
     */
    public final void setExpanded(boolean expanded) {
        setDetailed(expanded);
    }

    /**
     * MainActivity sizes the app bar from measure(0, 0): that is measured as on the screen, so that wrapped lines count.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An unspecified width, as from measure(0, 0), becomes the screen width, so text wraps as
        // on screen.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels, MeasureSpec.EXACTLY);
        }
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // AT_MOST lets the panel take its content height, no more than the screen.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().heightPixels, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void initialize(Context context) {
        setOrientation(VERTICAL);
        durationView = new NativePanel(context);
        usageView = new NativePanelCompact(context);
        summaryView = new FallbackPanel(context);
        balanceView = new BalancePanel(context);
        // The same object, so a change through creditView shows on balanceView.
        creditView = balanceView;
        addView(durationView);
        addView(summaryView);
        addView(balanceView);
        // last: the part of the app bar that stays on screen when it is collapsed
        addView(usageView);
        // Starts extended: the duration view shown, the compact one gone.
        expand();

        // No controller in the layout preview; ticking starts only in the running app.
        if (!isInEditMode()) {
            IndicatorController controller = new IndicatorController(context, PacketManager.PacketType.CONNECTIVITY);
            // One controller feeds both duration views, so extended and compact show the same
            // time.
            durationView.setControllers(controller);
            usageView.setControllers(controller);
            controllers.add(controller);
            controller.start();
        }
    }
}
