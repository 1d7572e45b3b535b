package smplstub;

import android.content.Context;
import android.util.Base64;

import bd.com.robi.comptelfwd.smpl.R;

import com.google.gson.Gson;
import com.veldetia.smpl.config.ConfigManager;
import com.veldetia.smpl.net.OptionalResponseConverterFactory;
import com.veldetia.smpl.net.interceptor.HeaderInterceptor;
import com.veldetia.smpl.net.interceptor.LogUploadInterceptor;
import com.veldetia.smpl.net.interceptor.SignatureInterceptor;
import com.veldetia.smpl.net.restapi.RequestAPI;
import com.veldetia.smpl.pojo.ActivePacket;
import com.veldetia.smpl.pojo.Balance;
import com.veldetia.smpl.pojo.DeviceInfo;
import com.veldetia.smpl.pojo.ErrorBalancePojo;
import com.veldetia.smpl.pojo.ErrorPojo;
import com.veldetia.smpl.pojo.HistoryPackets;
import com.veldetia.smpl.pojo.MetaInfo;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.pojo.RegInfo;
import com.veldetia.smpl.pojo.RegisterPhaseTwoResponse;
import com.veldetia.smpl.pojo.SyncInfo;
import com.veldetia.smpl.pojo.UselessEmptyPojo;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.internal.http.HttpDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The operator backend stand-in, reached through the app's own REST client pieces over its pinned TLS. */
@RunWith(RobolectricTestRunner.class)
public class SmplServerTest {

    private static final String ALICE = "01812345678";
    private static final String BOB = "01698765432";

    private Context context;
    private String pid;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TestBackend.start(context);
        pid = context.getString(R.string.product_id);
    }

    /** RequestAPI as the app builds it: base URL from the server_url setting, TLS trusting only res/raw/ctrl. */
    private RequestAPI api(RegInfo regInfo) throws Exception {
        Class<?> sslUtils = Class.forName("com.veldetia.smpl.net.SslUtils");
        Method factory = sslUtils.getDeclaredMethod("createSslSocketFactory", Context.class);
        Method trust = sslUtils.getDeclaredMethod("createX509TrustManager", Context.class);
        factory.setAccessible(true);
        trust.setAccessible(true);
        OkHttpClient.Builder client = new OkHttpClient.Builder()
            .sslSocketFactory((SSLSocketFactory) factory.invoke(null, context), (X509TrustManager) trust.invoke(null, context))
            .addInterceptor(new HeaderInterceptor(context));
        if (regInfo != null) {
            client.addInterceptor(new SignatureInterceptor(regInfo));
        }
        client.addInterceptor(new LogUploadInterceptor(context));
        String baseUrl = (String) ConfigManager.getInstance(context)
            .getResourceValue(R.string.server_url, ConfigManager.ConfigType.string);
        return new Retrofit.Builder().baseUrl(baseUrl).client(client.build())
            .addConverterFactory(new OptionalResponseConverterFactory())
            .addConverterFactory(GsonConverterFactory.create())
            .build().create(RequestAPI.class);
    }

    private static RegInfo signer(String regid, String key) {
        RegInfo regInfo = new RegInfo();
        regInfo.setRegid(regid);
        regInfo.setRegkey(key);
        return regInfo;
    }

    private static <T> T error(Response<?> response, Class<T> type) throws IOException {
        assertEquals(400, response.code());
        return new Gson().fromJson(response.errorBody().string(), type);
    }

    private static String errorCode(Response<?> response) throws IOException {
        return error(response, ErrorPojo.class).getCode();
    }

    private Response<UselessEmptyPojo> phaseOne(String msisdn) throws Exception {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setModel("Robolectric");
        return api(null).registerPhaseOne(pid, deviceInfo, msisdn).execute();
    }

    /** Phase 2 proves the code by signing with regid = the number as typed and regkey = Base64(code). */
    private Response<RegisterPhaseTwoResponse> phaseTwo(String msisdn, String code) throws Exception {
        String key = Base64.encodeToString(code.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return api(signer(msisdn, key)).registerPhaseTwo(pid, new UselessEmptyPojo(), msisdn, null).execute();
    }

    private String smsCode() {
        Matcher matcher = Pattern.compile(context.getString(R.string.sms_registration_regex)).matcher(TestBackend.lastSms());
        assertTrue(TestBackend.lastSms(), matcher.find());
        return matcher.group(1);
    }

    private RegInfo registration(String msisdn) throws Exception {
        assertEquals(200, phaseOne(msisdn).code());
        return phaseTwo(msisdn, smsCode()).body().getReginfo();
    }

    private RequestAPI register(String msisdn) throws Exception {
        return api(registration(msisdn));
    }

    @Test
    public void registersInTwoPhasesWithTheSmsCode() throws Exception {
        assertEquals("err_not_whitelisted", errorCode(phaseOne("01512345678")));
        assertNull(TestBackend.lastSms());

        assertEquals(200, phaseOne(ALICE).code());
        String code = smsCode();
        String wrong = code.equals("00000") ? "11111" : "00000";
        assertEquals("err_invalid_reg_key", errorCode(phaseTwo(ALICE, wrong)));

        RegisterPhaseTwoResponse registered = phaseTwo(ALICE, code).body();
        assertEquals(24, registered.getReginfo().getRegid().length());
        assertEquals(64, Base64.decode(registered.getReginfo().getRegkey(), Base64.DEFAULT).length);
        assertTrue(registered.getSyncinfo().getPackets().size() > 0);
        // the code is used up; the new registration signs calls
        assertEquals("err_invalid_reg_key", errorCode(phaseTwo(ALICE, code)));
        assertEquals(0f, api(registered.getReginfo()).balance(pid).execute().body().getBalance(), 0f);
    }

    @Test
    public void syncSendsConfigOnlyWhenNewerAndAnswers503WhenUnavailable() throws Exception {
        RequestAPI alice = register(ALICE);

        SyncInfo first = alice.sync(pid, false, 0, "empty").execute().body();
        assertTrue(first.getPackets().size() > 0);
        assertNotNull(first.getBalanceTimestamp());
        assertEquals(1, first.getClientConfig().getVersion());
        String hash = first.getClientProperties().getHash();

        SyncInfo second = alice.sync(pid, false, 1, hash).execute().body();
        assertNull(second.getClientConfig());
        assertNull(second.getClientProperties());
        assertNotNull(alice.sync(pid, true, 1, hash).execute().body().getClientConfig());

        TestBackend.setUnavailable(true);
        assertEquals(503, alice.sync(pid, false, 1, hash).execute().code());
    }

    @Test
    public void purchaseChargesTheBalanceOrIsRefused() throws Exception {
        RequestAPI alice = register(ALICE);

        Response<SyncInfo> refused = alice.purchase(pid, new MetaInfo(), "data_1d", false).execute();
        assertEquals(0f, error(refused, ErrorBalancePojo.class).getBalance(), 0f);

        TestBackend.credit(ALICE, 50);
        Response<SyncInfo> bought = alice.purchase(pid, new MetaInfo(), "data_1d", false).execute();
        assertEquals(21f, bought.body().getBalance(), 0.001f);
        ActivePacket active = bought.body().getActivepackets().get(0);
        assertEquals("data_1d", active.getPacketid());
        assertNotNull(active.getActivation());
        long serverTime = HttpDate.parse(bought.headers().get("Date")).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - serverTime) < 60000);

        assertEquals("err_packet_not_available", errorCode(alice.purchase(pid, new MetaInfo(), "nope", false).execute()));
    }

    @Test
    public void redeemTakesTheTrialOnceAndNeedsARewardForPaidPackets() throws Exception {
        RequestAPI alice = register(ALICE);

        assertEquals("err_packet_not_available",
            errorCode(alice.purchase(pid, new MetaInfo(), "data_1d", true).execute()));
        SyncInfo trial = alice.purchase(pid, new MetaInfo(), "trial_1h", true).execute().body();
        assertEquals("trial_1h", trial.getActivepackets().get(0).getPacketid());
        for (Packet free : trial.getFreePackets()) {
            assertTrue(!"trial_1h".equals(free.getId()));
        }
        assertEquals("err_packet_not_available",
            errorCode(alice.purchase(pid, new MetaInfo(), "trial_1h", true).execute()));
    }

    @Test
    public void topUpAddsAnIssuedVoucherOnce() throws Exception {
        RequestAPI alice = register(ALICE);
        String voucher = TestBackend.issueVoucher(100);

        Balance balance = alice.topUp(pid, new MetaInfo(), voucher, null).execute().body();
        assertEquals(100f, balance.getBalance(), 0f);
        assertEquals("err_invalid_params", errorCode(alice.topUp(pid, new MetaInfo(), voucher, null).execute()));
        assertEquals(100f, alice.balance(pid).execute().body().getBalance(), 0f);
    }

    @Test
    public void historyListsPurchasesNewestFirst() throws Exception {
        RequestAPI alice = register(ALICE);
        TestBackend.credit(ALICE, 40);
        alice.purchase(pid, new MetaInfo(), "data_1h", false).execute();
        alice.purchase(pid, new MetaInfo(), "trial_1h", true).execute();

        List<HistoryPackets.HistoryPacket> history = alice.history(pid).execute().body().getList();
        assertEquals(2, history.size());
        assertEquals("trial", history.get(0).getTag());
        assertEquals("paid", history.get(1).getTag());
        assertEquals("PT1H", history.get(1).getDuration());
        assertEquals(9f, history.get(1).getCost(), 0f);
    }

    @Test
    public void friendsShareCodeGivesRewardsToRedeem() throws Exception {
        RequestAPI alice = register(ALICE);
        String aliceCode = alice.share(pid).execute().body().getSharecode();
        RequestAPI bob = register(BOB);

        assertEquals("err_invalid_params", errorCode(alice.referrerUpdate(pid, aliceCode, new UselessEmptyPojo()).execute()));
        assertEquals(200, bob.referrerUpdate(pid, aliceCode, new UselessEmptyPojo()).execute().code());
        assertEquals("err_invalid_params", errorCode(bob.referrerUpdate(pid, aliceCode, new UselessEmptyPojo()).execute()));

        for (RequestAPI friend : new RequestAPI[] {alice, bob}) {
            Packet reward = null;
            for (Packet free : friend.sync(pid, false, 0, "empty").execute().body().getFreePackets()) {
                reward = "data_1h".equals(free.getId()) ? free : reward;
            }
            assertEquals(1, reward.getRewards());
        }
        SyncInfo redeemed = bob.purchase(pid, new MetaInfo(), "data_1h", true).execute().body();
        assertEquals(0f, redeemed.getBalance(), 0f);
        assertEquals("data_1h", redeemed.getActivepackets().get(0).getPacketid());
        assertEquals("share", bob.history(pid).execute().body().getList().get(0).getTag());
    }

    @Test
    public void unregisteredClientIsRefused() throws Exception {
        RequestAPI alice = register(ALICE);

        assertEquals(200, alice.unRegister(pid).execute().code());
        assertEquals("err_unregistered", errorCode(alice.sync(pid, false, 0, "empty").execute()));
    }

    @Test
    public void wrongSignatureIsRefused() throws Exception {
        RegInfo reginfo = registration(ALICE);
        byte[] otherKey = new byte[64];
        RequestAPI forged = api(signer(reginfo.getRegid(), Base64.encodeToString(otherKey, Base64.NO_WRAP)));

        assertEquals("err_not_auth", errorCode(forged.balance(pid).execute()));
        assertEquals("err_not_auth", errorCode(api(null).balance(pid).execute()));
    }

    @Test
    public void logUploadsArriveUnzipped() throws Exception {
        MediaType text = MediaType.parse("text/plain");
        api(null).preRegUpload(pid, RequestBody.create(text, "before registration\n")).execute();
        register(ALICE).upload(pid, RequestBody.create(text, "line 1\nline 2\n")).execute();

        assertEquals(2, TestBackend.logs().size());
        assertEquals("before registration\n", TestBackend.logs().get(0));
        assertEquals("line 1\nline 2\n", TestBackend.logs().get(1));
    }
}
