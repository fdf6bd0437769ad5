/*
 * Starts the app as Android would, with Robolectric as its host and the stand-in browser installed,
 * and prints what a user sees and what the app launched: mvn -q test -Dtest=StartApp
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.browser.customtabs.TrustedWebUtils;

import com.elvirex.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() {
        StandInBrowser.install(true);
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ViewGroup root = app.findViewById(android.R.id.content);
        ViewGroup card = (ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        System.out.println("title: " + ((TextView) card.getChildAt(0)).getText());
        System.out.println("button: " + ((TextView) card.getChildAt(1)).getText());
        Intent launched = shadowOf(app).getNextStartedActivity();
        System.out.println("launched: " + (launched == null ? "nothing" : launched.getAction() + " "
            + launched.getData() + " package=" + launched.getPackage() + " trustedWebActivity="
            + launched.getBooleanExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY, false)));
    }
}
