/*
 * Robolectric tests that start the app through Host and check what the page's bridge would see.
 * They check the launch page, that both plug-in service names resolve to their classes, that the
 * screensaver actions flip the window's keep-screen-on flag, and that unknown actions are refused.
 * Each test gets a fresh Host, so window flags set in one test do not carry into another.
 */
package cz.obrirel.seznam;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cz.renlelio.cordova.androidplayerplugin.AndroidPlayerPlugin;
import cz.renlelio.cordova.androidscreensaverplugin.AndroidScreensaverPlugin;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private static final String SCREENSAVER = "AndroidScreensaverPlugin";

    /**
     * Rebuilt before every test, so each test starts from a newly created activity and web view.
     */
    private Host host;

    @Before
    public void start() throws Exception {
        host = new Host();
    }

    @Test
    public void startsWithTheLaunchPageAndServesBothPlugins() {
        assertTrue(host.webView.getUrl().endsWith("/index.html"));
        assertTrue(host.webView.getPluginManager().getPlugin("AndroidPlayerPlugin") instanceof AndroidPlayerPlugin);
        assertTrue(host.webView.getPluginManager().getPlugin(SCREENSAVER) instanceof AndroidScreensaverPlugin);
    }

    @Test
    public void screensaverOffKeepsTheScreenOnAndOnLetsItSleep() throws Exception {
        Host.assertOk("Screensaver has been successfully disabled.", host.exec(SCREENSAVER, "off", "[]"));
        assertTrue(keepsScreenOn());

        Host.assertOk("Screensaver has been successfully enabled.", host.exec(SCREENSAVER, "on", "[]"));
        assertFalse(keepsScreenOn());
    }

    @Test
    public void unknownActionsAreRefused() throws Exception {
        // Host.exec returns null when execute reports the action as not handled, which is how a
        // refused action shows here.
        assertNull(host.exec(SCREENSAVER, "toggle", "[]"));
        assertNull(host.exec("AndroidPlayerPlugin", "volume", "[]"));
    }

    private boolean keepsScreenOn() {
        // The keep-screen-on state is one bit among the window's flags, so it is masked out rather
        // than compared as a whole.
        int flags = host.activity.getWindow().getAttributes().flags;
        return (flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
