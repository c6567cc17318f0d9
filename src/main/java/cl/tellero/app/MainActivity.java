package cl.tellero.app;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  /**
   * After 6500 ms the splash is hidden even if the video never completes or reports an error.
   */
  private static final long SPLASH_MAX_MS = 6500; // tope por seguridad

  private FrameLayout splash;
  private VideoView video;
  private final Handler ui = new Handler(Looper.getMainLooper());
  private boolean splashDone = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugin de tracking nativo — se registra antes de super.onCreate.
    registerPlugin(NlpTrackingPlugin.class);
    super.onCreate(savedInstanceState);

    // Fondo blanco + iconos oscuros en las barras de estado y navegación
    getWindow().getDecorView().setBackgroundColor(Color.WHITE);
    WindowInsetsControllerCompat ctrl =
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    ctrl.setAppearanceLightStatusBars(true);
    ctrl.setAppearanceLightNavigationBars(true);

    // Las descargas del WebView no se guardan solas: se entregan a otra app
    // para que el usuario las abra.
    try {
      getBridge().getWebView().setDownloadListener((url, ua, cd, mime, len) -> {
        try {
          Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(i);
        } catch (Exception ignored) { /* sin app que lo abra: se ignora */ }
      });
    } catch (Exception e) { /* se ignora */ }

    // Solo montar la animación en el arranque real de la app, no al recrearse.
    if (savedInstanceState == null) {
      showAnimatedSplash();
    }
  }

  /**
   * Covers the one-argument Resources.getColor.
   */
  @SuppressWarnings("deprecation")
  private void showAnimatedSplash() {
    ViewGroup decor = (ViewGroup) getWindow().getDecorView();

    splash = new FrameLayout(this);
    splash.setBackgroundColor(getResources().getColor(R.color.nlp_splash_bg));
    // Tocar mientras se reproduce = saltar la animación y entrar.
    splash.setClickable(true);
    splash.setOnClickListener(v -> hideSplash());

    video = new VideoView(this);
    // Centrada, a lo ancho y con la altura según su contenido.
    FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    splash.addView(video, vlp);
    // Added to the decor view at MATCH_PARENT size so it covers the whole window, web view
    // included.
    decor.addView(splash, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    try {
      video.setVideoURI(Uri.parse(
          "android.resource://" + getPackageName() + "/" + R.raw.splash_anim));
      video.setOnPreparedListener(mp -> {
        mp.setLooping(false);
        // El fondo del video se quita solo cuando el primer frame se está mostrando.
        mp.setOnInfoListener((m, what, extra) -> {
          if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            video.setBackgroundColor(Color.TRANSPARENT);
          }
          return false;
        });
        video.start();
      });
      video.setOnCompletionListener(mp -> hideSplash());
      // Returning true marks the error as handled, so VideoView shows no error dialog of its own.
      video.setOnErrorListener((mp, what, extra) -> { hideSplash(); return true; });
      // Fondo del splash mientras se prepara el primer frame.
      video.setBackgroundColor(getResources().getColor(R.color.nlp_splash_bg));
    } catch (Exception e) {
      // If setup throws, the overlay is removed at once and no timeout is posted.
      hideSplash();
      return;
    }

    // Red de seguridad por si la animación se quedara colgada.
    ui.postDelayed(this::hideSplash, SPLASH_MAX_MS);
  }

  /**
   * Runs at most once. Click, completion, error, the timeout and onPause all call it, and the flag
   * plus the nulled field make every later call return at once.
   */
  private void hideSplash() {
    if (splashDone || splash == null) return;
    splashDone = true;
    // Cancels the pending SPLASH_MAX_MS fallback so it cannot fire after the splash is gone.
    ui.removeCallbacksAndMessages(null);
    final FrameLayout s = splash;
    splash = null;
    // Fades out over 350 ms, then stops playback and detaches the overlay.
    s.animate().alpha(0f).setDuration(350).withEndAction(() -> {
      try { if (video != null) video.stopPlayback(); } catch (Exception ignored) {}
      ViewGroup parent = (ViewGroup) s.getParent();
      if (parent != null) parent.removeView(s);
    }).start();
  }

  // Si la app se minimiza durante la intro, no dejar la animación encima al volver.
  @Override
  public void onPause() {
    super.onPause();
    hideSplash();
  }
}
