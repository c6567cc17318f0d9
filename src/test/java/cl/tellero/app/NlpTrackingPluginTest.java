/*
 * Sends each of NlpTracking's plugin methods through the real bridge with AndroidHost.call and
 * checks the reply, the stored preferences, the permission requests and the started activities.
 * The start tests show the rules the plugin follows: arguments are checked in order, a location
 * permission is required, settings are limited to ranges, and the queue is kept only when the trip
 * stays the same. Permission requests use codes 7100 for location, 7101 for notifications and 7102
 * for background location. Every test launches a new host and clears the events from launch, so
 * later drainEvents calls only show what the test caused.
 */
package cl.tellero.app;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 4 to 13: the web page's calls to NlpTracking, through Capacitor's message handler. */
@RunWith(RobolectricTestRunner.class)
public class NlpTrackingPluginTest {
  private AndroidHost host;
  private SharedPreferences prefs;

  @Before
  public void launch() {
    host = AndroidHost.launch();
    // Discards what launch reported, so assertions on drainEvents only see the calls this test
    // makes.
    host.drainEvents();
    prefs = host.app.getSharedPreferences(NlpTrackingService.PREFS, Context.MODE_PRIVATE);
  }

  private static JSONObject trip(int id) throws Exception {
    // A valid start argument set. Tests add to it or change it to cover limits and trip changes.
    return new JSONObject().put("tripId", id).put("token", "t").put("apiBase", "http://127.0.0.1:9/");
  }

  private static String error(JSONObject reply) throws Exception {
    // Fails the test with the whole reply in the message when the call succeeded against
    // expectations.
    assertFalse(reply.toString(), reply.getBoolean("success"));
    return reply.getJSONObject("error").getString("message");
  }

  private ShadowActivity.PermissionsRequest asked() {
    return shadowOf(host.activity()).getLastRequestedPermission();
  }

  @Test
  public void startRejectsMissingArguments() throws Exception {
    // Each call leaves out one argument, and the reply names the missing one. No service is
    // started by any of them.
    assertEquals("tripId requerido", error(host.call("start", new JSONObject().put("token", "t").put("apiBase", "x"))));
    assertEquals("token requerido", error(host.call("start", new JSONObject().put("tripId", 7).put("apiBase", "x"))));
    assertEquals("apiBase requerido", error(host.call("start", new JSONObject().put("tripId", 7).put("token", "t"))));
    assertNull(host.service);
  }

  @Test
  public void startWithoutLocationPermissionAsksForItAndRejects() throws Exception {
    // The call rejects, and it also asks for fine and coarse location together under code 7100.
    assertEquals("permiso_ubicacion", error(host.call("start", trip(7))));

    assertEquals(7100, asked().requestCode);
    assertArrayEquals(new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, asked().requestedPermissions);
    assertNull(host.service);
    assertFalse(prefs.getBoolean(NlpTrackingService.KEY_ACTIVE, false));
  }

  @Test
  public void startStoresTheSettingsStartsTheServiceAndAsksForBatteryOnce() throws Exception {
    // Coarse location alone is enough for start to go ahead.
    host.grant(ACCESS_COARSE_LOCATION);
    JSONObject reply = host.call("start", trip(7).put("interval", 1).put("sendEvery", 500).put("distanceFilter", 25));

    assertTrue(reply.getJSONObject("data").getBoolean("started"));
    assertEquals(7, prefs.getInt(NlpTrackingService.KEY_TRIP, 0));
    // The stored API base loses its trailing slash.
    assertEquals("http://127.0.0.1:9", prefs.getString(NlpTrackingService.KEY_API, ""));
    assertEquals(25f, prefs.getFloat(NlpTrackingService.KEY_DIST, 0f), 0f);
    // Interval and sendEvery are given in seconds and stored in milliseconds, within limits:
    // interval 1 becomes 3000 because 3 s is the floor, and sendEvery 500 becomes 120000 because
    // 120 s is the ceiling.
    assertEquals(3_000L, prefs.getLong(NlpTrackingService.KEY_INTERVAL, 0));
    assertEquals(120_000L, prefs.getLong(NlpTrackingService.KEY_SEND_EVERY, 0));
    assertTrue(prefs.getBoolean(NlpTrackingService.KEY_ACTIVE, false));
    assertNotNull(shadowOf(host.service.get()).getLastForegroundNotification());
    List<String> events = host.drainEvents();
    // The first successful start opens the battery-optimisation request for the app package.
    assertTrue(events.toString(), events.contains(
        "activity started: " + Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS + " package:cl.tellero.app"));

    // The same trip keeps its queue; another one clears it. The battery prompt is not asked again.
    prefs.edit().putString(NlpTrackingService.KEY_QUEUE, "[{\"lat\":1,\"lng\":2,\"ts\":3}]").commit();
    host.call("start", trip(7).put("interval", 90).put("sendEvery", 1));
    // Interval 90 is capped at 60000 and sendEvery 1 is raised to 3000, the other end of each
    // range.
    assertEquals(60_000L, prefs.getLong(NlpTrackingService.KEY_INTERVAL, 0));
    assertEquals(3_000L, prefs.getLong(NlpTrackingService.KEY_SEND_EVERY, 0));
    assertEquals(1, new org.json.JSONArray(prefs.getString(NlpTrackingService.KEY_QUEUE, "[]")).length());
    host.call("start", trip(8));
    assertEquals("[]", prefs.getString(NlpTrackingService.KEY_QUEUE, ""));
    // Leaving both values out of a start gives the defaults, 5000 ms for interval and 15000 ms for
    // sendEvery.
    assertEquals(5_000L, prefs.getLong(NlpTrackingService.KEY_INTERVAL, 0));
    assertEquals(15_000L, prefs.getLong(NlpTrackingService.KEY_SEND_EVERY, 0));
    assertFalse(host.drainEvents().toString().contains(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS));
  }

  @Test
  public void stopEndsTracking() throws Exception {
    host.grant(ACCESS_FINE_LOCATION);
    host.call("start", trip(7));
    // A started trip has at least one alarm scheduled, and stop must cancel it.
    assertFalse(host.alarms.getScheduledAlarms().isEmpty());

    assertTrue(host.call("stop", null).getJSONObject("data").getBoolean("stopped"));
    assertFalse(prefs.getBoolean(NlpTrackingService.KEY_ACTIVE, true));
    assertTrue(host.alarms.getScheduledAlarms().isEmpty());
    // After stop, runServices has destroyed the service because of the stop request.
    assertNull(host.service);
    assertTrue(prefs.getString(NlpTrackingService.KEY_LOG, "").contains("Detenido: stop()"));
  }

  @Test
  public void isRunningReportsTheTrip() throws Exception {
    JSONObject idle = host.call("isRunning", null).getJSONObject("data");
    assertFalse(idle.getBoolean("running"));
    // With no trip running, every age field reports -1.
    assertEquals(-1, idle.getInt("fixAgo"));
    assertEquals(-1, idle.getInt("sendAgo"));
    assertEquals(-1, idle.getInt("tickAgo"));

    host.grant(ACCESS_FINE_LOCATION);
    host.call("start", trip(7).put("sendEvery", 20));
    long now = org.robolectric.shadows.ShadowSystem.currentTimeMillis();
    // The last fix is set 42.5 s in the past. fixAgo reports whole seconds, 42, so the fraction is
    // dropped.
    prefs.edit().putLong(NlpTrackingService.KEY_LAST_FIX, now - 42_500).putInt(NlpTrackingService.KEY_LAST_CODE, 401)
        .putInt(NlpTrackingService.KEY_SENT, 12).putString(NlpTrackingService.KEY_QUEUE, "[{},{}]")
        .putString(NlpTrackingService.KEY_LAST_ERR, "boom").commit();
    JSONObject r = host.call("isRunning", null).getJSONObject("data");
    assertTrue(r.getBoolean("running"));
    assertEquals(7, r.getInt("tripId"));
    assertEquals(42, r.getInt("fixAgo"));
    assertEquals(401, r.getInt("lastCode"));
    assertEquals(12, r.getInt("sent"));
    // The queue string holds two empty objects, so queued counts 2 whatever their contents.
    assertEquals(2, r.getInt("queued"));
    assertEquals("boom", r.getString("lastError"));
    assertEquals("android", r.getString("provider"));
    // The sendEvery of 20 given at start comes back in milliseconds.
    assertEquals(20_000L, r.getLong("sendEvery"));
    assertEquals("1.0", r.getString("appVersion"));
    assertTrue(r.getBoolean("fine"));
    // Only fine location was granted, so background is false.
    assertFalse(r.getBoolean("background"));
    assertTrue(r.getJSONArray("log").length() > 0);

    // A service that fell needs a restart and is not running; the trip is then reported as 0.
    prefs.edit().putBoolean(NlpTrackingService.KEY_NEEDS_RESTART, true).commit();
    r = host.call("isRunning", null).getJSONObject("data");
    assertFalse(r.getBoolean("running"));
    assertTrue(r.getBoolean("needsRestart"));
    assertEquals(0, r.getInt("tripId"));
  }

  @Test
  public void permissionsReportsWhatIsHeld() throws Exception {
    JSONObject before = host.call("permissions", null).getJSONObject("data");
    assertFalse(before.getBoolean("fine"));
    assertFalse(before.getBoolean("coarse"));
    assertFalse(before.getBoolean("notifications"));
    assertTrue(before.getBoolean("gpsOn"));
    assertEquals(35, before.getInt("sdk"));

    host.grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION, POST_NOTIFICATIONS);
    // Turning the gps provider off makes gpsOn false whatever permissions are held.
    shadowOf(host.locations).setProviderEnabled("gps", false);
    JSONObject after = host.call("permissions", null).getJSONObject("data");
    assertTrue(after.getBoolean("fine"));
    assertTrue(after.getBoolean("coarse"));
    assertTrue(after.getBoolean("background"));
    assertTrue(after.getBoolean("notifications"));
    assertFalse(after.getBoolean("gpsOn"));
    assertFalse(after.getBoolean("running"));
  }

  @Test
  public void requestLocationAsksWhileFineIsMissing() throws Exception {
    host.grant(ACCESS_COARSE_LOCATION);
    // Holding coarse location does not count. The request is made while fine is missing.
    assertTrue(host.call("requestLocation", null).getJSONObject("data").getBoolean("requested"));
    assertEquals(7100, asked().requestCode);

    host.grant(ACCESS_FINE_LOCATION);
    // Once fine location is held, requested is false and nothing new is asked.
    assertFalse(host.call("requestLocation", null).getJSONObject("data").getBoolean("requested"));
  }

  @Test
  public void requestNotificationPermissionAsksWhileMissing() throws Exception {
    assertTrue(host.call("requestNotificationPermission", null).getJSONObject("data").getBoolean("requested"));
    assertEquals(7101, asked().requestCode);
    assertArrayEquals(new String[] {POST_NOTIFICATIONS}, asked().requestedPermissions);

    host.grant(POST_NOTIFICATIONS);
    assertFalse(host.call("requestNotificationPermission", null).getJSONObject("data").getBoolean("requested"));
  }

  @Test
  public void requestBackgroundLocationAsksOnlyWithFineHeld() throws Exception {
    // Without fine location, the background request is refused outright and no permission request
    // is recorded.
    assertFalse(host.call("requestBackgroundLocation", null).getJSONObject("data").getBoolean("requested"));
    assertNull(asked());

    host.grant(ACCESS_FINE_LOCATION);
    assertTrue(host.call("requestBackgroundLocation", null).getJSONObject("data").getBoolean("requested"));
    assertEquals(7102, asked().requestCode);
    assertArrayEquals(new String[] {ACCESS_BACKGROUND_LOCATION}, asked().requestedPermissions);
  }

  @Test
  public void requestBatteryExemptionOpensTheRequest() throws Exception {
    assertTrue(host.call("requestBatteryExemption", null).getJSONObject("data").getBoolean("requested"));
    Intent i = host.shadowApp.getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
    assertEquals("package:cl.tellero.app", i.getDataString());

    // Once the app is exempt, a second call does not open the request again.
    shadowOf(host.app.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations("cl.tellero.app", true);
    host.call("requestBatteryExemption", null);
    assertNull(host.shadowApp.getNextStartedActivity());
  }

  @Test
  public void openAppSettingsAndLocationSettings() throws Exception {
    assertTrue(host.call("openAppSettings", null).getJSONObject("data").getBoolean("opened"));
    Intent app = host.shadowApp.getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.getAction());
    assertEquals("package:cl.tellero.app", app.getDataString());

    assertTrue(host.call("openLocationSettings", null).getJSONObject("data").getBoolean("opened"));
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.shadowApp.getNextStartedActivity().getAction());
  }
}
