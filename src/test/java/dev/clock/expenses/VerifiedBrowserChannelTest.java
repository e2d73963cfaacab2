/*
 * Checks how VerifiedBrowserChannel opens a Custom Tabs session and asks for a postMessage
 * channel. A fake service is registered as Chrome's Custom Tabs service and handed out on bind. It
 * keeps the session callback, so the test can play browser events such as origin validation and
 * navigation, and it counts channel requests. The test shows that closing during a bind does not
 * leave a second connection. It also shows that a new session asks for a channel only after its
 * origin is validated.
 */
package dev.clock.expenses;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsService;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VerifiedBrowserChannelTest {
    /** The browser's Custom Tabs service: it keeps the session's callback and counts channel requests. */
    static final class Browser extends ICustomTabsService.Stub {
        /**
         * Set by the latest newSession; page() reads it after the bind callbacks have run.
         */
        ICustomTabsCallback page;
        int channelRequests;

        @Override public boolean warmup(long flags) { return true; }
        @Override public boolean newSession(ICustomTabsCallback callback) { page = callback; return true; }
        /**
         * Both variants with extras delegate to the plain ones, so sessions and channel requests
         * are recorded whichever form the channel uses.
         */
        @Override public boolean newSessionWithExtras(ICustomTabsCallback callback, Bundle extras) { return newSession(callback); }
        @Override public boolean mayLaunchUrl(ICustomTabsCallback callback, Uri url, Bundle extras, List<Bundle> bundles) { return true; }
        @Override public Bundle extraCommand(String command, Bundle args) { return null; }
        @Override public boolean updateVisuals(ICustomTabsCallback callback, Bundle bundle) { return true; }
        @Override public boolean requestPostMessageChannel(ICustomTabsCallback callback, Uri origin) { channelRequests++; return true; }
        @Override public boolean requestPostMessageChannelWithExtras(ICustomTabsCallback callback, Uri origin, Bundle extras) { return requestPostMessageChannel(callback, origin); }
        @Override public int postMessage(ICustomTabsCallback callback, String message, Bundle extras) { return CustomTabsService.RESULT_SUCCESS; }
        @Override public boolean validateRelationship(ICustomTabsCallback callback, int relation, Uri origin, Bundle extras) { return true; }
        @Override public boolean receiveFile(ICustomTabsCallback callback, Uri uri, int purpose, Bundle extras) { return true; }
        @Override public boolean isEngagementSignalsApiAvailable(ICustomTabsCallback callback, Bundle extras) { return false; }
        @Override public boolean setEngagementSignalsCallback(ICustomTabsCallback callback, IBinder engagement, Bundle extras) { return false; }
    }

    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final Browser browser = new Browser();
    /**
     * The channel gets a queue repository on the same activity and a callback that does nothing.
     */
    final VerifiedBrowserChannel channel = new VerifiedBrowserChannel(activity, new PendingQueueRepository(activity), () -> {});

    /**
     * Registers a Chrome service that answers the Custom Tabs connection action and makes
     * bindService return the fake binder.
     */
    @Before public void installChrome() {
        ComponentName chrome = new ComponentName("com.android.chrome", "Tabs");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(chrome);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(chrome, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(chrome, browser);
    }

    ICustomTabsCallback page() {
        // Runs the pending bind and session callbacks on the main looper before the recorded
        // callback is read.
        shadowOf(Looper.getMainLooper()).idle();
        return browser.page;
    }

    @Test public void closeDuringBindLetsTheLedgerOpenAgainAndANewSessionValidatesBeforeItsChannel() throws Exception {
        channel.open();
        channel.close();
        channel.open();
        // Opening, closing and opening again before the looper runs leaves exactly one bound
        // connection.
        assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
        // A successful validation of ORIGIN as an origin relation makes the channel launch ORIGIN
        // + "/?android=1".
        page().onRelationshipValidationResult(CustomTabsService.RELATION_USE_AS_ORIGIN, Uri.parse(VerifiedBrowserChannel.ORIGIN), true, null);
        assertEquals(VerifiedBrowserChannel.ORIGIN + "/?android=1", shadowOf(activity).getNextStartedActivity().getDataString());

        channel.close();
        channel.open();
        // After reopening, a finished navigation alone does not request a channel; the count is
        // still 0.
        page().onNavigationEvent(CustomTabsCallback.NAVIGATION_FINISHED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, browser.channelRequests);
        // Only the new session's successful validation leads to the single channel request.
        page().onRelationshipValidationResult(CustomTabsService.RELATION_USE_AS_ORIGIN, Uri.parse(VerifiedBrowserChannel.ORIGIN), true, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, browser.channelRequests);
    }
}
