/*
 * Checks what MainActivity sets up when it launches: the NlpTracking plugin is registered, the
 * window background is white with light status and navigation bars, and a full-window splash
 * overlay plays a raw video. Each test starts from a new AndroidHost.launch. The splash tests then
 * drive the main looper directly with idle to move through the splash's fade and timeout. Five
 * separate triggers (tap, video end, video error, pause and timeout) must all give the same 350 ms
 * fade and remove the overlay. The download test checks that a WebView download becomes an
 * ACTION_VIEW intent for another app.
 */
package cl.tellero.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.VideoView;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import java.time.Duration;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private static void idle(long ms) {
    // Only the main looper's clock moves. No alarms fire and no services run, unlike
    // AndroidHost.advance.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  @Test
  public void startRegistersTrackingAndStylesTheWindow() {
    MainActivity a = AndroidHost.launch().activity();

    assertTrue(a.getBridge().getPlugin("NlpTracking").getInstance() instanceof NlpTrackingPlugin);
    Window w = a.getWindow();
    assertEquals(Color.WHITE, ((ColorDrawable) w.getDecorView().getBackground()).getColor());
    WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(w, w.getDecorView());
    assertTrue(bars.isAppearanceLightStatusBars());
    assertTrue(bars.isAppearanceLightNavigationBars());
  }

  @Test
  public void splashCoversTheWindowWithTheVideo() throws Exception {
    AndroidHost host = AndroidHost.launch();
    ViewGroup splash = host.splash();

    assertNotNull(splash);
    assertEquals(host.activity().getColor(R.color.nlp_splash_bg),
        ((ColorDrawable) splash.getBackground()).getColor());
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, splash.getLayoutParams().width);
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, splash.getLayoutParams().height);
    ShadowVideoView video = shadowOf((VideoView) splash.getChildAt(0));
    // The video URI is made of the app package and the raw resource id.
    assertEquals("android.resource://cl.tellero.app/" + R.raw.splash_anim, video.getVideoURIString());
    // Confirms the raw video resource really has bytes, not only that an id exists.
    assertTrue(host.activity().getResources().openRawResource(R.raw.splash_anim).available() > 0);
  }

  @Test
  public void splashFadesOutOnTapEndErrorTimeoutAndPause() {
    assertSplashGoes(h -> h.splash().performClick());
    assertSplashGoes(h -> shadowOf((VideoView) h.splash().getChildAt(0)).getOnCompletionListener().onCompletion(null));
    // The error listener must return true, which tells VideoView the error was handled.
    assertSplashGoes(h -> assertTrue(shadowOf((VideoView) h.splash().getChildAt(0)).getOnErrorListener().onError(null, 1, 0)));
    assertSplashGoes(h -> h.activity.pause());
    assertSplashGoes(h -> {
      // After 6400 ms the splash is still fully opaque, so the timeout fade has not begun. The
      // next 100 ms starts it, and assertSplashGoes then waits the 350 ms fade.
      idle(6_400);
      assertEquals(1f, h.splash().getAlpha(), 0f);
      idle(100);
    });
  }

  /**
   * Each way is tried on a freshly launched host, so the splash is present when the consumer runs.
   */
  private static void assertSplashGoes(Consumer<AndroidHost> way) {
    AndroidHost host = AndroidHost.launch();
    ViewGroup splash = host.splash();
    way.accept(host);
    // The fade lasts 350 ms whichever way started it.
    assertEquals(350, splash.animate().getDuration());
    idle(350);
    // When the fade ends, the overlay is taken out of the decor view, so a later lookup finds
    // nothing.
    assertNull(host.splash());
    assertEquals(0f, splash.getAlpha(), 0f);
    // Once gone, a late video end changes nothing.
    shadowOf((VideoView) splash.getChildAt(0)).getOnCompletionListener().onCompletion(null);
  }

  @Test
  public void noSplashWhenTheActivityIsRecreated() {
    AndroidHost host = AndroidHost.launch();
    // Recreating the activity brings no new splash.
    host.activity.recreate();

    assertNull(host.splash());
  }

  @Test
  public void downloadsAreHandedToAnotherApp() {
    AndroidHost host = AndroidHost.launch();
    // Discards an activity started earlier, so the next read sees only the one the download
    // starts.
    host.shadowApp.getNextStartedActivity();
    shadowOf(host.webView()).getDownloadListener()
        .onDownloadStart("https://example.com/boleta.pdf", "ua", "attachment", "application/pdf", 10);

    Intent i = host.shadowApp.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals("https://example.com/boleta.pdf", i.getDataString());
    // NEW_TASK is expected on the view intent.
    assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

    // With no app for it, nothing happens.
    host.shadowApp.checkActivities(true);
    shadowOf(host.webView()).getDownloadListener()
        .onDownloadStart("https://example.com/boleta.pdf", "ua", "attachment", "application/pdf", 10);
    assertNull(host.shadowApp.getNextStartedActivity());
  }
}
