package com.elvirex.app;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.browser.customtabs.TrustedWebUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInBrowser;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit builds a new test instance per test, so each test reads a fresh shadow of the
     * application that records its bind and unbind calls.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    /**
     * setup() runs the activity through create, start and resume; idling the main looper then runs
     * tasks posted on the way, such as the launch queued once the browser's service connects.
     */
    private static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static ViewGroup card(MainActivity activity) {
        ViewGroup root = activity.findViewById(android.R.id.content);
        return (ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
    }

    private static Button button(MainActivity activity) {
        return (Button) card(activity).getChildAt(1);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so two calls check two separate
     * launches; if nothing was started, the null intent fails the test. A plain launch only has to
     * lack a true trusted-web-activity extra.
     */
    private static void assertLaunched(MainActivity activity, boolean trusted) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://elvirex.com", intent.getDataString());
        assertEquals(trusted, intent.getBooleanExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY, false));
        if (trusted) assertEquals(StandInBrowser.PACKAGE, intent.getPackage());
    }

    /** Binds without a connection ever arriving: Robolectric connects inline, before the attempt is stored. */
    private ActivityController<MainActivity> startPending() {
        StandInBrowser.install(true);
        app.setBindServiceCallsOnServiceConnectedDirectly(true);
        ActivityController<MainActivity> controller = start();
        // While an attempt waits for its connection, the button stays disabled and nothing is
        // launched.
        assertFalse(button(controller.get()).isEnabled());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        return controller;
    }

    @Test public void screenShowsTitleAndEnabledButtonOnceConnected() {
        StandInBrowser.install(true);
        MainActivity activity = start().get();
        assertEquals("Elvirex", ((TextView) card(activity).getChildAt(0)).getText().toString());
        assertEquals("Marketplace", button(activity).getText().toString());
        assertTrue(button(activity).isEnabled());
    }

    @Test public void freshStartLaunchesTrustedWebActivityAndRecreationNothing() {
        StandInBrowser.install(true);
        assertLaunched(start().get(), true);
        // Passing a saved-state Bundle makes this look like a recreated activity, which must not
        // launch the site again.
        MainActivity recreated = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(recreated).getNextStartedActivity());
    }

    @Test public void buttonEndsEarlierAttemptAndOpensAgain() {
        StandInBrowser.install(true);
        MainActivity activity = start().get();
        assertLaunched(activity, true);
        // The first binding is kept so the test can check that the click released it.
        ServiceConnection first = app.getBoundServiceConnections().get(0);
        button(activity).performClick();
        assertTrue(app.getUnboundServiceConnections().contains(first));
        // The button stays off until the new attempt connects, which happens only when the looper
        // runs.
        assertFalse(button(activity).isEnabled());
        ShadowLooper.idleMainLooper();
        assertTrue(button(activity).isEnabled());
        assertLaunched(activity, true);
    }

    @Test public void withoutCustomTabsOpensPlainTab() {
        StandInBrowser.install(false);
        MainActivity activity = start().get();
        // With no Custom Tabs service registered, no binding is ever made.
        assertTrue(app.getBoundServiceConnections().isEmpty());
        assertLaunched(activity, false);
        assertTrue(button(activity).isEnabled());
    }

    @Test public void withoutBrowserShowsToast() {
        // checkActivities(true) makes startActivity throw when no activity resolves the intent,
        // and no browser is installed here.
        app.checkActivities(true);
        MainActivity activity = start().get();
        assertEquals(activity.getString(R.string.no_browser), ShadowToast.getTextOfLatestToast());
    }

    @Test public void timeoutFallsBackAndIgnoresLateConnection() {
        MainActivity activity = startPending().get();
        ServiceConnection connection = app.getBoundServiceConnections().get(0);
        // Advances the clock far enough for the pending attempt to expire, which the unbind and
        // plain launch below confirm.
        ShadowLooper.idleMainLooper(2500, MILLISECONDS);
        assertTrue(app.getUnboundServiceConnections().contains(connection));
        assertLaunched(activity, false);
        assertTrue(button(activity).isEnabled());
        // A connection arriving after the fallback must start nothing more.
        connection.onServiceConnected(null, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void disconnectBeforeConnectionFallsBack() {
        MainActivity activity = startPending().get();
        ServiceConnection connection = app.getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(null);
        assertTrue(app.getUnboundServiceConnections().contains(connection));
        assertLaunched(activity, false);
    }

    @Test public void refusedSessionFallsBackToPlainTab() {
        // newSession returns false, so the binding is released after the refusal, leaving none
        // bound and one unbound.
        StandInBrowser.install(true).acceptSessions = false;
        MainActivity activity = start().get();
        assertTrue(app.getBoundServiceConnections().isEmpty());
        assertEquals(1, app.getUnboundServiceConnections().size());
        assertLaunched(activity, false);
    }

    @Test public void destroyReleasesPendingAndHeldBindings() {
        ActivityController<MainActivity> pending = startPending();
        ServiceConnection connection = app.getBoundServiceConnections().get(0);
        pending.destroy();
        assertTrue(app.getUnboundServiceConnections().contains(connection));
        // After destroy, the pending attempt's expiry must launch nothing.
        ShadowLooper.idleMainLooper(2500, MILLISECONDS);
        assertNull(shadowOf(pending.get()).getNextStartedActivity());

        // Connections now arrive through the looper again, so this second start ends up holding
        // its binding, and destroy must release it.
        app.setBindServiceCallsOnServiceConnectedDirectly(false);
        ActivityController<MainActivity> held = start();
        ServiceConnection second = app.getBoundServiceConnections().get(0);
        held.destroy();
        assertTrue(app.getUnboundServiceConnections().contains(second));
    }
}
