/*
 * Stand-in for the phone's Custom Tabs browser, which can't be had here: install() registers, under
 * Robolectric, a browser package with an activity for VIEW of http(s) and, when asked, this
 * CustomTabsService, to which the app's binding is routed. It answers the calls the app makes.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public class StandInBrowser extends CustomTabsService {
    public static final String PACKAGE = "standin.browser";
    /** Cleared to have the browser refuse new sessions. */
    public boolean acceptSessions = true;

    /** Returns the browser's service, or null when customTabs is false and only a plain browser is installed. */
    public static StandInBrowser install(boolean customTabs) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName activity = new ComponentName(PACKAGE, PACKAGE + ".Browser");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        view.addDataScheme("https");
        pm.addActivityIfNotPresent(activity);
        pm.addIntentFilterForActivity(activity, view);
        if (!customTabs) return null;
        ComponentName service = new ComponentName(PACKAGE, StandInBrowser.class.getName());
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter(ACTION_CUSTOM_TABS_CONNECTION));
        Intent bind = new Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(PACKAGE);
        StandInBrowser browser = Robolectric.setupService(StandInBrowser.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, browser.onBind(bind));
        return browser;
    }

    @Override protected boolean warmup(long flags) { return true; }

    @Override protected boolean newSession(CustomTabsSessionToken session) { return acceptSessions; }

    @Override protected boolean mayLaunchUrl(CustomTabsSessionToken session, Uri url, Bundle extras,
            List<Bundle> otherLikelyBundles) { return false; }

    @Override protected Bundle extraCommand(String commandName, Bundle args) { return null; }

    @Override protected boolean updateVisuals(CustomTabsSessionToken session, Bundle bundle) { return false; }

    @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken session, Uri origin) { return false; }

    @Override protected int postMessage(CustomTabsSessionToken session, String message, Bundle extras) {
        return RESULT_FAILURE_DISALLOWED;
    }

    @Override protected boolean validateRelationship(CustomTabsSessionToken session, int relation, Uri origin,
            Bundle extras) { return false; }

    @Override protected boolean receiveFile(CustomTabsSessionToken session, Uri uri, int purpose, Bundle extras) {
        return false;
    }
}
