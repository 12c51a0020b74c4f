/*
 * Tests the proxy switch, ProxyService and the start-up work of MainActivity under Robolectric,
 * mostly by reading the commands Utils logs under "PP". Utils logs each command before running it,
 * so its exact text can be checked whatever the shell does. await polls for results of background
 * work, and drawnResource reports which drawable resource a toggle's background came from. Asset
 * installation is keyed by the version preference "1.0". An "isRunning" flag left set while
 * ProxyService is not working triggers recovery at the next start.
 */
package com.jalratec.proxymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ToggleButton;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Proxy on/off, the service, and the asset install and recovery that run at start. */
@RunWith(RobolectricTestRunner.class)
public class ProxyTest {
    /**
     * The directory where ProxyService and Utils run proxy.sh and iptables from.
     */
    private static final String DIR = "/data/data/com.jalratec.proxymanager/";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Matches whole messages, so the "su -c " or "sh -c " prefix must be part of the expected
     * string.
     */
    static boolean logged(String message) {
        return ShadowLog.getLogsForTag("PP").stream().anyMatch(item -> item.msg.equals(message));
    }

    /**
     * Polls up to 500 times with 20 ms between polls, about 10 s in all. The final assertTrue
     * fails the test if the condition never holds.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    static int drawnResource(ToggleButton toggle) {
        return shadowOf(toggle.getBackground()).getCreatedFromResId();
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Runs onCreate and then onStartCommand with flags 0 and startId 1, so the service's commands
     * run synchronously.
     */
    private ServiceController<ProxyService> startService() {
        return Robolectric.buildService(ProxyService.class).create().startCommand(0, 1);
    }

    @Test
    public void proxyToggleAndRowStartAndStopTheService() {
        prefs.edit().putString("host", "203.0.113.22").putString("port", "8080").commit();
        MainActivity activity = start();
        ToggleButton toggle = activity.findViewById(R.id.proxy_toggle);

        // Robolectric only records the started service intent. The click is expected to set
        // isRunning and switch the toggle to on.
        toggle.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ProxyService.class.getName(), started.getComponent().getClassName());
        assertTrue(prefs.getBoolean("isRunning", false));
        assertTrue(toggle.isChecked());
        assertEquals(R.drawable.on, drawnResource(toggle));

        // The recorded intent does not run the service, so it is started by hand before the row
        // click stops it and destroy tears it down.
        ServiceController<ProxyService> service = startService();
        activity.findViewById(R.id.show_enable_proxy).performClick();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(ProxyService.class.getName(), stopped.getComponent().getClassName());
        assertFalse(prefs.getBoolean("isRunning", true));
        assertFalse(toggle.isChecked());
        assertEquals(R.drawable.off, drawnResource(toggle));
        service.destroy();
    }

    @Test
    public void proxyWithAHostNameIsRefused() {
        prefs.edit().putString("host", "proxy.example").putString("port", "8080").commit();
        MainActivity activity = start();
        // isRunning is set after start to show that a refused host name also clears it and starts
        // no service.
        prefs.edit().putBoolean("isRunning", true).commit();
        activity.findViewById(R.id.proxy_toggle).performClick();
        assertEquals(activity.getString(R.string.invalidhost), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("isRunning", true));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serviceRoutesThroughTheStoredProxyWhileStarted() {
        // isAuth is unset, so the stored user and password are left off the first start command
        // and are appended only on the later run with isAuth true.
        prefs.edit().putString("host", "203.0.113.22").putString("port", "1080").putString("proxyType", "socks5")
                .putString("user", "alice").putString("password", "secret").commit();
        ServiceController<ProxyService> service = startService();
        assertTrue(Utils.isWorked());
        assertTrue(logged("su -c " + DIR + "proxy.sh start socks5 203.0.113.22 1080"));
        assertTrue(logged("su -c " + DIR + "iptables -t nat -A OUTPUT -p tcp -d 203.0.113.22 -j RETURN"));
        // 8123 is ProxyService.REDSOCKS_PORT. TCP to the proxy host returns first, and all other
        // TCP is redirected there.
        assertTrue(logged("su -c " + DIR + "iptables -t nat -A OUTPUT -p tcp -j REDIRECT --to-ports 8123"));
        service.destroy();
        assertFalse(Utils.isWorked());
        // Teardown flushes the whole nat OUTPUT chain and then stops proxy.sh.
        assertTrue(logged("su -c " + DIR + "iptables -t nat -F OUTPUT"));
        assertTrue(logged("su -c " + DIR + "proxy.sh stop"));

        prefs.edit().putBoolean("isAuth", true).commit();
        startService().destroy();
        assertTrue(logged("su -c " + DIR + "proxy.sh start socks5 203.0.113.22 1080 alice secret"));
    }

    @Test
    public void firstStartOfAVersionInstallsTheAssetsOnce() throws Exception {
        start();
        // The first start installs the assets in the background and marks it done with the "1.0"
        // preference. The second start finds the flag set, and within 300 ms logs no install.
        await(() -> prefs.getBoolean("1.0", false));
        assertTrue(logged("name=proxy.sh"));
        assertTrue(logged("sh -c chmod 755 " + DIR + "proxy.sh"));
        assertTrue(logged("sh -c chmod 755 " + DIR + "iptables"));

        // Clears the logs so the check below sees only the second start.
        ShadowLog.reset();
        start();
        Thread.sleep(300);
        assertFalse(logged("name=proxy.sh"));
    }

    @Test
    public void startAfterAnUncleanStopRecovers() throws Exception {
        // isRunning is set with no service working to mimic an unclean stop. With "1.0" already
        // set, the install logged below must come from recovery.
        prefs.edit().putBoolean("1.0", true).putBoolean("isRunning", true).commit();
        start();
        // isRunning is cleared during start itself, while the chmod of tproxy is awaited because
        // it runs in the background.
        assertFalse(prefs.getBoolean("isRunning", true));
        await(() -> logged("sh -c chmod 755 " + DIR + "tproxy"));
        // Recovery stops the service, runs the same two teardown commands as onDestroy, and
        // reinstalls the assets.
        assertEquals(ProxyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(logged("su -c " + DIR + "iptables -t nat -F OUTPUT"));
        assertTrue(logged("su -c " + DIR + "proxy.sh stop"));
        assertTrue(logged("name=proxy.sh"));

        // While the service is actually working, a start leaves isRunning true and does not
        // recover.
        ServiceController<ProxyService> service = startService();
        start();
        assertTrue(prefs.getBoolean("isRunning", false));
        service.destroy();
    }
}
