package com.veldetia.smpl.boot;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.veldetia.smpl.MainActivity;
import com.veldetia.smpl.MainScreenFixture;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.menu.SelfCareActivity;
import com.veldetia.smpl.menu.ShareActivity;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.net.JobRunner;
import com.veldetia.smpl.pojo.RegInfo;
import com.veldetia.smpl.registration.IntroActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Which screen SplashActivity opens for the account state and the launch intent; each case reads
 * the one activity it started.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void clean() {
        // JobRunner state is static, so jobs left by earlier test classes are cleared before the
        // first test.
        JobRunner.reset();
    }

    @After
    public void tearDown() {
        // Cleared after each test so pending tags from one test never satisfy another's
        // assertions.
        JobRunner.reset();
    }

    @Test
    public void launcherOpensTheScreenForTheAccount() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        assertEquals(IntroActivity.class.getName(), next(launcher).getComponent().getClassName());

        // An empty RegInfo is enough to count as registered and switch from the intro to the main
        // screen.
        Account.getInstance(app).regInfo = new RegInfo();
        assertEquals(MainActivity.class.getName(), next(launcher).getComponent().getClassName());
    }

    @Test
    public void launcherSendsARestrictedSubscriberToSelfCare() {
        // a number the operator restricts, registered through the app's jobs
        MainScreenFixture.registered("01890123456");
        assertTrue(Account.getInstance(app).isRestricted());
        Intent selfCare = next(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(SelfCareActivity.class.getName(), selfCare.getComponent().getClassName());
        // The flags are compared exactly, so any extra flag on the self-care intent fails this.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, selfCare.getFlags());
    }

    @Test
    public void deepLinksScheduleOrOpenWhatTheyName() {
        Account.getInstance(app).regInfo = new RegInfo();

        // a quota link only syncs when it comes from a browser
        next(link("https://localhost/quota"));
        assertFalse(JobRunner.pendingTags().contains(ClientNetworkJob.TYPE_FULL_SYNC));
        // The /s/x1/ prefix still resolves to the quota link; only the browsable one schedules the
        // sync.
        Intent main = next(link("https://localhost/s/x1/quota").addCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(JobRunner.pendingTags().contains(ClientNetworkJob.TYPE_FULL_SYNC));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        // A numeric path on localhost opens ShareActivity; the same path on another host falls
        // back to MainActivity.
        assertEquals(ShareActivity.class.getName(), next(link("https://localhost/31423")).getComponent().getClassName());
        // links of other hosts are not the app's
        assertEquals(MainActivity.class.getName(), next(link("https://example.com/31423")).getComponent().getClassName());

        next(link("https://localhost/unregister"));
        assertTrue(JobRunner.pendingTags().contains(ClientNetworkJob.TYPE_UNREG));
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /** Launches SplashActivity with the intent; returns the screen it opened (it finishes itself). */
    private Intent next(Intent intent) {
        // create() is enough: SplashActivity finishes during onCreate.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).create().get();
        assertTrue(splash.isFinishing());
        // getNextStartedActivity removes the intent it returns, so each call sees only this
        // launch's screen.
        return shadowOf(app).getNextStartedActivity();
    }
}
