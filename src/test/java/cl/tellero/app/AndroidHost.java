/*
 * Runs the Android side around MainActivity and NlpTrackingService under Robolectric, so that
 * tests and the script runner can drive the app the way a phone would. launch builds the activity.
 * call passes a JSON message to the bridge's JavaScript interface and polls the WebView until it
 * sees the matching reply. fix and advance move simulated time forward, fire alarms as they come
 * due and then call settle. settle runs the main looper, waits for the service's io executor, and
 * turns started and stopped service intents into create, start and destroy on a single
 * ServiceController. Service lifecycle steps are recorded in events, and drainEvents returns them
 * together with any activity starts and permission requests it finds.
 */
package cl.tellero.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;
import com.getcapacitor.MessageHandler;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowWebView;

/**
 * Does the Android host's part around the app under Robolectric, for the tests and the start
 * (AppLauncher): launches MainActivity, hands the page's plugin calls to Capacitor's message
 * handler, and as time passes fires due alarms and creates, starts and destroys the services that
 * the app starts or stops.
 */
final class AndroidHost {
  final Application app = RuntimeEnvironment.getApplication();
  final ShadowApplication shadowApp = shadowOf(app);
  /**
   * advance reads this list to find alarms that are due and fire them, because nothing in
   * Robolectric fires alarms on its own here.
   */
  final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
  /**
   * fix pushes simulated locations through this manager's shadow, and tests use the same shadow to
   * check location listeners and providers.
   */
  final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
  ActivityController<MainActivity> activity;
  /**
   * Null while no service exists. runServices creates it on the first started intent and reuses it
   * after that, and stopIfStopped clears it once the service is destroyed.
   */
  ServiceController<NlpTrackingService> service;
  /**
   * Lifecycle lines such as "service created" and "service destroyed", in the order they happened,
   * kept until drainEvents hands them out.
   */
  private final List<String> events = new ArrayList<>();
  /**
   * The last permission request already reported, so drainEvents reports each request object only
   * once.
   */
  private ShadowActivity.PermissionsRequest lastPermissions;
  /**
   * Elapsed-realtime millisecond of the previous fix. -1 means there has been no fix yet, so the
   * first fix never waits.
   */
  private long lastFixAt = -1;
  /**
   * Grows with each call so every reply is matched to its own message: the first call uses
   * "host1", the second "host2".
   */
  private int callbackId;
  /**
   * Passed as the start id of each onStartCommand, counting from 1 for the lifetime of this host.
   */
  private int startId;

  /**
   * Sets the device's clock to the date (the app's package runs on Robolectric's clock), gives the
   * device a WebView package and launches MainActivity through create, start, resume.
   */
  static AndroidHost launch() {
    // Moves the shadow wall clock to the real current time, so times the app reads from the wall
    // clock follow from today.
    SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    AndroidHost host = new AndroidHost();
    host.activity = Robolectric.buildActivity(MainActivity.class).setup();
    return host;
  }

  MainActivity activity() { return activity.get(); }

  WebView webView() { return activity().getBridge().getWebView(); }

  /** The overlay that MainActivity lays over the window while the intro plays, or null. */
  ViewGroup splash() {
    ViewGroup decor = (ViewGroup) activity().getWindow().getDecorView();
    for (int i = 0; i < decor.getChildCount(); i++) {
      View v = decor.getChildAt(i);
      // The splash is the decor child that is a ViewGroup and has a VideoView as its first child.
      // Any other overlay is ignored.
      if (v instanceof ViewGroup && ((ViewGroup) v).getChildAt(0) instanceof VideoView) return (ViewGroup) v;
    }
    return null;
  }

  /** The page's call NlpTracking.method(options); answers the message the bridge sends back. */
  JSONObject call(String method, JSONObject options) throws Exception {
    // Null options are sent as an empty object, so the plugin always gets an options field.
    return call(new JSONObject().put("pluginId", "NlpTracking").put("methodName", method)
        .put("options", options == null ? new JSONObject() : options));
  }

  JSONObject call(JSONObject message) throws Exception {
    String id = "host" + (++callbackId);
    MessageHandler handler = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
    // The message is copied before callbackId is added, so the caller's JSONObject stays
    // unchanged.
    handler.postMessage(new JSONObject(message.toString()).put("callbackId", id).toString());
    // For callbackId "host3" the marker is "callbackId":"host3", with the quotes, and it is
    // searched for in the last script the bridge evaluated on the WebView.
    String marker = "\"callbackId\":\"" + id + "\"";
    // Polls up to 500 times, 10 ms apart, which gives roughly five seconds of real time for work
    // the plugin does off the main thread.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      String js = shadowOf(webView()).getLastEvaluatedJavascript();
      if (js != null && js.contains(marker)) {
        // Services the call started or stopped are run before the reply is returned, so the caller
        // sees host.service already updated.
        runServices();
        // The reply object is the text between the first '(' and the last ')' of the evaluated
        // script.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no answer to " + message);
  }

  void grant(String... permissions) { shadowApp.grantPermissions(permissions); }

  /** The device reports a GPS fix; fixes come at least the requested interval apart, as on a phone. */
  void fix(double lat, double lng, float accuracy) throws Exception {
    long gap = app.getSharedPreferences(NlpTrackingService.PREFS, Context.MODE_PRIVATE)
        .getLong(NlpTrackingService.KEY_INTERVAL, 5_000L);
    // Example: with an interval of 5000 and a previous fix 2000 ms ago, time is first advanced by
    // 3000 ms, and any alarms that fall due in that gap fire.
    if (lastFixAt >= 0 && SystemClock.elapsedRealtime() - lastFixAt < gap) {
      advance(gap - (SystemClock.elapsedRealtime() - lastFixAt));
    }
    Location loc = new Location(LocationManager.GPS_PROVIDER);
    loc.setLatitude(lat);
    loc.setLongitude(lng);
    loc.setAccuracy(accuracy);
    // The fix carries both the wall-clock time and the elapsed-realtime time of now, so whichever
    // clock the service reads, the fix is fresh.
    loc.setTime(ShadowSystem.currentTimeMillis());
    loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(locations).simulateLocation(loc);
    lastFixAt = SystemClock.elapsedRealtime();
    settle();
  }

  /** Time passes in steps of at most a second: loopers run, due alarms fire, services follow. */
  void advance(long ms) throws Exception {
    while (ms > 0) {
      // Example: 2500 ms runs as steps of 1000, 1000 and 500, with alarms checked and settle run
      // after each step.
      long step = Math.min(ms, 1_000L);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
      ms -= step;
      // The loop works on a copy of the list, so firing an alarm can change the scheduled list
      // without disturbing the loop.
      for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(alarms.getScheduledAlarms())) {
        boolean rtc = a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP;
        // RTC alarms are compared with wall-clock time and all other types with elapsed realtime,
        // matching the clock each type is scheduled on.
        long now = rtc ? ShadowSystem.currentTimeMillis() : SystemClock.elapsedRealtime();
        if (a.triggerAtTime <= now) alarms.fireAlarm(a);
      }
      settle();
    }
  }

  /** The user swipes the app away: the task is removed and the activity ends. */
  void swipe() throws Exception {
    // onTaskRemoved is only delivered when a service exists, and it gets the activity's launch
    // intent.
    if (service != null) service.get().onTaskRemoved(activity().getIntent());
    activity.pause().stop().destroy();
    settle();
  }

  /** Runs the services' pending work: the main looper, the started and stopped intents, the uploads. */
  void settle() throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    // The uploads are awaited both before and after the intents run, since a start or tick can
    // queue new uploads.
    awaitUploads();
    runServices();
    awaitUploads();
    // A final idle delivers results that the io thread posted back to the main looper.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void awaitUploads() throws Exception {
    if (service == null) return;
    // io is a private field of NlpTrackingService and is read by reflection.
    Field io = NlpTrackingService.class.getDeclaredField("io");
    io.setAccessible(true);
    ((ExecutorService) io.get(service.get())).submit(() -> { }).get();
  }

  private void runServices() {
    Intent i;
    while ((i = shadowApp.getNextStartedService()) != null) {
      if (service == null) {
        service = Robolectric.buildService(NlpTrackingService.class, i).create();
        events.add("service created");
      }
      // Each intent goes to the same controller, as Android delivers repeated starts to a running
      // service.
      service.withIntent(i).startCommand(0, ++startId);
      events.add("service started" + (i.getAction() == null ? "" : " (" + i.getAction() + ")"));
      // A service that calls stopSelf while handling the command is destroyed right away.
      stopIfStopped(false);
    }
    while (shadowApp.getNextStoppedService() != null) stopIfStopped(true);
  }

  private void stopIfStopped(boolean stopped) {
    if (service != null && (stopped || shadowOf(service.get()).isStoppedBySelf())) {
      service.destroy();
      service = null;
      events.add("service destroyed");
    }
  }

  /** What the app asked of Android since the last look: activities, permissions, services. */
  List<String> drainEvents() {
    List<String> out = new ArrayList<>(events);
    events.clear();
    Intent started;
    while ((started = shadowApp.getNextStartedActivity()) != null) {
      // Permission dialogs also show up as started activities, and they are left out here because
      // the PermissionsRequest below reports them.
      if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction())) continue;
      out.add("activity started: " + started.getAction() + (started.getData() == null ? "" : " " + started.getData()));
    }
    ShadowActivity.PermissionsRequest p = shadowOf(activity()).getLastRequestedPermission();
    // The check compares identity, so the same request object is not reported twice even though
    // the shadow keeps returning it.
    if (p != null && p != lastPermissions) {
      out.add("permissions requested (" + p.requestCode + "): " + String.join(", ", p.requestedPermissions));
    }
    lastPermissions = p;
    return out;
  }
}
