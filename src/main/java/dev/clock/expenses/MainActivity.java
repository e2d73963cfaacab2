/*
 * Hosts a web UI served from the app's assets in a restricted WebView and connects it to native
 * features: notification collection consent and scope, browser-based sign-in, an on-device model
 * for monthly reviews, and file import and export. Page messages arrive through a web message
 * listener and are handed to LocalLedgerBridge, which calls back into this activity through its
 * Host methods; replies and events go back out through the same bridge. Lifecycle flags gate the
 * work: resumed controls polling and model use, authEpoch discards stale sign-in results, and
 * backPending, saveId and importer each track one outstanding request. onCreate builds queue,
 * sessions and bridge before the WebView, since every WebView callback uses them.
 */
package dev.clock.expenses;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the bridge's Host interface, so requests decoded by LocalLedgerBridge are dispatched
 * to the public methods below and answered with bridge.emit, bridge.event or bridge.error under
 * the request id.
 */
public final class MainActivity extends Activity implements LocalLedgerBridge.Host {
  /**
   * LOCAL_ORIGIN is the domain the androidx asset loader serves from; localDocument and the
   * message listener both compare against it, so native access is given only to pages served from
   * the app's assets.
   */
  public static final String LOCAL_ORIGIN = "https://appassets.androidplatform.net";
  public static final String LOCAL_PAGE = LOCAL_ORIGIN + "/assets/index.html";
  /**
   * Request codes that let onActivityResult tell the file picker result from the save-document
   * result; they only need to differ.
   */
  private static final int IMPORT = 41;
  private static final int EXPORT = 42;

  private final Handler main = new Handler(Looper.getMainLooper());

  private WebView web;
  private boolean destroyed;

  /**
   * Holds the WebView file chooser callback until the picker returns; WebView expects each
   * callback to be answered, with null on cancel, which is why a stale one is answered before it
   * is replaced.
   */
  private ValueCallback<Uri[]> importer;
  private LocalLedgerBridge bridge;
  private NativeSessionStore sessions;
  private PendingQueueRepository queue;
  private ForegroundNanoParser nano;
  private MonthlyReviewCoordinator monthlyReviewer;
  /**
   * Stays "checking" until an availability check or download reports a state; monthly reviews
   * require exactly "available".
   */
  private String nanoState = "checking";
  /**
   * Set while an availability check or model download is running, so a second one is not started
   * on top of it.
   */
  private boolean nanoBusy;
  private AlertDialog assistDialog;
  private boolean backPending;
  /**
   * Incremented on cancel, on each new token exchange and on destroy; a token-exchange callback
   * compares the value it captured and drops its result when they differ.
   */
  private long authEpoch;
  /**
   * saveId and saveText describe the single pending export; while saveId is non-null a second
   * export request is rejected.
   */
  private String saveId;
  private String saveText;
  private boolean resumed;

  // Pushes the pending queue to the page periodically while in the foreground.
  private final Runnable poll = new Runnable() {
    @Override public void run() {
      // Checking resumed ends the chain if a run was already queued when the activity paused;
      // onResume removes the callback before posting, so only one chain runs.
      if (resumed) {
        bridge.sendQueue();
        main.postDelayed(this, 1800);
      }
    }
  };

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    queue = new PendingQueueRepository(this);
    sessions = new NativeSessionStore(this);
    // If the stored scope is ready and the session proves it, informational notices are excluded
    // for that account and ledger; any exception only records an error text in the queue and
    // startup continues.
    try {
      JSONObject scope = queue.scope();
      if (scope.optBoolean("ready") && sessions.provesScope(scope.optString("accountId"), scope.optString("ledgerId"))) {
        queue.excludeInformationalNotices(scope.optString("accountId"), scope.optString("ledgerId"));
      }
    } catch (Exception ignored) {
      queue.error("알림 목록 확인 필요");
    }
    bridge = new LocalLedgerBridge(queue, sessions, this);
    nano = new ForegroundNanoParser(this);
    // Adapts ForegroundNanoParser to the coordinator: generation goes to nano.monthlyReview with
    // the callback's complete method, and cancel goes to nano.cancel.
    MonthlyReviewCoordinator.Engine monthlyEngine = new MonthlyReviewCoordinator.Engine() {
      @Override
      public void generate(List<MonthlyReviewContract.Fact> facts,
          MonthlyReviewCoordinator.Callback callback) {
        nano.monthlyReview(facts, callback::complete);
      }

      @Override public void cancel() {
        nano.cancel();
      }
    };
    // Lets the coordinator ask whether a review for an account and ledger may still run, and turns
    // its output into a native.monthlyReviewResult event; a JSON failure becomes an error reply
    // under the same id.
    MonthlyReviewCoordinator.Host monthlyHost = new MonthlyReviewCoordinator.Host() {
      @Override
      public boolean active(String accountId, String ledgerId) {
        return monthlyReviewActive(accountId, ledgerId);
      }

      @Override
      public void result(String id, String month, JSONArray sentences, String status) {
        try {
          bridge.emit(new JSONObject()
              .put("type", "native.monthlyReviewResult")
              .put("id", id)
              .put("month", month)
              .put("sentences", sentences)
              .put("message", status));
        } catch (Exception ignored) {
          bridge.error(id, "월 리뷰 확인 필요");
        }
      }
    };
    monthlyReviewer = new MonthlyReviewCoordinator(monthlyEngine, monthlyHost);
    // Without stored consent, collection is switched off before any page loads.
    if (!consented()) queue.enabled(false);
    // The page has no channel to native code without the web message listener, so a dialog closes
    // the activity and WebView setup is skipped; web then stays null, which onDestroy and
    // requestBack check.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      new AlertDialog.Builder(this)
          .setMessage("Android System WebView 업데이트 필요")
          .setPositiveButton("닫기", (dialog, which) -> finish())
          .show();
      return;
    }
  
    web = new WebView(this);
    WebSettings settings = web.getSettings();
    // JavaScript and DOM storage are what the page needs; file and content access, mixed content,
    // pop-up windows, geolocation and remote debugging are all turned off.
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setSupportMultipleWindows(false);
    settings.setGeolocationEnabled(false);
    settings.setMediaPlaybackRequiresUserGesture(true);
    WebView.setWebContentsDebuggingEnabled(false);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
  
    // Maps the /assets/ path under LOCAL_ORIGIN to the app's asset folder; anything else is
    // answered by blocked() in shouldInterceptRequest.
    WebViewAssetLoader assets = new WebViewAssetLoader.Builder()
        .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
        .build();
  
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      WebViewCompat.addWebMessageListener(web, "LedgerNative", Set.of(LOCAL_ORIGIN),
          (view, message, source, mainFrame, reply) -> {
            // Only accept string messages from the main frame of a local page.
            if (view != web || !mainFrame || !LOCAL_ORIGIN.equals(source.toString())
                || message.getType() != WebMessageCompat.TYPE_STRING || !localDocument(web.getUrl())) return;
            // reply::postMessage is passed so the bridge answers on the same reply channel the
            // message came in on.
            bridge.accept(message.getData(), reply::postMessage);
          });
    }
    web.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // A request the asset loader cannot serve gets an empty 403 reply instead of being loaded
        // from the network.
        WebResourceResponse response = assets.shouldInterceptRequest(request.getUrl());
        return response != null ? response : blocked();
      }
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Subframe navigations are always cancelled; only top-level loads go on to the checks
        // below.
        if (!request.isForMainFrame()) return true;
        if (localDocument(uri.toString())) return false;
        // The bare origin root is sent to the index page with its fragment kept, so a root URL
        // ending in #x loads LOCAL_PAGE#x.
        if (LOCAL_ORIGIN.equals(origin(uri)) && "/".equals(uri.getPath())) {
          view.loadUrl(LOCAL_PAGE + (uri.getFragment() == null ? "" : "#" + uri.getFragment()));
          return true;
        }
        // Other https links open outside the app; every other scheme is dropped because true is
        // returned either way.
        if ("https".equals(uri.getScheme())) external(uri);
        return true;
      }
      @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
        // The bridge is told of every page start, and a non-local document that got this far is
        // stopped.
        bridge.navigation();
        if (!localDocument(url)) view.stopLoading();
      }
      // Detaches and destroys the dead view and nulls web so later code skips it, then recreates
      // the activity; returning true tells WebView the app has handled the loss.
      @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        bridge.navigation();
        web = null;
        ((ViewGroup) view.getParent()).removeView(view);
        view.destroy();
        toast("화면 다시 여는 중 · 저장된 기록 유지");
        recreate();
        return true;
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
          FileChooserParams params) {
        // A previous unanswered callback is answered with null before being replaced; if no picker
        // can be launched, the new one is answered with null too, and returning true claims the
        // request either way.
        if (importer != null) importer.onReceiveValue(null);
        importer = callback;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
              "text/plain", "text/markdown", "application/json", "application/octet-stream"});
        try { startActivityForResult(intent, IMPORT); }
        catch (RuntimeException e) {
          importer.onReceiveValue(null);
          importer = null;
          toast("파일 선택 앱 필요");
        }
        return true;
      }
    });
  
    FrameLayout root = new FrameLayout(this);
    root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      // From API 30, the padding covers system bars and the display cutout, and the bottom uses
      // the larger of the bar and the visible keyboard, so the IME never covers the page; for
      // example, bar 48 and keyboard 900 give a bottom padding of 900.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        int keyboard = insets.isVisible(WindowInsets.Type.ime()) ? insets.getInsets(WindowInsets.Type.ime()).bottom : 0;
        view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard));
        return WindowInsets.CONSUMED;
      }
      // Older versions pad with the system window insets, which already include the keyboard under
      // adjustResize-style handling.
      view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets.consumeSystemWindowInsets();
    });
    setContentView(root);
    // Forces a first inset pass so the padding is applied before any later inset change.
    root.requestApplyInsets();
    web.loadUrl(LOCAL_PAGE);
    // Handles a sign-in redirect that launched the activity; onNewIntent covers redirects that
    // arrive while it is running.
    handleAuth(getIntent());
    // From Android 13, back gestures come through the dispatcher; older versions reach requestBack
    // through onBackPressed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher()
        .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::requestBack);
  }

  static String origin(Uri uri) {
    return uri.getScheme() + "://" + uri.getAuthority();
  }

  /**
   * Matches only the two asset pages on LOCAL_ORIGIN, ignoring query and fragment; null gives
   * false.
   */
  static boolean localDocument(String value) {
    if (value == null) return false;
    Uri uri = Uri.parse(value);
    return LOCAL_ORIGIN.equals(origin(uri)) && ("/assets/index.html".equals(uri.getPath())
        || "/assets/help.html".equals(uri.getPath()));
  }

  private static WebResourceResponse blocked() {
    return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
        Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
  }

  /**
   * Tries one fixed browser package first, then any browsable handler; it returns false with a
   * toast when neither exists, and login relies on that result.
   */
  private boolean external(Uri uri) {
    Intent intent = new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE);
    try {
      startActivity(new Intent(intent).setPackage("com.android.chrome"));
      return true;
    } catch (ActivityNotFoundException ignored) {
      try { startActivity(intent); return true; }
      catch (ActivityNotFoundException e) { toast("외부 브라우저로 Google 연결 필요"); return false; }
    }
  }

  @Override public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent keeps getIntent pointing at the newest intent, whose data handleAuth then clears.
    setIntent(intent);
    handleAuth(intent);
  }

  @Override public void onResume() {
    super.onResume();
    // resumed must be true before refreshNanoAvailability, which returns early while paused.
    resumed = true;
    if (nano != null) {
      nano.setForeground(true);
      refreshNanoAvailability();
    }
    if (bridge == null) return;
    // Readiness is re-evaluated on every resume, for example after the user returns from the
    // listener settings screen.
    scopeReady();
    bridge.event("native.resume");
    bridge.event("native.notificationsChanged");
    // Removing before posting keeps a single poll chain when onResume runs more than once.
    main.removeCallbacks(poll);
    main.post(poll);
  }

  @Override public void onPause() {
    resumed = false;
    // Pausing cancels any monthly review and clears nanoBusy, so an interrupted check can run
    // again on the next resume.
    reviewInvalidated();
    if (nano != null) nano.setForeground(false);
    nanoBusy = false;
    main.removeCallbacks(poll);
    super.onPause();
  }

  @Override public void onDestroy() {
    // destroyed and the incremented authEpoch make any pending token-exchange callback return
    // without touching the torn-down activity.
    destroyed = true;
    authEpoch++;
    main.removeCallbacksAndMessages(null);
    if (assistDialog != null) assistDialog.dismiss();
    if (bridge != null) bridge.close();
    if (nano != null) nano.close();
    if (importer != null) importer.onReceiveValue(null);
    if (web != null) {
      if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
        WebViewCompat.removeWebMessageListener(web, "LedgerNative");
      }
      web.destroy();
    }
    super.onDestroy();
  }

  @Override public void login(String id, String purpose) {
    try {
      // Only these three purposes are accepted; anything else falls through to the error reply.
      if (!Set.of("connect", "reconnect", "switch").contains(purpose)) {
        throw new IllegalArgumentException();
      }
      // Any earlier attempt is cancelled first; a switch also clears the scope, the upload worker
      // and the session before a new attempt begins.
      cancelAuthentication();
      if ("switch".equals(purpose)) {
        queue.setScope("", "", "", false);
        NotificationUploadWorker.cancel(this);
        sessions.clear();
        bridge.authChanged("계정 전환 중");
      }
      // The attempt's challenge and state go into the URL; the matching verifier is later looked
      // up by state in handleAuth.
      NativeSessionStore.Attempt attempt = sessions.begin();
      Uri uri = Uri.parse("https://api.example/auth/native").buildUpon()
          .appendQueryParameter("challenge", attempt.challenge())
          .appendQueryParameter("state", attempt.state())
          .appendQueryParameter("purpose", purpose)
          .build();
      // If no browser can open the URL, the error reply replaces the loginStarted event.
      if (!external(uri)) throw new IllegalStateException();
      bridge.emit(new JSONObject().put("type", "native.loginStarted").put("id", id));
    } catch (Exception e) {
      bridge.error(id, "Google 연결 준비 실패 · 다시 연결");
    }
  }

  @Override public void cancelAuthentication() throws Exception {
    // Incrementing authEpoch drops the result of any exchange already in flight.
    authEpoch++;
    sessions.cancelAuthentication();
    bridge.cancelTokenExchanges();
  }

  private void handleAuth(Intent intent) {
    Uri uri = intent == null ? null : intent.getData();
    if (uri == null) return;
    // Clearing the data first means the same redirect is not processed again if handleAuth runs on
    // this intent later.
    intent.setData(null);
    try {
      if (!"devclockexpenses".equals(uri.getScheme()) || !"auth".equals(uri.getHost()) ||
          uri.getPort() != -1 || uri.getUserInfo() != null || uri.getFragment() != null ||
          (uri.getPath() != null && !uri.getPath().isEmpty()) ||
          uri.getQueryParameters("state").size() != 1) {
        throw new IllegalArgumentException();
      }
      String state = uri.getQueryParameter("state");
      if (state == null || !state.matches("[A-Za-z0-9_-]{43}")) throw new IllegalArgumentException();
      // The state is consumed before the error parameter is checked, so a cancelled sign-in still
      // uses up its attempt.
      NativeSessionStore.Authentication authentication = sessions.consumeAuthentication(state);
      if (uri.getQueryParameter("error") != null) {
        bridge.authChanged("Google 연결 취소 · 기존 기록 유지");
        return;
      }
      // The code must be one value of 20 to 200 URL-safe characters, and the query may hold only
      // code and state.
      String code = uri.getQueryParameter("code");
      if (code == null || !code.matches("[A-Za-z0-9_-]{20,200}") ||
          uri.getQueryParameters("code").size() != 1 ||
          !uri.getQueryParameterNames().equals(Set.of("code", "state"))) {
        throw new IllegalArgumentException();
      }
      // The epoch captured here is compared in the callback; a later login, cancel or destroy
      // changes authEpoch and the result is ignored.
      long epoch = ++authEpoch;
      bridge.tokenExchange(code, authentication.verifier(), result -> {
        // Ignore results of sign-ins that were superseded or cancelled meanwhile.
        if (destroyed || epoch != authEpoch) return;
        try {
          if (result.status() != 200) throw new IllegalStateException();
          JSONObject token = new JSONObject(result.body());
          // A false result from authenticatedIfCurrent returns silently; success resets the stored
          // scope to empty and not ready.
          if (!sessions.authenticatedIfCurrent(authentication, token.getString("token"),
              token.getString("accountId"), token.optString("email"))) return;
          queue.setScope("", "", "", false);
          bridge.authChanged("Google 연결 완료");
        } catch (Exception ignored) { bridge.authChanged("Google 연결 실패 · 다시 연결"); }
      });
    } catch (Exception ignored) {
      bridge.authChanged("로그인 요청 확인 실패 · 다시 연결");
    }
  }

  private boolean accessGranted() {
    return NotificationCollectionConsent.accessGranted(this);
  }

  private boolean consented() {
    return NotificationCollectionConsent.consented(this);
  }

  private boolean setupAsked() {
    return NotificationCollectionConsent.asked(this);
  }

  @Override public void scopeReady() {
    // Any running monthly review is cancelled, since its scope check may no longer hold.
    reviewInvalidated();
    try {
      JSONObject scope = queue.scope();
      // Collection is enabled only with consent, listener access, a ready scope and a session that
      // proves it; then the listener is asked to rebind and the upload worker is scheduled,
      // otherwise the worker is cancelled.
      boolean ready = consented() && accessGranted() && scope.optBoolean("ready") &&
          sessions.provesScope(scope.optString("accountId"), scope.optString("ledgerId"));
      queue.enabled(ready);
      if (ready) {
        NotificationListenerService.requestRebind(new ComponentName(this,
            PaymentNotificationListener.class));
        NotificationUploadWorker.schedule(this, true);
      } else {
        NotificationUploadWorker.cancel(this);
      }
    } catch (Exception ignored) {
      queue.enabled(false);
      NotificationUploadWorker.cancel(this);
    }
  }

  @Override public void notifications(String id, String type, JSONObject msg) {
    // Every branch answers the id once, with notificationResult or an error; in the dialog branch
    // the reply comes from whichever button or cancel closes it.
    if ("native.notifications.status".equals(type)) {
      notificationResult(id);
      return;
    }
    if ("native.notifications.settings".equals(type)) {
      openNotificationSettings();
      notificationResult(id);
      return;
    }
    if (!"native.notifications.enable".equals(type)) {
      bridge.error(id, "알림 설정 요청 확인 필요");
      return;
    }
    if (!msg.optBoolean("enabled")) {
      declineAssist();
      // Cancelling an open dialog fires its cancel listener, which answers the request that opened
      // it; this request is then answered separately.
      if (assistDialog != null && assistDialog.isShowing()) assistDialog.cancel();
      notificationResult(id);
      return;
    }
    if (consented()) {
      if (accessGranted()) scopeReady();
      else openNotificationSettings();
      notificationResult(id);
      return;
    }
    // A dialog already on screen answers this request with the current status rather than opening
    // a second one.
    if (assistDialog != null && assistDialog.isShowing()) {
      notificationResult(id);
      return;
    }
    // Records that the question was asked before the dialog shows, so setupAsked reads true even
    // if the app stops meanwhile.
    NotificationCollectionConsent.askedNow(this);
    assistDialog = new AlertDialog.Builder(this)
        .setTitle("결제 알림 자동 정리")
        .setMessage("알림을 놓치지 않도록 결제 가능성이 있는 내용을 서버에서 정리\n\n폰에서 인증번호·명백한 광고·일반 대화를 먼저 제외. 남은 알림의 앱 이름·날짜·제목·본문을 지출현황 서버로 자동 전송. 카드번호·전화번호·이름은 전송 전 가림.\n\n서버에서 실제 지출·중복·대출·단순 안내를 구분하고 같은 계정의 웹·앱 입력 대기에 반영. 알림 원문은 분석 후 서버에 보관하지 않음. 확인한 내역만 개인 Drive 장부에 저장.\n\n기기 AI 없이 사용 가능. 인터넷이 없으면 폰에 암호화 보관 후 재시도.")
        .setNegativeButton("나중에", (dialog, which) -> {
          declineAssist();
          notificationResult(id);
        })
        .setPositiveButton("켜기", (dialog, which) -> {
          NotificationCollectionConsent.set(this, true);
          if (accessGranted()) scopeReady();
          else openNotificationSettings();
          notificationResult(id);
        })
        .setOnCancelListener(dialog -> {
          declineAssist();
          notificationResult(id);
        })
        .show();
  }

  /**
   * Declining withdraws consent, disables the queue and cancels uploads.
   */
  private void declineAssist() {
    NotificationCollectionConsent.set(this, false);
    queue.enabled(false);
    NotificationUploadWorker.cancel(this);
  }

  private void openNotificationSettings() {
    try {
      startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
    } catch (RuntimeException ignored) {
      toast("알림 접근 설정 확인 필요");
    }
  }

  private void notificationResult(String id) {
    try {
      // The error text is cut to 120 characters; a 300-character error sends its first 120.
      String error = queue.error();
      bridge.emit(new JSONObject().put("type", "native.notificationsResult").put("id", id)
          .put("granted", accessGranted())
          .put("enabled", queue.enabled())
          .put("connected", PaymentNotificationListener.connected)
          .put("requested", consented())
          .put("setupAsked", setupAsked())
          .put("pendingUploads", queue.pendingUploadCount())
          .put("message", error.substring(0, Math.min(error.length(), 120))));
    } catch (Exception e) { bridge.error(id, "알림 연결 확인 필요"); }
  }

  @Override public void nano(String id, String type, JSONObject msg) {
    if ("native.nano.enable".equals(type)) {
      // Disabling the model cancels any review and model work and clears nanoBusy; enabling starts
      // an availability check.
      queue.nanoEnabled(msg.optBoolean("enabled"));
      if (!queue.nanoEnabled()) {
        reviewInvalidated();
        nano.cancel();
        nanoBusy = false;
      } else {
        refreshNanoAvailability();
      }
      nanoResult(id, 0, "");
      return;
    }
    if ("native.nano.status".equals(type)) {
      nanoResult(id, 0, "");
      return;
    }
    if (!"native.nano.prepare".equals(type)) {
      bridge.error(id, "기기 AI 요청 확인 필요");
      return;
    }
    // Preparation needs the foreground and the model turned on.
    if (!resumed || !queue.nanoEnabled()) {
      bridge.error(id, "기기 AI 정리 켜기 먼저");
      return;
    }
    reviewInvalidated();
    nanoBusy = true;
    // Each progress report updates nanoState and clears nanoBusy once the state is no longer
    // "downloading"; the percentage is integer, so done 30 of total 120 reports 25%, and total 0
    // shows a placeholder instead.
    nano.downloadModel((state, done, total) -> {
      nanoState = state;
      if (!"downloading".equals(state)) nanoBusy = false;
      String progress = total > 0 ? done * 100 / total + "%" : "중";
      nanoResult(id, 0, "기기 AI 준비 " + progress);
      bridge.event("native.nanoChanged");
    });
  }

  private void nanoResult(String id, int changed, String error) {
    try {
      bridge.emit(new JSONObject().put("type", "native.nanoResult").put("id", id)
          .put("enabled", queue.nanoEnabled()).put("state", nanoState)
          .put("changed", changed).put("message", error));
    } catch (Exception e) { bridge.error(id, "기기 AI 확인 필요"); }
  }

  private void refreshNanoAvailability() {
    if (!queue.nanoEnabled()) {
      nanoState = "unavailable";
      return;
    }
    // Disabled gives "unavailable" without a check; while paused, busy or reviewing, no check is
    // started.
    if (!resumed || nanoBusy || monthlyReviewer.busy()) return;
    nanoBusy = true;
    nano.checkAvailability((state, done, total) -> {
      nanoBusy = false;
      nanoState = state;
      bridge.event("native.nanoChanged");
    });
  }

  @Override public void monthlyReview(String id, String type, JSONObject message) {
    if ("native.review.cancel".equals(type)) {
      reviewInvalidated();
      return;
    }
    if (!"native.review.generate".equals(type)) {
      bridge.error(id, "월 리뷰 요청 확인 필요");
      return;
    }
    // All readiness conditions are checked before parsing, and busy state and scope are checked
    // again after it, because scope needs the parsed account and ledger.
    if (!resumed || destroyed || !bridge.connected() || !queue.nanoEnabled() ||
        !"available".equals(nanoState) || nanoBusy || monthlyReviewer.busy()) {
      bridge.error(id, "기기 AI 준비 상태 확인 · 기본 기능 사용 가능");
      return;
    }
    try {
      // The month is the current year-month in the Asia/Seoul zone, formatted as yyyy-MM.
      String month = YearMonth.now(ZoneId.of("Asia/Seoul")).toString();
      MonthlyReviewContract.Input input = MonthlyReviewContract.parse(message, month);
      if (nanoBusy || monthlyReviewer.busy() || !monthlyReviewActive(
          input.accountId(), input.ledgerId())) {
        bridge.error(id, "기기 AI 준비·개인 장부 확인 필요");
        return;
      }
      if (!monthlyReviewer.start(id, input)) {
        bridge.error(id, "월 리뷰 정리 상태 확인 필요");
      }
    } catch (
        Exception | LinkageError ignored) {
      bridge.error(id, "월 리뷰 집계·개인 장부 확인 필요");
    }
  }

  private boolean monthlyReviewActive(String accountId, String ledgerId) {
    try {
      JSONObject scope = queue.scope();
      // A review may proceed only in the foreground with a connected page, an available model, and
      // a ready stored scope that matches the given account and ledger and is proven by the
      // session; any exception counts as inactive.
      return resumed && !destroyed && bridge.connected() && queue.nanoEnabled()
          && "available".equals(nanoState) && scope.optBoolean("ready")
          && accountId.equals(scope.optString("accountId"))
          && ledgerId.equals(scope.optString("ledgerId"))
          && sessions.provesScope(accountId, ledgerId);
    } catch (Exception ignored) {
      return false;
    }
  }

  @Override public void reviewInvalidated() {
    if (monthlyReviewer != null) monthlyReviewer.cancel();
  }

  @Override public void exportFile(String id, String name, String text) {
    // One export at a time, with at most 11 * 1024 * 1024 = 11,534,336 UTF-8 bytes of text.
    if (saveId != null || text.getBytes(StandardCharsets.UTF_8).length > 11 * 1024 * 1024) {
      bridge.error(id, "파일 저장 크기·진행 상태 확인");
      return;
    }
    saveId = id;
    saveText = text;
    // Backslash, slash, colon, star, question mark, quote, angle brackets and pipe become
    // underscores, then the title is cut to 120 characters.
    String safe = name.replaceAll("[\\\\/:*?\"<>|]", "_");
    if (safe.length() > 120) safe = safe.substring(0, 120);
    try {
      startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE)
          .setType("text/markdown")
          .putExtra(Intent.EXTRA_TITLE, safe), EXPORT);
    } catch (RuntimeException e) {
      saveId = null;
      saveText = null;
      bridge.error(id, "파일 저장 앱 필요");
    }
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == IMPORT && importer != null) {
      // Only a content URI is passed to the page; a cancelled or other result answers null.
      importer.onReceiveValue(result != RESULT_OK || data == null || data.getData() == null ||
          !"content".equals(data.getData().getScheme()) ? null : new Uri[] {data.getData()});
      importer = null;
    }
    if (request == EXPORT && saveId != null) {
      String id = saveId;
      String text = saveText;
      // Pending export state is cleared before writing, so a failure never blocks the next export.
      saveId = null;
      saveText = null;
      try {
        if (result != RESULT_OK || data == null || data.getData() == null ||
            !"content".equals(data.getData().getScheme())) throw new IllegalStateException();
        // Mode "wt" truncates an existing document before the text is written.
        try (OutputStream output = getContentResolver().openOutputStream(data.getData(), "wt")) {
          if (output == null) throw new IllegalStateException();
          output.write(text.getBytes(StandardCharsets.UTF_8));
        }
        bridge.emit(new JSONObject().put("type", "native.fileSaved").put("id", id));
      } catch (Exception e) {
        bridge.error(id, "파일 저장 취소 또는 실패 · 기기 기록 유지");
      }
    }
  }

  private void toast(String value) {
    Toast.makeText(this, value, Toast.LENGTH_LONG).show();
  }

  @Override public void onBackPressed() {
    // Older Android versions route back presses through the same logic as the dispatcher.
    requestBack();
  }

  // While the page is connected it decides about back navigation via backHandled.
  private void requestBack() {
    if (bridge != null && bridge.connected()) {
      // A second back while the page has not answered is ignored; without a connected page,
      // WebView history is used first, then the activity finishes.
      if (backPending) return;
      backPending = true;
      bridge.event("native.back");
    }
    else if (web != null && web.canGoBack()) web.goBack();
    else finish();
  }

  @Override public void backHandled(boolean exit) {
    // Answers that arrive when no back request is pending are ignored.
    if (backPending) {
      backPending = false;
      if (exit) finish();
    }
  }

}
