/*
 * Runs the app from a text script, one step per line. Each line is echoed, carried out through
 * AndroidHost, and followed by what the app asked of Android. A line that starts with "{" is sent
 * as a bridge message and its reply is printed as resolved or rejected. The other lines are
 * space-separated words, and the first word names the step. report keeps the last splash state so
 * it only prints when the splash appears or goes.
 */
package cl.tellero.app;

import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in Robolectric, the Android host here, and plays a script of what the web
 * page and the user do, one step a line (see the README). The default test run skips it; run it
 * with {@code mvn -q test -Dtest=AppLauncher -Dscript=FILE}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
  private AndroidHost host;
  private boolean splashUp;

  @Test
  public void run() throws Exception {
    host = AndroidHost.launch();
    System.out.println("> MainActivity launched");
    // Reports what launching the activity already asked for, such as permissions, before the first
    // script line runs.
    report();
    // The script path comes from the system property "script". Without it, Path.of gets null and
    // the run fails.
    for (String line : Files.readAllLines(Path.of(System.getProperty("script")))) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      System.out.println("> " + line);
      step(line);
      report();
    }
  }

  private void step(String line) throws Exception {
    if (line.startsWith("{")) {
      // The whole line is the message. It needs pluginId, methodName and options, and call adds
      // the callbackId.
      JSONObject r = host.call(new JSONObject(line));
      System.out.println("  <- " + (r.getBoolean("success")
          ? "resolved " + r.optJSONObject("data")
          : "rejected: " + r.getJSONObject("error").optString("message")));
      return;
    }
    String[] w = line.split("\\s+");
    switch (w[0]) {
      case "grant":
        // A name without a dot is taken as an Android permission: "grant ACCESS_FINE_LOCATION"
        // grants android.permission.ACCESS_FINE_LOCATION.
        host.grant(Arrays.stream(w, 1, w.length)
            .map(p -> p.contains(".") ? p : "android.permission." + p).toArray(String[]::new));
        break;
      case "fix":
        // Format: fix LAT LNG [ACCURACY]. The accuracy defaults to 5 metres.
        host.fix(Double.parseDouble(w[1]), Double.parseDouble(w[2]), w.length > 3 ? Float.parseFloat(w[3]) : 5f);
        break;
      case "wait":
        // Seconds may have decimals: "wait 1.5" advances 1500 ms.
        host.advance((long) (Double.parseDouble(w[1]) * 1000));
        break;
      case "tap":
        if (host.splash() != null) host.splash().performClick();
        // Waits 350 ms so a fade started by the tap can finish. When no splash is shown, only the
        // time passes.
        host.advance(350);
        break;
      case "download":
        shadowOf(host.webView()).getDownloadListener()
            .onDownloadStart(w[1], "", "", "", 0);
        break;
      case "pause":
        host.activity.pause();
        host.advance(350);
        break;
      case "swipe":
        host.swipe();
        break;
      default:
        throw new IllegalArgumentException("unknown step: " + line);
    }
  }

  /** Prints what the app asked of Android since the last step, and the splash when it changes. */
  private void report() {
    for (String e : host.drainEvents()) System.out.println("  · " + e);
    // A destroyed activity counts as having no splash, so after a swipe the report prints "splash
    // gone".
    boolean up = !host.activity().isDestroyed() && host.splash() != null;
    if (up != splashUp) System.out.println("  · splash " + (up ? "up" : "gone"));
    splashUp = up;
  }
}
