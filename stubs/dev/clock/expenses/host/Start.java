// Stands in for a device launching the app: runs MainActivity under Robolectric and prints what the page side sees.
package dev.clock.expenses.host;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import dev.clock.expenses.MainActivity;

import java.io.InputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        System.out.println("backend: " + Backend.start());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = ShadowWebViewCompat.webView(activity);
        if (web == null) throw new IllegalStateException("no WebView");
        String url = shadowOf(web).getLastLoadedUrl();
        System.out.println("page: " + url);
        WebResourceResponse response = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url, true));
        InputStream data = response.getData();
        int bytes = data == null ? 0 : data.readAllBytes().length;
        // As Chromium reads it: no data is a 404, no status code a 200.
        int status = data == null ? 404 : response.getStatusCode() == 0 ? 200 : response.getStatusCode();
        System.out.println("asset loader: " + Uri.parse(url).getLastPathSegment() + " " + status + " "
                + response.getMimeType() + " " + bytes + " bytes");
        ShadowWebViewCompat.deliver(web, "{\"type\":\"native.ready\",\"id\":\"start\"}", MainActivity.LOCAL_ORIGIN, true);
        System.out.println("reply: " + String.join("\n       ", ShadowWebViewCompat.replies(web).messages));
    }

    /** A GET request for url as Chromium hands it to the WebViewClient. */
    public static WebResourceRequest request(String url, boolean mainFrame) {
        // Method, headers, redirect and gesture are fixed to GET, none, false and false here,
        // whereas a WebView fills them in from each actual request.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
