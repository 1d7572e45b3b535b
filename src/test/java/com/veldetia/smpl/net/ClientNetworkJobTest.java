package com.veldetia.smpl.net;

import android.content.Context;

import bd.com.robi.comptelfwd.smpl.R;

import com.evernote.android.job.Job;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.EventManager;
import com.veldetia.smpl.interaction.InteractionModels;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.logging.EventLogger;
import com.veldetia.smpl.net.interceptor.ErrorInterceptor;
import com.veldetia.smpl.net.restapi.RequestAPI;
import com.veldetia.smpl.pojo.ActivePacket;
import com.veldetia.smpl.pojo.DeviceInfo;
import com.veldetia.smpl.pojo.MetaInfo;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.pojo.RFReport;
import com.veldetia.smpl.pojo.RTLog;
import com.veldetia.smpl.pojo.RegInfo;
import com.veldetia.smpl.support.ErrorCodeRegistry;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import smplstub.TestBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Each network job run against the operator backend stand-in, leaving its result where the app reads it. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the in-process stand-in serves TLS with the JDK's provider
public class ClientNetworkJobTest {

    private static final String ALICE = "01812345678";
    private static final String BOB = "01698765432";

    private Context context;
    /**
     * Every event posted on the default bus during a test, in order; runJob clears it per job.
     */
    private final List<Object> posted = new ArrayList<>();

    /**
     * Subscribing to Object receives every posted event, whatever its type.
     */
    @Subscribe
    public void onEvent(Object event) {
        posted.add(event);
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TestBackend.start(context);
        // Unregistered in tearDown, so earlier test instances stop collecting events.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Reset first, so a failed assertion cannot leave the backend down for the next test.
        TestBackend.setUnavailable(false);
        EventBus.getDefault().unregister(this);
        JobRunner.reset();
    }

    private boolean posted(AppEvent.AppEventType type) {
        for (Object event : posted) {
            if (event instanceof AppEvent && ((AppEvent) event).type == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the most recent event of the type, or null if none was posted.
     */
    private <T> T last(Class<T> type) {
        T found = null;
        for (Object event : posted) {
            if (type.isInstance(event)) {
                found = type.cast(event);
            }
        }
        return found;
    }

    /** Phase one as InputNumberActivity starts it; returns the code of the SMS the backend sent. */
    private String phaseOne(String number) {
        // The account is cleared so a number registered earlier does not carry over into this
        // registration.
        Account.getInstance(context).clear();
        Account.getInstance(context).phoneNumber = number;
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setModel("robolectric");
        ClientNetworkJob.schedule(context, ClientNetworkJob.TYPE_REG_PHASE_ONE,
                new InteractionModels.DeviceStringHolder(deviceInfo, number));
        JobRunner.runPending(context);
        // Group 1 of the app's own SMS regex is the code, so this breaks if the SMS text or the
        // regex changes.
        Matcher code = Pattern.compile(context.getString(R.string.sms_registration_regex)).matcher(TestBackend.lastSms());
        assertTrue(code.find());
        return code.group(1);
    }

    private void phaseTwo(String code, String number) {
        ClientNetworkJob.schedule(context, ClientNetworkJob.TYPE_REG_PHASE_TWO, new InteractionModels.StringPairHolder(code, number));
        JobRunner.runPending(context);
    }

    /**
     * Two rounds trip the backend; the final check makes a failed registration stop here.
     */
    private void register(String number) {
        phaseTwo(phaseOne(number), number);
        assertTrue(Account.getInstance(context).isRegistered());
    }

    /**
     * Clears the collected events first, so posted() only sees this job's events.
     */
    private void runJob(String type, Object payload) {
        posted.clear();
        ClientNetworkJob.schedule(context, type, payload);
        JobRunner.runPending(context);
    }

    @Test
    public void registrationProvesTheSmsCodeAndStoresTheAccount() {
        String code = phaseOne(ALICE);
        InteractionModels.IntStringHolder phaseOneResult = last(InteractionModels.IntStringHolder.class);
        assertEquals(InteractionModels.IntStringHolder.IntStringConstants.SUCCESS, phaseOneResult.id);

        // a wrong code: 400 err_invalid_reg_key, reported to the code screen
        phaseTwo(String.format("%05d", (Integer.parseInt(code) + 1) % 100000), ALICE);
        assertEquals(InteractionModels.IntHolder.IntConstants.FAILURE, last(InteractionModels.IntHolder.class).id);
        assertEquals("err_invalid_reg_key", ErrorCodeRegistry.getInstance().getConfig().code);
        assertFalse(Account.getInstance(context).isRegistered());

        phaseTwo(code, ALICE);
        Account account = Account.getInstance(context);
        assertTrue(account.isRegistered());
        // regid and regkey are kept encrypted with the phone number
        assertTrue(account.getRegInfo().isRegIdUsingEncryption() && account.getRegInfo().isRegKeyUsingEncryption());
        assertNotNull(account.shareCode);
        assertTrue(posted(AppEvent.AppEventType.REG_KEY_STORED));
        assertFalse(PacketManager.getInstance(context).getAllPackets().isEmpty());
    }

    @Test
    public void registeredJobsLeaveTheirResultsInTheApp() {
        // Bob registers first and his share code is saved now, since Alice's registration clears
        // the account.
        register(BOB);
        String bobsShareCode = Account.getInstance(context).shareCode;
        register(ALICE);

        runJob(ClientNetworkJob.TYPE_SYNC, null);
        assertTrue(posted(AppEvent.AppEventType.SYNC_SUCCESS));

        runJob(ClientNetworkJob.TYPE_BALANCE, null);
        assertTrue(posted(AppEvent.AppEventType.BALANCE_SUCCESS));
        // A newly registered number has a zero balance on the backend.
        assertEquals(0f, Account.getInstance(context).balance, 0.001f);

        // a purchase over the balance: 400 err_not_balance, the balance it carries is stored
        Account.getInstance(context).balance = 5f;
        Packet hour = PacketManager.getInstance(context).findPacketById("data_1h");
        PacketManager.getInstance(context).purchase(hour, null);
        JobRunner.runPending(context);
        assertTrue(posted(AppEvent.AppEventType.BUY_FAILED));
        assertEquals("err_not_balance", ErrorCodeRegistry.getInstance().getConfig().code);
        assertEquals(0f, Account.getInstance(context).balance, 0.001f);

        // 20 credited - 9 for data_1h = 11.
        TestBackend.credit(ALICE, 20);
        posted.clear();
        PacketManager.getInstance(context).purchase(hour, null);
        JobRunner.runPending(context);
        assertTrue(posted(AppEvent.AppEventType.BUY_SUCCESS));
        List<String> active = new ArrayList<>();
        for (ActivePacket packet : PacketManager.getInstance(context).getActivePackets()) {
            active.add(packet.getPacketid());
        }
        assertEquals(Collections.singletonList("data_1h"), active);
        assertEquals(11f, Account.getInstance(context).balance, 0.001f);

        // 11 + a 50 voucher = 61.
        runJob(ClientNetworkJob.TYPE_TOP_UP, new InteractionModels.MetaInfoHolder(TestBackend.issueVoucher(50), new MetaInfo()));
        assertTrue(posted(AppEvent.AppEventType.TOP_UP_SUCCESS));
        assertEquals(61f, Account.getInstance(context).balance, 0.001f);

        runJob(ClientNetworkJob.TYPE_HISTORY, null);
        assertTrue(posted(AppEvent.AppEventType.HISTORY_SUCCESS));
        // The newest entry is the paid hour bought above.
        assertEquals("paid", Account.getInstance(context).getHistoryPackets().getList().get(0).getTag());

        String alicesShareCode = Account.getInstance(context).shareCode;
        // Cleared so only the fetch can put the code back.
        Account.getInstance(context).shareCode = null;
        runJob(ClientNetworkJob.TYPE_GET_SHARE_CODE, null);
        assertEquals(alicesShareCode, Account.getInstance(context).shareCode);

        // Alice redeems Bob's code; a user's own code would not test the redeem.
        runJob(ClientNetworkJob.TYPE_REDEEM_SHARE, new InteractionModels.StringHolder(bobsShareCode));
        assertTrue(posted(AppEvent.AppEventType.SHARE_REDEEM_SUCCESS));

        // maintenance: 503, the sync is rescheduled and reported failed
        TestBackend.setUnavailable(true);
        posted.clear();
        // scheduleWithBackoff is used so the 503 gives RESCHEDULE and not FAILURE.
        ClientNetworkJob.scheduleWithBackoff(context, ClientNetworkJob.TYPE_SYNC);
        assertTrue(JobRunner.runPending(context).contains(Job.Result.RESCHEDULE));
        assertTrue(posted(AppEvent.AppEventType.SYNC_FAILED));
        assertEquals("err_service_unavailable", ErrorCodeRegistry.getInstance().getConfig().code);
        TestBackend.setUnavailable(false);

        runJob(ClientNetworkJob.TYPE_UNREG, null);
        assertTrue(posted(AppEvent.AppEventType.UNREG_SUCCESS));
        assertTrue(posted(AppEvent.AppEventType.UNREG_CLIENT_SUCCESS));
        assertFalse(Account.getInstance(context).isRegistered());
    }

    @Test
    public void unregisteredClientSendsEventsAndLogs() throws Exception {
        // Events map to the event name they are sent under.
        ConcurrentHashMap<RTLog, String> pending = new ConcurrentHashMap<>();
        pending.put(new RFReport(RFReport.Type.WELCOME_SCREEN), "event_reg_funnel");
        EventManager.getInstance(context).sendEvents(pending);
        JobRunner.runPending(context);
        assertEquals(1, TestBackend.events().size());
        assertTrue(TestBackend.events().get(0).contains("WELCOME_SCREEN"));

        // Called first; the log below is written into its ownlogs directory, and FileOutputStream
        // fails if that directory does not exist.
        EventLogger.getInstance(context);
        File old = new File(context.getFilesDir(), "ownlogs/earlier.log");
        try (FileOutputStream out = new FileOutputStream(old)) {
            out.write("an earlier session\n".getBytes(StandardCharsets.UTF_8));
        }
        // maintenance: the log is kept for the next upload
        TestBackend.setUnavailable(true);
        ClientNetworkJob.scheduleNow(context, ClientNetworkJob.TYPE_UPLOAD_LOGS_NOW);
        JobRunner.runPending(context);
        // A failed upload leaves the earlier log in place; only a successful one deletes it.
        assertTrue(old.exists());
        TestBackend.setUnavailable(false);
        ClientNetworkJob.scheduleNow(context, ClientNetworkJob.TYPE_UPLOAD_LOGS_NOW);
        JobRunner.runPending(context);
        assertTrue(TestBackend.logs().contains("an earlier session\n"));
        assertFalse(old.exists());
    }

    @Test
    public void syncErrorsWithoutAMessageOrBodyFailTheSync() throws Exception {
        // syncData is called directly without registering, so an empty RegInfo is set for it to
        // read.
        Account.getInstance(context).regInfo = new RegInfo();
        // Every call throws an exception with no message and no response; the sync must end in
        // FAILURE, not RESCHEDULE.
        RequestAPI failing = (RequestAPI) Proxy.newProxyInstance(RequestAPI.class.getClassLoader(),
                new Class<?>[]{RequestAPI.class}, (proxy, method, args) -> {
                    throw new IllegalStateException();
                });
        assertEquals(Job.Result.FAILURE, NetworkRequests.getInstance(context).syncData(failing, "smpl", false));

        // a 400 with an empty body: refused, the sync is rescheduled
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new ErrorInterceptor(context))
                .addInterceptor(chain -> new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                        .code(400).message("Bad Request").body(ResponseBody.create(null, "")).build()).build();
        RequestAPI empty = new Retrofit.Builder().baseUrl(TestBackend.url()).client(client)
                .addConverterFactory(GsonConverterFactory.create()).build().create(RequestAPI.class);
        // The same sync gets RESCHEDULE when the 400 has an empty body, and the error is recorded
        // as err_refused.
        assertEquals(Job.Result.RESCHEDULE, NetworkRequests.getInstance(context).syncData(empty, "smpl", false));
        assertEquals("err_refused", ErrorCodeRegistry.getInstance().getConfig().code);
    }
}
