/*
 * Exercises MainActivity's WebView host under Robolectric. It checks what the client serves and
 * lets load, window inset padding, the message handshake and error replies, and saving and opening
 * documents through the system picker. It also covers external links and back navigation. Most
 * tests use a bare activity and drive its WebView shadows directly; the save and first back checks
 * go through Page to read replies as JSON.
 */
package dev.clock.expenses;

import static dev.clock.expenses.MainActivity.LOCAL_ORIGIN;
import static dev.clock.expenses.MainActivity.LOCAL_PAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dev.clock.expenses.host.ShadowWebViewCompat;
import dev.clock.expenses.host.Start;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {
    /**
     * Runs setup only, without sending native.ready, so no handshake has taken place.
     */
    private static MainActivity bare() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static boolean navigate(WebView web, String url, boolean main) {
        // True means the client handled the URL itself and the WebView does not load it. main is
        // passed through Start.request as the request's flag.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Start.request(url, main));
    }

    @Test
    public void openServesPageBlocksOthersAndPadsInsets() throws Exception {
        MainActivity activity = bare();
        WebView web = ShadowWebViewCompat.webView(activity);
        // The WebView starts on LOCAL_PAGE.
        assertEquals(LOCAL_PAGE, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The local page is served from within the app as text/html containing the LedgerNative
        // bridge name.
        WebResourceResponse page = client.shouldInterceptRequest(web, Start.request(LOCAL_PAGE, true));
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("LedgerNative"));
        // Any other request, whether from outside or an API path on the local origin, is answered
        // with 403.
        for (String other : new String[] {"https://example.com/x.js", LOCAL_ORIGIN + "/api/status"}) {
            assertEquals(403, client.shouldInterceptRequest(web, Start.request(other, true)).getStatusCode());
        }
        // A main-frame navigation to a local asset, query string included, is left to the WebView.
        // The same path through a request with main false is overridden.
        assertFalse(navigate(web, LOCAL_ORIGIN + "/assets/help.html?q=1", true));
        assertTrue(navigate(web, LOCAL_ORIGIN + "/assets/help.html", false));
        // Navigating to the origin root with a fragment is overridden, and the client reloads
        // LOCAL_PAGE with that fragment.
        assertTrue(navigate(web, LOCAL_ORIGIN + "/#ledger", true));
        assertEquals(LOCAL_PAGE + "#ledger", shadowOf(web).getLastLoadedUrl());
        View root = (View) web.getParent();
        // Top padding follows the 24 px system bar. With the keyboard shown, bottom padding
        // follows the 300 px IME inset rather than the bar's 48.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300))
                .setVisible(WindowInsets.Type.ime(), true).build());
        assertEquals(24, root.getPaddingTop());
        assertEquals(300, root.getPaddingBottom());
    }

    @Test
    public void handshakeComesFirstAndBadMessagesGetErrors() throws Exception {
        MainActivity activity = bare();
        WebView web = ShadowWebViewCompat.webView(activity);
        List<String> out = ShadowWebViewCompat.replies(web).messages;
        String ready = "{\"type\":\"native.ready\",\"id\":\"r1\"}";
        // A login before the handshake, and a ready message delivered with the flag false, both
        // get no reply and start no browser.
        ShadowWebViewCompat.deliver(web, "{\"type\":\"native.login\",\"id\":\"early\"}", LOCAL_ORIGIN, true);
        ShadowWebViewCompat.deliver(web, ready, LOCAL_ORIGIN, false);
        assertEquals(List.of(), out);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The first accepted ready is answered with android.hello version 1.
        ShadowWebViewCompat.deliver(web, ready, LOCAL_ORIGIN, true);
        assertEquals(List.of("{\"type\":\"android.hello\",\"version\":1}"), out);
        // An id containing a space makes the message vanish silently: no error reply is added.
        ShadowWebViewCompat.deliver(web, "{\"type\":\"native.http\",\"id\":\"bad id\",\"path\":\"/x\"}", LOCAL_ORIGIN, true);
        assertEquals(1, out.size());
        // An 11,600,000-character message gets the size error. A message without a type gets
        // native.error echoing its id.
        ShadowWebViewCompat.deliver(web, "{\"type\":\"native.ready\",\"pad\":\"" + "x".repeat(11_600_000) + "\"}", LOCAL_ORIGIN, true);
        ShadowWebViewCompat.deliver(web, "{\"id\":\"typeless\"}", LOCAL_ORIGIN, true);
        JSONObject big = new JSONObject(out.get(1)), typeless = new JSONObject(out.get(2));
        assertEquals("native.error", big.getString("type"));
        assertEquals("요청 크기 확인 필요", big.getString("message"));
        assertEquals("native.error", typeless.getString("type"));
        assertEquals("typeless", typeless.getString("id"));
    }

    @Test
    public void exportWritesTextToChosenDocument() throws Exception {
        Page page = Page.open();
        ShadowActivity shadow = shadowOf(page.activity);
        // The slash in the requested name is replaced by an underscore in the suggested document
        // title.
        page.send(new JSONObject().put("type", "native.file.save").put("id", "save1").put("name", "a/b.md").put("text", "지출 1,000원"));
        Intent create = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("a_b.md", create.getStringExtra(Intent.EXTRA_TITLE));
        // Registering an output stream for the chosen URI lets the test capture what the activity
        // writes there.
        Uri uri = Uri.parse("content://dev.clock.docs/save1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(page.activity.getContentResolver()).registerOutputStream(uri, written);
        // Returning OK with that URI makes the activity write the text as UTF-8 and reply
        // native.fileSaved with the request id.
        shadow.receiveResult(create, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("save1", page.last("native.fileSaved").getString("id"));
        assertEquals("지출 1,000원", written.toString(StandardCharsets.UTF_8));
        // Without a name, then cancelled, the request ends in a native.error for its id.
        page.send("{\"type\":\"native.file.save\",\"id\":\"save2\",\"text\":\"x\"}");
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("save2", page.last("native.error").getString("id"));
    }

    @Test
    public void importPassesOnlyContentUris() {
        MainActivity activity = bare();
        WebView web = ShadowWebViewCompat.webView(activity);
        List<Uri[]> chosen = new ArrayList<>();
        ValueCallback<Uri[]> callback = chosen::add;
        Uri doc = Uri.parse("content://dev.clock.docs/in.md");
        // Each pick goes through ACTION_OPEN_DOCUMENT. A content URI reaches the page's callback,
        // while a file URI results in null.
        for (Uri picked : new Uri[] {doc, Uri.parse("file:///sdcard/in.md")}) {
            assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null));
            Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
            shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(picked));
        }
        assertArrayEquals(new Uri[] {doc}, chosen.get(0));
        assertNull(chosen.get(1));
    }

    @Test
    public void httpsLinksOpenChromeOtherSchemesNothing() {
        MainActivity activity = bare();
        WebView web = ShadowWebViewCompat.webView(activity);
        // An https main-frame link is not loaded in the WebView; it is opened with an ACTION_VIEW
        // intent aimed at the browser package.
        assertTrue(navigate(web, "https://example.com/help", true));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.android.chrome", view.getPackage());
        assertEquals("https://example.com/help", view.getDataString());
        // Other schemes are overridden as well, but no activity is started for them.
        for (String url : new String[] {"http://example.com/", "intent://x#Intent;end", "mailto:a@example.com"}) {
            assertTrue(navigate(web, url, true));
        }
        // An https URL with main false is overridden and not opened. The null check confirms that
        // nothing at all was started after the first link.
        assertTrue(navigate(web, "https://example.com/frame", false));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backAsksConnectedPageElseHistoryElseFinishes() throws Exception {
        Page page = Page.open();
        // After the handshake, a back press is forwarded to the page as native.back. A second
        // press while one is unanswered sends nothing more, so three presses yield two native.back
        // messages.
        page.activity.onBackPressed();
        page.activity.onBackPressed();
        page.send("{\"type\":\"native.backHandled\",\"exit\":false}");
        assertFalse(page.activity.isFinishing());
        page.activity.onBackPressed();
        assertEquals(2, page.replies().stream().filter(r -> "native.back".equals(r.optString("type"))).count());
        // A reply with exit true makes the activity finish.
        page.send("{\"type\":\"native.backHandled\",\"exit\":true}");
        assertTrue(page.activity.isFinishing());

        // A bare activity without the handshake falls back to WebView history, and finishes once
        // there is none.
        MainActivity activity = bare();
        WebView web = ShadowWebViewCompat.webView(activity);
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
