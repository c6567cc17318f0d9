/*
 * Runs NlpTrackingService against a TripsApi server on a local port, always starting with trip 7,
 * token "t" and fine location granted. Each test then drives fixes and time through AndroidHost
 * and reads the outcome from two places: points the server received, and the service's preferences
 * (sent count, queue, last code, last error). The tests cover which fixes get taken, the queue
 * limits, how server answers such as 401, 400 and refused connections change the queue and the
 * service, the silence fallback, and the 60 s tick alarm. They also cover restarts after the
 * system ends the service, after a failed startForeground, and after the task is swiped away.
 */
package cl.tellero.app;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.SystemClock;
import java.net.ServerSocket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystem;
import stubs.TripsApi;

/** Jobs 14 to 16: the tracking service as Android runs it, started by the plugin, against the trips API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NlpTrackingServiceTest {
  private static final double LAT = -33.45, LNG = -70.66;
  /**
   * At about 111195 m per degree of latitude, 30 * METRE moves a point roughly 30 m north.
   */
  private static final double METRE = 1 / 111_195.0;   // degrees of latitude

  /**
   * Shared with the server and thread-safe because the server reads it on its own threads. Adding
   * trip 7 makes the server answer 400, as answersDecideWhatHappensToTheQueue shows.
   */
  private final Set<Integer> ended = ConcurrentHashMap.newKeySet();
  private TripsApi api;
  private AndroidHost host;
  private SharedPreferences prefs;

  @Before
  public void start() throws Exception {
    api = new TripsApi(0, "t", ended);
    host = AndroidHost.launch();
    host.grant(ACCESS_FINE_LOCATION);
    prefs = host.app.getSharedPreferences(NlpTrackingService.PREFS, Context.MODE_PRIVATE);
    // Every test begins with trip 7 being tracked, so host.service and the tick alarm already
    // exist.
    track(7, "t", "http://127.0.0.1:" + api.port());
  }

  @After
  public void stopApi() { api.stop(); }

  private void track(int trip, String token, String apiBase) throws Exception {
    JSONObject r = host.call("start", new JSONObject().put("tripId", trip).put("token", token).put("apiBase", apiBase));
    assertTrue(r.toString(), r.getBoolean("success"));
    // Clears the start's events, such as the battery prompt, so later drains only show what the
    // test does.
    host.drainEvents();
  }

  private int queued() throws Exception {
    return new JSONArray(prefs.getString(NlpTrackingService.KEY_QUEUE, "[]")).length();
  }

  private ScheduledAlarm onlyAlarm() {
    List<ScheduledAlarm> all = host.alarms.getScheduledAlarms();
    assertEquals(all.toString(), 1, all.size());
    return all.get(0);
  }

  @Test
  public void aFixIsSentToTheTripWithBothTokenHeaders() throws Exception {
    Notification n = shadowOf(host.service.get()).getLastForegroundNotification();
    assertEquals("nlp_tracking", n.getChannelId());
    // The foreground notification's content intent opens MainActivity.
    assertEquals(MainActivity.class.getName(),
        shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

    host.fix(LAT, LNG, 5);

    List<TripsApi.Point> got = api.points(7);
    assertEquals(1, got.size());
    assertEquals(LAT, got.get(0).lat(), 0);
    assertEquals(LNG, got.get(0).lng(), 0);
    // No time passes between the fix and the upload, so the point's ts equals the current
    // wall-clock time.
    assertEquals(ShadowSystem.currentTimeMillis(), got.get(0).ts());
    assertEquals("Bearer t", api.lastHeaders().getFirst("Authorization"));
    // The same token is sent twice, once as a Bearer Authorization header and once as X-NLP-Token.
    assertEquals("t", api.lastHeaders().getFirst("X-NLP-Token"));
    assertEquals(1, prefs.getInt(NlpTrackingService.KEY_SENT, 0));
    assertEquals(200, prefs.getInt(NlpTrackingService.KEY_LAST_CODE, 0));
    assertEquals(0, queued());
    assertEquals("android", prefs.getString(NlpTrackingService.KEY_PROVIDER, ""));
  }

  @Test
  public void fixesAreQueuedByDistanceAccuracyAndTheStillInterval() throws Exception {
    // Restarts the same trip with sendEvery 60, which also sets the still interval the later fixes
    // test.
    host.call("start", new JSONObject().put("tripId", 7).put("token", "t")
        .put("apiBase", "http://127.0.0.1:" + api.port()).put("sendEvery", 60));
    host.fix(LAT, LNG, 5);                   // first
    host.fix(LAT + 5 * METRE, LNG, 5);       // 5 m: under the 10 m filter
    host.fix(LAT + 15 * METRE, LNG, 20);     // 15 m: under its own 20 m accuracy
    assertEquals(1, taken());
    host.fix(LAT + 30 * METRE, LNG, 5);      // 30 m: moved
    assertEquals(2, taken());
    // Point 2 was taken at time T. After 55 s the next fix arrives at T+55 s. The fix after it
    // waits the 5 s default interval, arrives at T+60 s and is taken again.
    host.advance(55_000);
    host.fix(LAT + 30 * METRE, LNG, 5);      // 55 s still
    assertEquals(2, taken());
    host.fix(LAT + 30 * METRE, LNG, 5);      // 60 s still: queued again
    assertEquals(3, taken());
  }

  /** Points queued so far: those sent and those waiting. */
  private int taken() throws Exception {
    return prefs.getInt(NlpTrackingService.KEY_SENT, 0) + queued();
  }

  @Test
  public void theQueueKeepsTheNewest500AndARequestTakes200() throws Exception {
    JSONArray full = new JSONArray();
    // Fills the queue with 500 points whose ts values run from 0 to 499.
    for (int i = 0; i < 500; i++) full.put(new JSONObject().put("lat", 1).put("lng", 2).put("ts", i));
    prefs.edit().putString(NlpTrackingService.KEY_QUEUE, full.toString()).commit();

    host.fix(LAT, LNG, 5);

    List<TripsApi.Point> got = api.points(7);
    assertEquals(200, got.size());
    assertEquals(1, got.get(0).ts());
    assertEquals(300, queued());
    assertEquals(200, prefs.getInt(NlpTrackingService.KEY_SENT, 0));
  }

  @Test
  public void answersDecideWhatHappensToTheQueue() throws Exception {
    track(7, "wrong", "http://127.0.0.1:" + api.port());
    host.fix(LAT, LNG, 5);
    assertEquals(401, prefs.getInt(NlpTrackingService.KEY_LAST_CODE, 0));
    // A 401 leaves the point in the queue.
    assertEquals(1, queued());

    int closed;
    // Binds a free port and closes it at once, so nothing listens there and the connection is
    // refused.
    try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
    track(7, "t", "http://127.0.0.1:" + closed);
    // The point is 50 m from the last one, so it is taken despite the same trip.
    host.fix(LAT + 50 * METRE, LNG, 5);
    // 15 s is the default sendEvery, so a send is attempted and fails. The last code becomes -1
    // and the error text is stored.
    host.advance(15_000);
    assertEquals(-1, prefs.getInt(NlpTrackingService.KEY_LAST_CODE, 0));
    assertFalse(prefs.getString(NlpTrackingService.KEY_LAST_ERR, "").isEmpty());
    assertEquals(2, queued());
    assertTrue(api.points(7).isEmpty());

    ended.add(7);
    // Same trip with the working server. The queue is kept and the server now rejects the ended
    // trip.
    track(7, "t", "http://127.0.0.1:" + api.port());
    host.advance(15_000);
    // A 400 ends tracking completely: the active flag is cleared, the alarm is cancelled and the
    // service is destroyed.
    assertEquals(400, prefs.getInt(NlpTrackingService.KEY_LAST_CODE, 0));
    assertFalse(prefs.getBoolean(NlpTrackingService.KEY_ACTIVE, true));
    assertTrue(host.alarms.getScheduledAlarms().isEmpty());
    assertNull(host.service);
  }

  @Test
  public void silenceRepeatsTheLastPointAndAsksForAFreshFix() throws Exception {
    host.fix(LAT, LNG, 5);
    host.advance(30_000);                    // the ticker at 30 s: 20 s without a new point
    List<TripsApi.Point> got = api.points(7);
    assertEquals(2, got.size());
    assertEquals(LAT, got.get(1).lat(), 0);
    // The repeated point keeps the last position but takes the time it was sent.
    assertEquals(ShadowSystem.currentTimeMillis(), got.get(1).ts());

    Location cached = new Location("gps");
    cached.setLatitude(LAT + 100 * METRE);
    cached.setLongitude(LNG);
    cached.setTime(ShadowSystem.currentTimeMillis());
    // The last known location is 100 m away and stamped now.
    shadowOf(host.locations).setLastKnownLocation("gps", cached);
    host.advance(30_000);                    // 60 s without a fix: the cached one is taken
    assertEquals(LAT + 100 * METRE, api.points(7).get(2).lat(), 0);
  }

  @Test
  public void aTickWithNoListenerSubscribesAgainAndArmsTheNextTick() throws Exception {
    ScheduledAlarm tick = onlyAlarm();
    assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, tick.type);
    // The tick is an elapsed-realtime wakeup alarm set 60 s ahead.
    assertEquals(SystemClock.elapsedRealtime() + 60_000, tick.triggerAtTime);
    host.service.destroy();                  // the system ends the service; tracking stays active
    host.service = null;
    assertTrue(shadowOf(host.locations).getLocationUpdateListeners().isEmpty());

    // The tick fires and starts a new service with ACTION_TICK. That service registers a location
    // listener again and sets the next tick 60 s ahead.
    host.advance(60_000);

    assertTrue(host.drainEvents().contains("service started (" + NlpTrackingService.ACTION_TICK + ")"));
    assertFalse(shadowOf(host.locations).getLocationUpdateListeners().isEmpty());
    assertEquals(SystemClock.elapsedRealtime() + 60_000, onlyAlarm().triggerAtTime);
    assertTrue(prefs.getLong(NlpTrackingService.KEY_TICK, 0) > 0);
  }

  @Test
  public void aTickAfterStopEndsTheService() throws Exception {
    ScheduledAlarm tick = onlyAlarm();
    host.call("stop", null);
    // The PendingIntent is fired by hand because stop has already cancelled the alarm. settle then
    // runs the tick's start intent.
    tick.operation.send();
    host.settle();

    assertEquals(List.of("service destroyed", "service created",
        "service started (" + NlpTrackingService.ACTION_TICK + ")", "service destroyed"), host.drainEvents());
  }

  @Test
  public void aFailedForegroundStartAsksForARestart() throws Exception {
    // The next startForeground throws. The tick at 60 s starts the service again and hits the
    // exception.
    shadowOf(host.service.get()).setThrowInStartForeground(new IllegalStateException("denied"));
    host.advance(60_000);

    // The error is stored as the exception's simple class name, a colon and its message.
    assertEquals("IllegalStateException: denied", prefs.getString(NlpTrackingService.KEY_FGS_ERR, ""));
    assertNull(host.service);
    JSONObject r = host.call("isRunning", null).getJSONObject("data");
    assertTrue(r.getBoolean("needsRestart"));
    assertFalse(r.getBoolean("running"));
  }

  @Test
  public void swipingTheAppAwayStartsTheServiceAgainASecondLater() throws Exception {
    long before = ShadowSystem.currentTimeMillis();
    host.swipe();
    ScheduledAlarm restart = host.alarms.getScheduledAlarms().stream()
        .filter(a -> a.type == AlarmManager.RTC_WAKEUP).findFirst().orElseThrow();
    assertEquals(before + 1000, restart.triggerAtTime);

    host.advance(1_000);

    assertTrue(host.drainEvents().contains("service started"));
  }
}
