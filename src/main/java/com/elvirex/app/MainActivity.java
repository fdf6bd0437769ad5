/*
 * Shows a launcher screen with a title and one button, and tries to open the marketplace address
 * as a Trusted Web Activity through a browser that supports Custom Tabs. This happens on a fresh
 * start and again on each button press. openLive binds to that browser's Custom Tabs service,
 * disables the button and arms a timeout. The connection callback then launches the Trusted Web
 * Activity, or falls back to openFallback, which opens the same address in a plain Custom Tab or
 * shows a toast. The browserConnection field marks the current attempt, and closeBrowserConnection
 * cancels the timeout and unbinds it.
 */
package com.elvirex.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

public final class MainActivity extends Activity {
    /**
     * Time the browser's service has to connect before the attempt is dropped in favour of the
     * plain Custom Tab.
     */
    private static final long BROWSER_TIMEOUT_MS = 2500;
    private static final int NAVY = Color.rgb(20, 44, 70);

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * It unbinds before falling back, so a late connection callback no longer matches
     * browserConnection and is ignored.
     */
    private final Runnable browserTimeout = new Runnable() {
        @Override public void run() {
            closeBrowserConnection();
            openFallback();
        }
    };
    /**
     * Set only after a successful bind and cleared on unbind; callbacks compare against it by
     * identity to tell the current attempt from abandoned ones.
     */
    private CustomTabsServiceConnection browserConnection;
    /**
     * Disabled while a connection is pending, so taps cannot start overlapping attempts.
     */
    private Button live;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Must run before the post below, which reads the live field; state is non-null on
        // recreation, so the automatic launch happens only on a fresh start.
        showLauncher();
        // Open Marketplace automatically on a fresh start, once the layout is up.
        if (state == null) live.post(new Runnable() {
            @Override public void run() {
                if (!isFinishing()) openLive();
            }
        });
    }

    private void showLauncher() {
        LinearLayout root = screen();
        root.setGravity(Gravity.CENTER);
        int pad = dp(24);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText(R.string.app_name);
        title.setTextColor(NAVY);
        title.setTextSize(28f);
        title.setGravity(Gravity.CENTER);
        card.addView(title);
        live = marketplaceButton();
        card.addView(live);
        root.addView(card, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private LinearLayout screen() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Keep the content clear of the status and navigation bars.
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets i) {
                v.setPadding(i.getSystemWindowInsetLeft(), i.getSystemWindowInsetTop(),
                    i.getSystemWindowInsetRight(), i.getSystemWindowInsetBottom());
                return i;
            }
        });
        return root;
    }

    private Button marketplaceButton() {
        Button b = new Button(this);
        b.setText(R.string.marketplace);
        b.setTextColor(NAVY);
        b.setTextSize(16f);
        b.setAllCaps(false);
        b.setMinimumHeight(dp(48));
        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openLive(); }
        });
        return b;
    }

    private int dp(int value) {
        // For example, 48 dp at density 2.75 gives 132 px after rounding.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void openLive() {
        // Ends any earlier attempt so only one binding and one pending timeout exist at a time.
        closeBrowserConnection();
        // Null means no installed browser supports Custom Tabs, so the plain fallback is tried
        // directly.
        String browserPackage = CustomTabsClient.getPackageName(this, null);
        if (browserPackage == null) {
            openFallback();
            return;
        }
        CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
            @Override public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                // Ignore callbacks from an abandoned attempt (for example a slow timeout).
                if (browserConnection != this) return;
                handler.removeCallbacks(browserTimeout);
                // Re-enable the button once the browser has connected.
                live.setEnabled(true);
                client.warmup(0);
                // A null session skips the Trusted Web Activity and goes to the fallback below.
                CustomTabsSession session = client.newSession(null);
                if (session != null) {
                    try {
                        new TrustedWebActivityIntentBuilder(marketplaceUri()).build(session)
                            .launchTrustedWebActivity(MainActivity.this);
                        return;
                    } catch (ActivityNotFoundException ignored) {
                        // Continue to the generic custom-tab/browser fallback below.
                    }
                }
                // Reached when there is no session or the launch failed; the binding is released
                // before the plain tab opens.
                closeBrowserConnection();
                openFallback();
            }

            @Override public void onServiceDisconnected(ComponentName name) {
                // A disconnect while the button is still disabled means the service never
                // connected, so it is handled like the timeout.
                if (browserConnection == this && !live.isEnabled()) browserTimeout.run();
            }
        };
        // On a failed bind nothing is stored and no timeout is armed.
        if (!CustomTabsClient.bindCustomTabsService(this, browserPackage, connection)) {
            openFallback();
            return;
        }
        browserConnection = connection;
        live.setEnabled(false);
        handler.postDelayed(browserTimeout, BROWSER_TIMEOUT_MS);
    }

    private Uri marketplaceUri() {
        return Uri.parse(getString(R.string.live_origin));
    }

    private void openFallback() {
        // Any pending attempt has ended by this point, so the button is usable again.
        live.setEnabled(true);
        try {
            new CustomTabsIntent.Builder().build().launchUrl(this, marketplaceUri());
        } catch (ActivityNotFoundException ignored) {
            // No browser can handle the URL.
            Toast.makeText(this, R.string.no_browser, Toast.LENGTH_LONG).show();
        }
    }

    private void closeBrowserConnection() {
        // Cancelled first so the timeout cannot fire after the connection is gone.
        handler.removeCallbacks(browserTimeout);
        if (browserConnection != null) {
            unbindService(browserConnection);
            // Clearing the field makes repeated calls harmless and makes late callbacks fail the
            // identity check.
            browserConnection = null;
        }
    }

    @Override protected void onDestroy() {
        // Releases a pending or connected binding so it does not outlive the activity.
        closeBrowserConnection();
        super.onDestroy();
    }
}
