package com.veldetia.smpl.interaction;

import android.content.Context;
import android.content.res.Resources;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.pojo.Balance;
import com.veldetia.smpl.pojo.ErrorBalancePojo;
import com.veldetia.smpl.pojo.HistoryPackets;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.pojo.ShareCode;
import com.veldetia.smpl.support.ErrorCodeRegistry;
import com.veldetia.smpl.support.ParseUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class EventRouter {
    private Context appContext;

    public EventRouter(Context context) {
        this.appContext = context.getApplicationContext();

        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(HistoryPackets hp) {
        Account.getInstance(appContext).historyPackets = hp;
        EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.HISTORY_SUCCESS));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(ErrorBalancePojo balancePojo) {
        Account.getInstance(appContext).setBalance(balancePojo.getBalance());
        EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.BALANCE_SUCCESS));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(Balance balance) {
        Account.getInstance(appContext).setBalance(balance.getBalance());
        EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.BALANCE_SUCCESS));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(ShareCode code) {
        Account.getInstance(appContext).setShareCode(code.getSharecode());
        EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.SHARE_CODE_SUCCESS));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(EventPoster.ErrorMessageEvent error) {
        String code = error.code;
        String message = error.message;
        ErrorCodeRegistry ecr = ErrorCodeRegistry.getInstance();
        Resources res = appContext.getResources();
        if (res.getResourceEntryName(R.string.err_too_many_purchases).equals(error.code)) {
            PacketManager pm = PacketManager.getInstance(appContext);
            Packet p = pm.getPurchasedPacket();
            PacketManager.PacketType purchaseType = p != null
                    ? PacketManager.PacketType.fromTypeName(p.getType()) : PacketManager.PacketType.CONNECTIVITY;
            int active = pm.getActiveCount(purchaseType);
            message = res.getString(R.string.err_too_many_purchases, ParseUtil.intToStringOrDefault(active, ""));
        }
        ecr.config = new TextPair(code, message);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(EventPoster.SimOperatorEvent error) {
        if (!error.simName.isEmpty()) {
            ErrorCodeRegistry.getInstance().setConfig(error.code, error.message, error.operator, error.sim, error.simName);
        } else {
            ErrorCodeRegistry.getInstance().setConfig(error.code, error.message, error.operator, error.sim, appContext.getString(R.string.order_operator_sim_action));
        }
    }
}
