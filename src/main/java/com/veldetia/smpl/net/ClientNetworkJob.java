package com.veldetia.smpl.net;

import android.content.Context;
import android.util.Base64;

import bd.com.robi.comptelfwd.smpl.R;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.veldetia.smpl.config.ConfigManager;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.event.SystemEvent;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.EventManager;
import com.veldetia.smpl.interaction.EventPoster;
import com.veldetia.smpl.interaction.InteractionModels.DeviceInfoHolder;
import com.veldetia.smpl.interaction.InteractionModels.DeviceStringHolder;
import com.veldetia.smpl.interaction.InteractionModels.MetaInfoHolder;
import com.veldetia.smpl.interaction.InteractionModels.PacketMetaHolder;
import com.veldetia.smpl.interaction.InteractionModels.StringHolder;
import com.veldetia.smpl.interaction.InteractionModels.StringPairHolder;
import com.veldetia.smpl.jobs.JobScheduling;
import com.veldetia.smpl.net.interceptor.ClockSkewInterceptor;
import com.veldetia.smpl.net.interceptor.ErrorInterceptor;
import com.veldetia.smpl.net.interceptor.HeaderInterceptor;
import com.veldetia.smpl.net.interceptor.LogUploadInterceptor;
import com.veldetia.smpl.net.interceptor.SignatureInterceptor;
import com.veldetia.smpl.net.restapi.RequestAPI;
import com.veldetia.smpl.pojo.Balance;
import com.veldetia.smpl.pojo.ClientEvents;
import com.veldetia.smpl.pojo.RegInfo;
import com.veldetia.smpl.pojo.UselessEmptyPojo;
import com.google.gson.Gson;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Runs the requests to the SMPL server, one job tag per request type. The payload of a request
 * travels as Gson JSON in the job extras.
 */
public final class ClientNetworkJob extends Job {

    public static final String TYPE_REG_PHASE_ONE = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_REG_PHASE_ONE";
    public static final String TYPE_REG_PHASE_TWO = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_REG_PHASE_TWO";
    public static final String TYPE_SYNC = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_SYNC";
    public static final String TYPE_FULL_SYNC = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_FULL_SYNC";
    public static final String TYPE_UPLOAD_LOGS = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_UPLOAD_LOGS";
    public static final String TYPE_UPLOAD_LOGS_NOW = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_UPLOAD_LOGS_NOW";
    public static final String TYPE_UNREG_CLIENT = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_UNREG_CLIENT";
    public static final String TYPE_UNREG = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_UNREG";
    public static final String TYPE_BALANCE = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_BALANCE";
    public static final String TYPE_TOP_UP = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_TOP_UP";
    public static final String TYPE_HISTORY = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_HISTORY";
    public static final String TYPE_GET_SHARE_CODE = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_GET_SHARE_CODE";
    public static final String TYPE_DEVICE_INFO_UPDATE = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_DEVICE_INFO_UPDATE";
    public static final String TYPE_PURCHASE = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_PURCHASE";
    public static final String TYPE_REDEEM_SHARE = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_REDEEM_SHARE";
    public static final String TYPE_SEND_CLIENT_EVENTS = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_SEND_CLIENT_EVENTS";
    public static final String TYPE_RESET_PURCHASES = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_RESET_PURCHASES";
    public static final String TYPE_RESET_SOFT = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_RESET_SOFT";
    public static final String TYPE_RESET_HARD = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_RESET_HARD";

    private static final String TYPE_PREFIX = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_";
    private static final String PAYLOAD = "com.veldetia.smpl.net.ClientNetworkJob.PAYLOAD";

    /** Types scheduled with backoff whose job has not marked itself done yet. */
    private static final Set<String> inFlight = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private static OkHttpClient client;

    public static boolean isJobType(String tag) {
        return tag != null && tag.startsWith(TYPE_PREFIX);
    }

    public static void schedule(Context context, String type, Object payload) {
        JobScheduling.scheduleOnceWithExtras(type, toExtras(payload));
    }

    public static void start(Context context, String type, Object payload) {
        new JobRequest.Builder(type).setExtras(toExtras(payload)).startNow().build().schedule();
    }

    public static void scheduleNow(Context context, String type) {
        start(context, type, null);
    }

    public static void scheduleDelayed(Context context, long delayMs, String type) {
        JobScheduling.scheduleAfter(type, delayMs, new PersistableBundleCompat());
    }

    /** Schedules the type unless a backoff job of it is still pending. */
    public static void scheduleWithBackoff(Context context, String type) {
        if (inFlight.add(type)) {
            JobScheduling.scheduleWithBackoff(type, new PersistableBundleCompat(), JobRequest.BackoffPolicy.EXPONENTIAL);
        }
    }

    public static void markDone(String type) {
        inFlight.remove(type);
    }

    public static void cancelAll() {
        for (JobRequest request : JobManager.instance().getAllJobRequests()) {
            if (isJobType(request.getTag())) {
                JobManager.instance().cancel(request.getJobId());
            }
        }
        inFlight.clear();
    }

    private static PersistableBundleCompat toExtras(Object payload) {
        PersistableBundleCompat extras = new PersistableBundleCompat();
        if (payload != null) {
            extras.putString(PAYLOAD, new Gson().toJson(payload));
        }
        return extras;
    }

    @Override
    protected Result onRunJob(Params params) {
        final Context context = getContext().getApplicationContext();
        final String type = params.getTag();
        final String payload = params.getExtras().getString(PAYLOAD, null);
        final Gson gson = new Gson();
        final NetworkRequests requests = NetworkRequests.getInstance(context);
        final String productId = (String) ConfigManager.getInstance(context).getResourceValue(R.string.product_id, ConfigManager.ConfigType.string);

        if (TYPE_UNREG_CLIENT.equals(type)) {
            requests.unregisterClient();
            return Result.SUCCESS;
        }
        if (TYPE_REG_PHASE_TWO.equals(type)) {
            // the SMS code proves itself by signing: regid = the msisdn, regkey = the code
            StringPairHolder codeMsisdn = gson.fromJson(payload, StringPairHolder.class);
            RegInfo codeSigner = new RegInfo();
            codeSigner.setRegid(codeMsisdn.second);
            codeSigner.setRegkey(Base64.encodeToString(codeMsisdn.first.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP));
            requests.registerPhaseTwo(createApi(context, codeSigner), productId, codeMsisdn);
            return Result.SUCCESS;
        }

        final RequestAPI api;
        try {
            final Account account = Account.getInstance(context);
            api = createApi(context, account.isRegistered()
                    ? RegInfoHolder.getInstance(context, account.getRegInfo()).regInfo : null);
        } catch (NetworkException e) {
            markDone(type);
            return Result.FAILURE;
        }

        switch (type) {
            case TYPE_REG_PHASE_ONE:
                NetworkRequests.registerPhaseOne(api, productId, gson.fromJson(payload, DeviceStringHolder.class));
                return Result.SUCCESS;
            case TYPE_SYNC:
            case TYPE_FULL_SYNC:
                Result syncResult = requests.syncData(api, productId, TYPE_FULL_SYNC.equals(type));
                if (syncResult != Result.SUCCESS && Account.getInstance(context).isRegistered()) {
                    EventPoster.post(new AppEvent(TYPE_FULL_SYNC.equals(type)
                            ? AppEvent.AppEventType.FULL_SYNC_FAILED : AppEvent.AppEventType.SYNC_FAILED));
                }
                return syncResult;
            case TYPE_UPLOAD_LOGS:
            case TYPE_UPLOAD_LOGS_NOW:
                return NetworkRequests.uploadLogs(context, api, productId, TYPE_UPLOAD_LOGS_NOW.equals(type));
            case TYPE_UNREG:
                boolean unregistered;
                try {
                    unregistered = api.unRegister(productId).execute().isSuccessful();
                } catch (Exception e) {
                    unregistered = false;
                }
                if (unregistered) {
                    requests.unregisterClient();
                }
                EventPoster.post(new AppEvent(unregistered ? AppEvent.AppEventType.UNREG_SUCCESS : AppEvent.AppEventType.UNREG_FAILED));
                break;
            case TYPE_BALANCE:
                Balance balance;
                try {
                    balance = api.balance(productId).execute().body();
                } catch (Exception e) {
                    balance = null;
                }
                EventPoster.post(balance != null ? balance : new AppEvent(AppEvent.AppEventType.BALANCE_FAILED));
                break;
            case TYPE_TOP_UP:
                NetworkRequests.topUp(api, productId, gson.fromJson(payload, MetaInfoHolder.class));
                return Result.SUCCESS;
            case TYPE_HISTORY:
                NetworkRequests.fetchHistory(api, productId);
                return Result.SUCCESS;
            case TYPE_GET_SHARE_CODE:
                NetworkRequests.fetchShareCode(api, productId);
                return Result.SUCCESS;
            case TYPE_DEVICE_INFO_UPDATE:
                NetworkRequests.updateDeviceInfo(api, productId, gson.fromJson(payload, DeviceInfoHolder.class));
                return Result.SUCCESS;
            case TYPE_PURCHASE:
                requests.purchase(api, productId, gson.fromJson(payload, PacketMetaHolder.class));
                return Result.SUCCESS;
            case TYPE_REDEEM_SHARE:
                boolean redeemed;
                try {
                    redeemed = api.referrerUpdate(productId, gson.fromJson(payload, StringHolder.class).s,
                            new UselessEmptyPojo()).execute().isSuccessful();
                } catch (Exception e) {
                    redeemed = false;
                }
                EventPoster.post(new AppEvent(redeemed ? AppEvent.AppEventType.SHARE_REDEEM_SUCCESS : AppEvent.AppEventType.SHARE_REDEEM_FAILED));
                break;
            case TYPE_SEND_CLIENT_EVENTS:
                ClientEvents events = gson.fromJson(payload, ClientEvents.class);
                boolean sent;
                try {
                    sent = (Account.getInstance(context).isRegistered() ? api.report(productId, events)
                            : api.preRegReport(productId, events)).execute().isSuccessful();
                } catch (Exception e) {
                    sent = false;
                }
                if (!sent) {
                    // keep them for the next send
                    EventManager.getInstance(context).enqueueAll(events);
                }
                break;
            case TYPE_RESET_PURCHASES:
            case TYPE_RESET_SOFT:
            case TYPE_RESET_HARD:
                // debug: the server forgets the purchases (and, unless only purchases, the used trial)
                boolean reset;
                try {
                    reset = api.reset(productId, TYPE_RESET_PURCHASES.equals(type)).execute().isSuccessful();
                } catch (Exception e) {
                    reset = false;
                }
                if (reset && TYPE_RESET_HARD.equals(type)) {
                    requests.unregisterClient();
                }
                EventPoster.post(new SystemEvent(!reset ? SystemEvent.SystemEventType.RESET_UNSUCCESS
                        : TYPE_RESET_HARD.equals(type) ? SystemEvent.SystemEventType.RESET_HARD_SUCCESS
                        : SystemEvent.SystemEventType.RESET_SOFT_SUCCESS));
                if (TYPE_RESET_HARD.equals(type)) {
                    NetworkRequests.resetHard();
                } else {
                    NetworkRequests.resetPurchases(TYPE_RESET_PURCHASES.equals(type));
                }
                return Result.SUCCESS;
            default:
                return Result.FAILURE;
        }
        markDone(type);
        return Result.SUCCESS;
    }

    /**
     * Retrofit over OkHttp: headers, then the signature (when a RegInfo is given), error handling,
     * clock skew and log gzip, trusting only the CA(s) in res/raw/ctrl.
     */
    static RequestAPI createApi(Context context, RegInfo signer) {
        OkHttpClient.Builder builder = sharedClient(context).newBuilder();
        if (signer != null) {
            builder.interceptors().add(1, new SignatureInterceptor(signer));
        }
        return new Retrofit.Builder()
                .baseUrl((String) ConfigManager.getInstance(context).getResourceValue(R.string.server_url, ConfigManager.ConfigType.string))
                .client(builder.build())
                .addConverterFactory(new OptionalResponseConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(RequestAPI.class);
    }

    // one client, so that one ErrorInterceptor (and its EventRouter) serves all requests
    private static synchronized OkHttpClient sharedClient(Context context) {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .addInterceptor(new HeaderInterceptor(context))
                    .addInterceptor(new ErrorInterceptor(context))
                    .addInterceptor(new ClockSkewInterceptor(context))
                    .addInterceptor(new LogUploadInterceptor(context))
                    .sslSocketFactory(SslUtils.createSslSocketFactory(context), SslUtils.createX509TrustManager(context))
                    .build();
        }
        return client;
    }
}
