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

    public static final String STATE_KEY = "com.veldetia.smpl.layout.StatusPanel.STATE_KEY";

    private static final Map<String, FeatureFlags> states = new HashMap<>();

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
        return state != null && state.flagA == flags.flagA && state.flagB == flags.flagB && state.flagC == flags.flagC
                && state.flagD == flags.flagD && state.flagE == flags.flagE && state.flagF == flags.flagF;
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
        AdjustingAppBarLayout.setViewVisibility(summaryView, detailed ? GONE : VISIBLE);
        AdjustingAppBarLayout.setViewVisibility(balanceView, detailed ? GONE : VISIBLE);
    }

    public final void setExpanded(boolean expanded) {
        setDetailed(expanded);
    }

    private void initialize(Context context) {
        setOrientation(VERTICAL);
        durationView = new NativePanel(context);
        usageView = new NativePanelCompact(context);
        summaryView = new FallbackPanel(context);
        balanceView = new BalancePanel(context);
        creditView = balanceView;
        addView(durationView);
        addView(usageView);
        addView(summaryView);
        addView(balanceView);
        expand();

        if (!isInEditMode()) {
            IndicatorController controller = new IndicatorController(context, PacketManager.PacketType.CONNECTIVITY);
            durationView.setControllers(controller);
            usageView.setControllers(controller);
            controllers.add(controller);
            controller.start();
        }
    }
}
