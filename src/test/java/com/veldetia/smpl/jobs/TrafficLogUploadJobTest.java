package com.veldetia.smpl.jobs;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStatsHistory;
import android.net.NetworkTemplate;
import android.os.Process;

import com.evernote.android.job.Job;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.net.JobRunner;
import com.veldetia.smpl.pojo.RegInfo;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrafficLogUploadJobTest {

    private static final int UID = 10123;

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void clean() {
        JobRunner.reset();
    }

    @After
    public void tearDown() {
        JobRunner.reset();
    }

    @Test
    public void trafficOfTheAppsSinceTheLastPeriodBecomesTrafficLogLines() throws Exception {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.requestedPermissions = new String[]{Manifest.permission.INTERNET};
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        browser.applicationInfo.uid = UID;
        shadowOf(app.getPackageManager()).installPackage(browser);
        // the device's per-app counters: the browser used 3000 bytes of mobile data and 500 bytes of wifi
        shadowOf(app).setSystemService(Context.NETWORK_STATS_SERVICE, new NetworkStatsManager(app, statsService()));

        // Fails while there is no account and no usage-stats access.
        assertEquals(Collections.singletonList(Job.Result.FAILURE), JobRunner.run("upload_traffic_logs"));

        Account.getInstance(app).regInfo = new RegInfo();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertEquals(Collections.singletonList(Job.Result.SUCCESS), JobRunner.run("upload_traffic_logs"));

        String log = "";
        // Log lines are written off the job thread. The loop polls up to 5 s, until the wifi line
        // appears.
        for (int wait = 0; wait < 50 && !log.contains(",wifi,"); wait++) {
            Thread.sleep(100);
            log = "";
            for (File file : new File(app.getFilesDir(), "ownlogs").listFiles()) {
                log += new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            }
        }
        String id = Account.getInstance(app).getUniqueId();
        // The line format is ",id,traffic,1,package,network,bytes". Mobile: 2000 received + 1000
        // sent = 3000.
        assertTrue(log, log.contains("," + id + ",traffic,1,org.example.browser,mobile,3000\n"));
        // Wifi: 400 received + 100 sent = 500.
        assertTrue(log, log.contains("," + id + ",traffic,1,org.example.browser,wifi,500\n"));
    }

    /** Network stats with the browser's usage in the hour before last; no other app used any. */
    private static INetworkStatsService statsService() {
        // Answers every session call with an empty one-hour-bucket history, filled only for UID's
        // uid-history query.
        INetworkStatsSession session = proxy(INetworkStatsSession.class, (self, method, args) -> {
            NetworkStatsHistory history = new NetworkStatsHistory(TimeUnit.HOURS.toMillis(1));
            // For getHistoryIntervalForUid, args[0] is the network template and args[1] is the
            // uid.
            if (method.getName().equals("getHistoryIntervalForUid") && (int) args[1] == UID) {
                long end = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1);
                boolean mobile = ((NetworkTemplate) args[0]).getMatchRule() == NetworkTemplate.MATCH_MOBILE;
                // Records one bucket spanning from two hours ago to one hour ago.
                history.recordData(end - TimeUnit.HOURS.toMillis(1), end, mobile ? 2000 : 400, mobile ? 1000 : 100);
            }
            // Methods with other return types get null.
            return method.getReturnType() == NetworkStatsHistory.class ? history : null;
        });
        return proxy(INetworkStatsService.class, (self, method, args) -> 
                method.getName().equals("openSessionForUsageStats") ? session : null);
    }

    /**
     * A dynamic proxy implementing only the given interface.
     */
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }
}
