// Stands in for Chromium's web message listener: keeps listeners per WebView, delivers page messages, collects replies.
package dev.clock.expenses.host;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = WebViewCompat.class, isInAndroidSdk = false)
public class ShadowWebViewCompat {
    private record Listener(Set<String> origins, WebViewCompat.WebMessageListener listener) { }

    /** What the app posted back to the page through a reply proxy. */
    public static final class Replies extends JavaScriptReplyProxy {
        public final List<String> messages = new ArrayList<>();
        @Override public void postMessage(String message) { messages.add(message); }
        @Override public void postMessage(byte[] message) { throw new UnsupportedOperationException(); }
    }

    private static final Map<WebView, Map<String, Listener>> LISTENERS = new WeakHashMap<>();
    private static final Map<WebView, Replies> REPLIES = new WeakHashMap<>();

    @Implementation
    protected static void addWebMessageListener(WebView view, String name, Set<String> origins,
            WebViewCompat.WebMessageListener listener) {
        LISTENERS.computeIfAbsent(view, v -> new LinkedHashMap<>()).put(name, new Listener(Set.copyOf(origins), listener));
    }

    @Implementation
    protected static void removeWebMessageListener(WebView view, String name) {
        Map<String, Listener> listeners = LISTENERS.get(view);
        if (listeners != null) listeners.remove(name);
    }

    /**
     * Hands a string message from a page of the given origin to every listener of the view whose
     * origin rules admit it, with the view's reply proxy; false when no listener took it.
     */
    public static boolean deliver(WebView view, String data, String origin, boolean mainFrame) {
        boolean delivered = false;
        for (Listener l : List.copyOf(LISTENERS.getOrDefault(view, Map.of()).values())) {
            if (!l.origins().contains("*") && !l.origins().contains(origin)) continue;
            l.listener().onPostMessage(view, new WebMessageCompat(data), Uri.parse(origin), mainFrame, replies(view));
            delivered = true;
        }
        return delivered;
    }

    public static Replies replies(WebView view) {
        return REPLIES.computeIfAbsent(view, v -> new Replies());
    }

    /** The first WebView in the activity's view tree, or null. */
    public static WebView webView(Activity activity) {
        return find(activity.getWindow().getDecorView());
    }

    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
