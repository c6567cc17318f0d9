/*
 * Bridges the web layer to the native `NlpTrackingService` through Capacitor, so JavaScript can
 * start and stop trip tracking, check permissions and read diagnostics. `start` checks its
 * arguments and the location permission before it starts the service. It then asks once for the
 * battery-optimisation exemption, remembering the request in the `nlp_tracking_prefs` preferences.
 * `isRunning` reads diagnostic keys from those same preferences and returns them together with
 * live permission checks. The request methods open a system dialog or screen and resolve at once,
 * so the result only says whether a prompt was shown, never what the user chose.
 */
package cl.tellero.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONArray

@CapacitorPlugin(name = "NlpTracking")
class NlpTrackingPlugin : Plugin() {

    @PluginMethod
    fun start(call: PluginCall) {
        // `tripId`, `token` and `apiBase` are required, and a missing one rejects the call before
        // any permission check.
        val tripId = call.getInt("tripId") ?: return call.reject("tripId requerido")
        val token = call.getString("token") ?: return call.reject("token requerido")
        val apiBase = call.getString("apiBase") ?: return call.reject("apiBase requerido")
        // The defaults are a 10 distance filter, a 5 s interval and a 15 s send period. Both
        // periods arrive in seconds and are turned into milliseconds, so an interval of 3 becomes
        // 3000L.
        val distanceFilter = call.getFloat("distanceFilter") ?: 10f
        val interval = ((call.getInt("interval") ?: 5) * 1000).toLong()
        val sendEvery = ((call.getInt("sendEvery") ?: 15) * 1000).toLong()

        // Necesita permiso de ubicación (fina o aproximada)
        val granted = has(Manifest.permission.ACCESS_FINE_LOCATION) ||
            has(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Either fine or coarse location is enough. When neither is held, the dialog is launched
        // with request code 7100, but the call is still rejected with `permiso_ubicacion` at once,
        // so JavaScript must call `start` again after the grant. With no activity, no dialog
        // appears and only the rejection happens.
        if (!granted) {
            activity?.let {
                ActivityCompat.requestPermissions(
                    it,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                    7100
                )
            }
            return call.reject("permiso_ubicacion")
        }

        // The service starts before the battery prompt, so any failure in the prompt block cannot
        // stop tracking.
        NlpTrackingService.start(context, tripId, token, apiBase, distanceFilter, interval, sendEvery)

        // Pide la exención de optimización de batería (sólo la 1ª vez).
        try {
            // Any exception from the preference, power-manager or settings calls is swallowed, so
            // `start` still resolves as started.
            val prefs = context.getSharedPreferences("nlp_tracking_prefs", Context.MODE_PRIVATE)
            val pm = context.getSystemService(PowerManager::class.java)
            if (pm != null && !pm.isIgnoringBatteryOptimizations(context.packageName) &&
                !prefs.getBoolean("battery_asked", false)
            ) {
                // The flag is written before the settings screen is launched, so the prompt is
                // shown at most once even if the user declines or the launch throws.
                // `requestBatteryExemption` ignores this flag.
                prefs.edit().putBoolean("battery_asked", true).apply()
                val i = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                i.data = Uri.parse("package:${context.packageName}")
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(i)
            }
        } catch (e: Exception) { }

        // Resolves `started` true as soon as the service start has been requested, whatever
        // happened with the battery prompt.
        call.resolve(JSObject().put("started", true))
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        NlpTrackingService.stop(context)
        call.resolve(JSObject().put("stopped", true))
    }

    @PluginMethod
    fun isRunning(call: PluginCall) {
        // Reads the same preferences file that `start` writes `battery_asked` to.
        val prefs = context.getSharedPreferences("nlp_tracking_prefs", Context.MODE_PRIVATE)
        val running = NlpTrackingService.isRunning(context)
        var log = JSONArray()
        // A missing or malformed `log` or `queue` value falls back to an empty array or a count of
        // 0 instead of failing the call.
        try { log = JSONArray(prefs.getString("log", "[]")) } catch (e: Exception) { }
        // cola local (muestras que no salieron aún)
        var queued = 0
        try { queued = JSONArray(prefs.getString("queue", "[]")).length() } catch (e: Exception) { }
        // diagnóstico: edades de último fix y último envío en segundos (-1 = nunca)
        val now = System.currentTimeMillis()
        // These timestamps are epoch milliseconds, and 0 means never, which is reported as -1. For
        // example, a `last_fix` 12 500 ms before `now` gives a `fixAgo` of 12.
        val lastFix = prefs.getLong("last_fix", 0L)
        val lastSend = prefs.getLong("last_send", 0L)
        // `tripId` is reported only while the service runs, so a stored `trip_id` left from an
        // ended trip comes back as 0. A missing `PowerManager` makes `battery` true.
        val r = JSObject()
            .put("running", running)
            .put("needsRestart", prefs.getBoolean("needs_restart", false))
            .put("tripId", if (running) prefs.getInt("trip_id", 0) else 0)
            .put("fixAgo", if (lastFix > 0) ((now - lastFix) / 1000).toInt() else -1)
            .put("sendAgo", if (lastSend > 0) ((now - lastSend) / 1000).toInt() else -1)
            .put("lastCode", prefs.getInt("last_code", 0))
            .put("sent", prefs.getInt("sent", 0))
            .put("queued", queued)
            .put("permError", prefs.getBoolean("perm_error", false))
            .put("provider", prefs.getString("provider", "") ?: "")
            .put("lastError", prefs.getString("last_error", "") ?: "")
            .put("interval", prefs.getLong("fix_interval", 5000L))
            .put("sendEvery", prefs.getLong("send_every", 15000L))
            .put("battery", context.getSystemService(PowerManager::class.java)
                ?.isIgnoringBatteryOptimizations(context.packageName) ?: true)
            .put("fgsError", prefs.getString("fgs_error", "") ?: "")
            .put("tickAgo", prefs.getLong("last_tick", 0L).let { if (it > 0) ((now - it) / 1000).toInt() else -1 })
            .put("brand", Build.MANUFACTURER ?: "")
            .put("android", Build.VERSION.RELEASE ?: "")
            .put("appVersion", try {
                // If the package-info lookup throws, `appVersion` becomes an empty string.
                context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "" } catch (e: Exception) { "" })
            .put("fine", has(Manifest.permission.ACCESS_FINE_LOCATION))
            .put("background", Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                has(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
            .put("log", log)
        call.resolve(r)
    }

    /**
     * True only when the permission is currently granted to this app's context.
     */
    private fun has(p: String): Boolean =
        ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED

    /** Informa el estado de permisos (ubicación foreground/background, notificaciones), batería y GPS. */
    @PluginMethod
    fun permissions(call: PluginCall) {
        val pm = context.getSystemService(PowerManager::class.java)
        val locMgr = context.getSystemService(LocationManager::class.java)
        // GPS counts as on when there is no `LocationManager` or the provider check throws, so an
        // unknown state is never reported as off.
        val gpsOn = locMgr?.let {
            try { it.isProviderEnabled(LocationManager.GPS_PROVIDER) } catch (e: Exception) { true }
        } ?: true
        // `background` is true below Android 10, where no separate background permission exists.
        // `notifications` is true below API 33, where `POST_NOTIFICATIONS` is not a runtime
        // permission.
        val r = JSObject()
            .put("fine", has(Manifest.permission.ACCESS_FINE_LOCATION))
            .put("coarse", has(Manifest.permission.ACCESS_COARSE_LOCATION))
            .put("background", Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                has(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
            .put("notifications", Build.VERSION.SDK_INT < 33 ||
                has(Manifest.permission.POST_NOTIFICATIONS))
            .put("battery", pm?.isIgnoringBatteryOptimizations(context.packageName) ?: true)
            .put("gpsOn", gpsOn)
            .put("running", NlpTrackingService.isRunning(context))
            .put("brand", Build.MANUFACTURER ?: "")
            .put("android", Build.VERSION.RELEASE ?: "")
            .put("sdk", Build.VERSION.SDK_INT)
        call.resolve(r)
    }

    @PluginMethod
    fun requestLocation(call: PluginCall) {
        // Only fine location is checked, so an app holding just coarse location is asked again.
        // `requested` true means the dialog was launched, not that the user granted anything.
        if (!has(Manifest.permission.ACCESS_FINE_LOCATION)) {
            activity?.let {
                ActivityCompat.requestPermissions(
                    it,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                    7100
                )
            }
            call.resolve(JSObject().put("requested", true))
        } else call.resolve(JSObject().put("requested", false))
    }

    @PluginMethod
    fun openAppSettings(call: PluginCall) {
        try {
            // Opens this app's details page in system settings. The call resolves `opened` false
            // if starting the activity throws.
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            call.resolve(JSObject().put("opened", true))
        } catch (e: Exception) {
            call.resolve(JSObject().put("opened", false))
        }
    }

    /** Abre los ajustes de Ubicación del sistema para prender el GPS. */
    @PluginMethod
    fun openLocationSettings(call: PluginCall) {
        try {
            // Resolves `opened` false if no settings screen could be started.
            context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            call.resolve(JSObject().put("opened", true))
        } catch (e: Exception) {
            call.resolve(JSObject().put("opened", false))
        }
    }

    @PluginMethod
    fun requestNotificationPermission(call: PluginCall) {
        // Asks only on API 33 or later and only when the permission is missing, using request code
        // 7101.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            activity?.let {
                ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7101)
            }
            call.resolve(JSObject().put("requested", true))
        } else call.resolve(JSObject().put("requested", false))
    }

    @PluginMethod
    fun requestBackgroundLocation(call: PluginCall) {
        // Background location is requested only on Android 10 or later and only once fine location
        // is already held. Otherwise nothing is shown and `requested` is false.
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && fine &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            activity?.let {
                ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), 7102)
            }
            call.resolve(JSObject().put("requested", true))
        } else call.resolve(JSObject().put("requested", false))
    }

    /** Pide la exención de optimización de batería. */
    @PluginMethod
    fun requestBatteryExemption(call: PluginCall) {
        try {
            val pm = context.getSystemService(PowerManager::class.java)
            val pkg = context.packageName
            // No prompt is shown when the app is already exempt, yet the call still resolves
            // `requested` true. It is false only when an exception is thrown.
            if (pm != null && !pm.isIgnoringBatteryOptimizations(pkg)) {
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(Uri.parse("package:$pkg"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
            call.resolve(JSObject().put("requested", true))
        } catch (e: Exception) {
            call.resolve(JSObject().put("requested", false))
        }
    }
}
