package cl.tellero.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Seguimiento de ubicación como servicio en primer plano, sin plugin externo.
 *
 * Geolocalización (prioridad):
 *   1) Google Fused Location vía Play Services, si el equipo lo tiene.
 *   2) Si NO hay Google Play Services: GPS y red del sistema (LocationManager) directo.
 *
 * Las posiciones se encolan y el envío al servidor se agrupa cada "send_every" ms
 * (default 15 s). Un wake-lock, un ticker en proceso y una alarma de AlarmManager
 * mantienen el ciclo; al deslizar la app, onTaskRemoved lo reprograma con una alarma.
 */
class NlpTrackingService : Service() {

    companion object {
        const val PREFS = "nlp_tracking_prefs"
        const val KEY_TRIP = "trip_id"
        const val KEY_TOKEN = "token"
        const val KEY_API = "api_base"
        const val KEY_QUEUE = "queue"
        const val KEY_ACTIVE = "active"
        const val KEY_SENT = "sent"
        const val KEY_LAST_SEND = "last_send"
        const val KEY_LAST_ERR = "last_error"
        const val KEY_LAST_CODE = "last_code"
        const val KEY_LOG = "log"
        const val KEY_PROVIDER = "provider"          // "google" | "android"
        const val KEY_FGS_ERR = "fgs_error"
        const val KEY_LAST_FIX = "last_fix"          // hora de la última posición recibida
        const val KEY_TICK = "last_tick"
        const val KEY_DIST = "distance_filter"       // metros de filtro por distancia
        const val KEY_INTERVAL = "fix_interval"      // ms entre peticiones de posición
        const val KEY_NEEDS_RESTART = "needs_restart"  // servicio cayó: REANUDAR al abrir la app
        const val KEY_PERM_ERR = "perm_error"          // falta permiso de ubicación
        const val KEY_SEND_EVERY = "send_every"        // ms entre envíos al servidor (lote)
        const val ACTION_TICK = "cl.tellero.app.TICK"

        const val MAX_QUEUE = 500
        const val MAX_LOG = 40
        const val NOTIF_ID = 4711
        const val CHANNEL_ID = "nlp_tracking"
        // Espera mínima de la alarma de reprogramación (un minuto).
        const val HEARTBEAT_MS = 60_000L

        /**
         * Keeps only the newest 40 entries, each cut to 160 characters; failures are ignored so
         * logging never breaks the caller.
         */
        fun log(ctx: Context, msg: String) {
            try {
                val p: SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                val arr = JSONArray(p.getString(KEY_LOG, "[]") ?: "[]")
                val ts = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
                arr.put("$ts ${msg.take(160)}")
                val trimmed = if (arr.length() > MAX_LOG) {
                    JSONArray().apply { for (i in arr.length() - MAX_LOG until arr.length()) put(arr.get(i)) }
                } else arr
                p.edit().putString(KEY_LOG, trimmed.toString()).apply()
            } catch (_: Exception) {}
        }

        /**
         * cancelTick() builds the same intent, action and request code 2, so it matches and
         * cancels the alarm set by scheduleTick().
         */
        private fun tickIntent(ctx: Context): PendingIntent {
            val i = Intent(ctx, NlpTrackingService::class.java).setAction(ACTION_TICK)
            // En Android 8+ la alarma arranca el servicio como servicio en primer plano.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                PendingIntent.getForegroundService(
                    ctx, 2, i,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            else
                PendingIntent.getService(ctx, 2, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

        // Alarma inexacta que también despierta en Doze; cada tick la vuelve a programar,
        // así el ciclo no se extingue.
        fun scheduleTick(ctx: Context, delayMs: Long) {
            try {
                // Mínimo un minuto; sin techo: si send_every es largo, la alarma espera ese tiempo.
                val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // The delay has a floor. With send_every 15 s, the alarm fires in 60 s.
                val at = SystemClock.elapsedRealtime() + delayMs.coerceAtLeast(HEARTBEAT_MS)
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, tickIntent(ctx))
            } catch (_: Exception) {}
        }

        fun cancelTick(ctx: Context) {
            try {
                val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                am.cancel(tickIntent(ctx))
            } catch (_: Exception) {}
        }

        fun start(
            ctx: Context, tripId: Int, token: String, apiBase: String, distance: Float,
            intervalMs: Long = 5000L, sendEveryMs: Long = 15000L
        ) {
            val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Switching to another trip drops the queued points and counters of the previous one;
            // restarting the same trip keeps its queue, so unsent points survive.
            if (sp.getInt(KEY_TRIP, 0) != tripId) {
                sp.edit().putString(KEY_QUEUE, "[]").putLong(KEY_LAST_FIX, 0L).putLong(KEY_LAST_SEND, 0L)
                    .putInt(KEY_LAST_CODE, 0).putInt(KEY_SENT, 0).apply()
            }
            sp.edit()
                .putInt(KEY_LAST_CODE, 0)   // limpia el último resultado para no mostrar "HTTP viejo"
                .putInt(KEY_TRIP, tripId)
                .putString(KEY_TOKEN, token)
                .putString(KEY_API, apiBase.trimEnd('/'))
                .putFloat(KEY_DIST, distance)
                .putLong(KEY_INTERVAL, intervalMs.coerceIn(3_000L, 60_000L))
                .putLong(KEY_SEND_EVERY, sendEveryMs.coerceIn(3_000L, 120_000L))
                .putBoolean(KEY_ACTIVE, true)
                .putBoolean(KEY_NEEDS_RESTART, false)
                .apply()
            log(ctx, "start() viaje $tripId · posición cada ${intervalMs / 1000} s · envío cada ${sendEveryMs / 1000} s")
            val i = Intent(ctx, NlpTrackingService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i)
            else ctx.startService(i)
        }

        fun stop(ctx: Context, reason: String = "stop()") {
            log(ctx, "Detenido: $reason")
            // active is cleared before stopping, so a flush already queued returns early and any
            // pending tick stops the service.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ACTIVE, false).apply()
            cancelTick(ctx)
            ctx.stopService(Intent(ctx, NlpTrackingService::class.java))
        }

        fun isActive(ctx: Context): Boolean =
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ACTIVE, false)

        // Verdadero tracking = debía estar activo y NO se cayó. Si needs_restart, el servicio
        // cayó y hay que reanudarlo. (isActive sigue true para poder reanudar.)
        fun isRunning(ctx: Context): Boolean {
            val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            return sp.getBoolean(KEY_ACTIVE, false) && !sp.getBoolean(KEY_NEEDS_RESTART, false)
        }
    }

    private lateinit var fused: FusedLocationProviderClient
    private var callback: LocationCallback? = null
    // Fallback sin Google Play Services (GPS del sistema).
    private var lm: LocationManager? = null
    private var lmListener: LocationListener? = null
    private val io = Executors.newSingleThreadExecutor()
    private val ticker = Handler(Looper.getMainLooper())
    // wake-lock parcial, renovado en cada tick.
    private var wake: PowerManager.WakeLock? = null

    // último punto encolado (dedupe distancia/tiempo). Se asigna en handleFixes.
    private var lastQueued: Location? = null
    private var lastQueuedAt = 0L

    // Envía al menos cada send_every (mínimo 15 s, sin techo).
    private fun stillEveryMs(p: SharedPreferences) =
        p.getLong(KEY_SEND_EVERY, 15_000L).coerceAtLeast(15_000L)

    // Encola un fix si se movió más que el filtro (o la precisión), si venció el tiempo de
    // quieto o si es forzado y pasaron al menos 5 s desde el último encolado.
    private fun handleFixes(locs: List<Location>, force: Boolean = false) {
        val sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val minDist = sp.getFloat(KEY_DIST, 30f).toDouble()
        val stillMs = stillEveryMs(sp)
        var enqueued = false
        for (loc in locs) {
            val now = System.currentTimeMillis()
            // This is written for every fix, queued or not, so the 55 s fresh-fix check measures
            // fixes received, not points queued.
            sp.edit().putLong(KEY_LAST_FIX, now).apply()
            val moved = lastQueued == null ||
                lastQueued!!.distanceTo(loc) >= maxOf(minDist, if (loc.hasAccuracy()) loc.accuracy.toDouble() else 0.0)
            val dueTime = now - lastQueuedAt >= stillMs
            // Forced fixes from freshFix() are queued at most once every 5 s, even when they
            // neither moved nor hit the still interval.
            if (moved || dueTime || (force && now - lastQueuedAt >= 5_000L)) {
                // timestamp real del fix (loc.time) si se movió; si no, la hora actual.
                enqueue(loc, if (moved) loc.time else now)
                lastQueued = loc
                lastQueuedAt = now
                enqueued = true
            }
        }
        if (enqueued) {
            // respeta el intervalo de envío (send_every); el ticker ya drena cada send_every
            val sendEvery = sp.getLong(KEY_SEND_EVERY, 15_000L)
            // There is 1 s of slack. With send_every 15 s, a fix queued 14.2 s after the last send
            // flushes now instead of waiting a whole cycle.
            if (System.currentTimeMillis() - sp.getLong(KEY_LAST_SEND, 0L) >= sendEvery - 1_000L) flush()
        }
    }

    // Latido estático: si nada nuevo se encoló en un rato, reencola la última ubicación conocida.
    private fun heartbeatIfSilent() {
        val sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val last = lastQueued ?: return
        val now = System.currentTimeMillis()
        // This does nothing before the first real fix, since lastQueued is still null. With the 15
        // s minimum, it repeats the point after 20 s without anything queued.
        if (now - lastQueuedAt >= stillEveryMs(sp) + 5_000L) {
            enqueue(last, now)
            lastQueuedAt = now
            log(this, "Latido: sin posición nueva, se repite la última conocida")
        }
    }

    // Provoca UNA fijación ahora (getCurrentLocation) y la pasa a handleFixes.
    private fun freshFix() {
        try {
            // A non-null callback means requestUpdates() chose Fused, so Fused is asked for a
            // single fix; otherwise the LocationManager path is used.
            if (callback != null) {
                fused.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                    .addOnSuccessListener { loc -> if (loc != null) handleFixes(listOf(loc), force = true) }
            } else {
                // GPS del sistema: última fijación conocida (si es reciente).
                val loc = lm?.let { m ->
                    listOf("gps", "network").mapNotNull {
                        try { m.getLastKnownLocation(it) } catch (_: Exception) { null }
                    }.maxByOrNull { it.time }
                }
                // Only cached fixes younger than 2 minutes are forced into the queue; older ones
                // are ignored.
                if (loc != null && System.currentTimeMillis() - loc.time < 2 * 60_000L) handleFixes(listOf(loc), force = true)
            }
        } catch (_: SecurityException) {
            getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_PERM_ERR, true).apply()
        } catch (_: Exception) { }
    }

    // Renueva el wake-lock parcial (no contado por referencias) con timeout de 30 min.
    private fun holdWake() {
        try {
            if (wake == null) {
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                // Not reference-counted, so each tick's acquire just extends the 30 min timeout,
                // and the single release in onDestroy() frees it however many times it was
                // acquired.
                wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TelleRo:tracking").apply { setReferenceCounted(false) }
            }
            // si nadie lo renueva, el SO lo libera solo al vencer
            wake?.acquire(30 * 60_000L)
        } catch (_: Exception) { }
    }

    override fun onCreate() {
        super.onCreate()
        fused = LocationServices.getFusedLocationProviderClient(this)
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val isTick = intent?.action == ACTION_TICK
        try {
            val type =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0
            // startForeground runs before any early return. A service started with
            // startForegroundService must call it promptly, even when it is about to stop itself.
            ServiceCompat.startForeground(this, NOTIF_ID, buildNotification(), type)
            // A successful foreground start clears the previous error and the restart flag.
            sp.edit().putString(KEY_FGS_ERR, "").putBoolean(KEY_NEEDS_RESTART, false).apply()
        } catch (e: Exception) {
            val msg = "${e.javaClass.simpleName}: ${e.message ?: ""}".take(140)
            log(this, "No se pudo iniciar en primer plano: $msg")
            // Marca que hay que reanudar al abrir la app.
            sp.edit().putString(KEY_FGS_ERR, msg).putBoolean(KEY_NEEDS_RESTART, true).apply()
            stopSelf()
            return START_NOT_STICKY
        }

        // A tick alarm that fires after stop() lands here and ends the service.
        if (!sp.getBoolean(KEY_ACTIVE, false)) { stopSelf(); return START_NOT_STICKY }

        holdWake()
        if (isTick) {
            // Re-subscribe SOLO si no hay listener vivo (ni callback de Fused ni lmListener).
            if (callback == null && lmListener == null) requestUpdates()
            // fix fresco si no llegó ninguno en el último minuto
            if (System.currentTimeMillis() - sp.getLong(KEY_LAST_FIX, 0L) >= 55_000L) freshFix()
            heartbeatIfSilent()
            sp.edit().putLong(KEY_TICK, System.currentTimeMillis()).apply()
            flush()
            // Each tick schedules the next alarm, keeping the cycle alive even if the in-process
            // ticker stops.
            scheduleTick(this, sp.getLong(KEY_SEND_EVERY, 15_000L))      // re-afirma el servicio (resucitación por alarma)
            return START_STICKY
        }

        // Inicio normal (desde la app o recreado por el SO): pide posiciones y arranca el ticker y la alarma.
        log(this, if (intent == null) "Servicio recreado por el sistema" else "Servicio iniciado")
        requestUpdates()
        // Existing callbacks are removed first so a repeated start does not run two ticker chains
        // in parallel.
        ticker.removeCallbacks(tick); ticker.postDelayed(tick, sp.getLong(KEY_SEND_EVERY, 15_000L))
        scheduleTick(this, sp.getLong(KEY_SEND_EVERY, 15_000L))
        return START_STICKY
    }

    // Ticker en proceso: cada send_every pide un fix si hace falta, late y envía.
    private val tick: Runnable = object : Runnable {
        override fun run() {
            val spTick = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val tickNow = System.currentTimeMillis()
            holdWake()   // re-afirma el WakeLock cada pulso
            if (tickNow - spTick.getLong(KEY_LAST_FIX, 0L) >= 55_000L) freshFix()
            heartbeatIfSilent()
            spTick.edit().putLong(KEY_TICK, tickNow).apply()
            flush()
            // send_every is re-read on every pulse, so a new value from start() applies to the
            // next delay.
            ticker.postDelayed(this, spTick.getLong(KEY_SEND_EVERY, 15_000L))
        }
    }

    // Programa las posiciones. Con Google Play Services => Fused; sin ellos => GPS y red del sistema.
    private fun requestUpdates() {
        val sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val intervalMs = sp.getLong(KEY_INTERVAL, 5_000L)

        // Earlier subscriptions are removed first so calling this again does not deliver each fix
        // twice.
        @Suppress("DEPRECATION")
        callback?.let { fused.removeLocationUpdates(it) }
        lmListener?.let { lm?.removeUpdates(it) }

        val hasGms = GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS

        try {
            if (hasGms) {
                val request = LocationRequest.Builder(
                    Priority.PRIORITY_HIGH_ACCURACY, intervalMs
                )
                    .setMinUpdateDistanceMeters(0f)
                    .setMinUpdateIntervalMillis(maxOf(2_000L, intervalMs / 2))
                    // entrega los fixes sin agruparlos y sin esperar a una precisión mejor
                    .setMaxUpdateDelayMillis(0L)
                    .setWaitForAccurateLocation(false)
                    .build()
                callback = object : LocationCallback() {
                    override fun onLocationResult(result: LocationResult) {
                        handleFixes(result.locations, force = false)
                    }
                }
                fused.requestLocationUpdates(request, callback!!, mainLooper)
                sp.edit().putString(KEY_PROVIDER, "google").apply()
                log(this, "Ubicación de Google pedida cada ${intervalMs / 1000} s")
            } else {
                // Sin Google Play Services => GPS y red del sistema directo.
                val m = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                lm = m
                lmListener = LocationListener { loc -> handleFixes(listOf(loc), force = false) }
                // If neither provider is enabled, nothing is registered, yet provider is still
                // recorded as "android" and perm_error is cleared.
                if (m.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    m.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMs, 0f, lmListener!!, mainLooper)
                }
                if (m.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    // The network provider is polled less often: at least 15 s, else twice the
                    // interval. For example, 5000 gives 15000, and 10000 gives 20000.
                    m.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, maxOf(intervalMs * 2, 15_000L), 0f, lmListener!!, mainLooper)
                }
                sp.edit().putString(KEY_PROVIDER, "android").apply()
                log(this, "GPS del sistema pedido (sin servicios de Google)")
            }
            sp.edit().putBoolean(KEY_PERM_ERR, false).apply()
        } catch (e: SecurityException) {
            log(this, "Sin permiso de ubicación: ${e.message ?: ""}")
            sp.edit().putBoolean(KEY_PERM_ERR, true).apply()
        }
    }

    // Synchronized with doFlush's removal of sent points: fixes arrive on the main thread, sends run on io.
    private fun enqueue(loc: Location, ts: Long) = synchronized(this) {
        val sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val queue = JSONArray(sp.getString(KEY_QUEUE, "[]"))
        queue.put(
            JSONObject()
                .put("lat", loc.latitude)
                .put("lng", loc.longitude)
                .put("ts", ts)
        )
        // Past 500 entries the oldest points are dropped, so an offline trip keeps only the newest
        // 500.
        val trimmed = if (queue.length() > MAX_QUEUE) {
            JSONArray().apply { for (i in queue.length() - MAX_QUEUE until queue.length()) put(queue.get(i)) }
        } else queue
        sp.edit().putString(KEY_QUEUE, trimmed.toString()).apply()
    }

    /**
     * The single-thread executor runs flushes one after another, so a second flush reads the queue
     * only after the first has removed what it sent. After onDestroy shuts it down, a late fix stays
     * queued for the next start.
     */
    private fun flush() { try { io.execute { try { doFlush() } catch (_: Exception) {} } } catch (_: RejectedExecutionException) {} }

    private fun doFlush() {
        val sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!sp.getBoolean(KEY_ACTIVE, false)) return
        val queue = JSONArray(sp.getString(KEY_QUEUE, "[]"))
        if (queue.length() == 0) return
        val tripId = sp.getInt(KEY_TRIP, 0)
        val token = sp.getString(KEY_TOKEN, "") ?: ""
        val base = sp.getString(KEY_API, "") ?: ""
        // Without a trip, token or base URL nothing is sent and the queue is kept.
        if (tripId == 0 || token.isEmpty() || base.isEmpty()) return

        // At most 200 points go in one request; the rest wait for later flushes.
        val max = minOf(queue.length(), 200)
        val slice = JSONArray().apply { for (i in 0 until max) put(queue.get(i)) }
        val body = JSONObject().put("points", slice).toString()
        val code = post("$base/trips/$tripId/locations", token, body)

        // Siempre registrar el último envío (éxito o fallo).
        sp.edit().putLong(KEY_LAST_SEND, System.currentTimeMillis()).putInt(KEY_LAST_CODE, code).apply()

        when {
            code in 200..299 -> synchronized(this) {
                // la cola pudo crecer durante el envío: se relee antes de quitar lo enviado
                val current = JSONArray(sp.getString(KEY_QUEUE, "[]"))
                // Only the first max entries are removed. Points queued while the request was in
                // flight come after them and stay.
                val rest = JSONArray().apply { for (i in max until current.length()) put(current.get(i)) }
                sp.edit().putString(KEY_QUEUE, rest.toString()).putInt(KEY_SENT, sp.getInt(KEY_SENT, 0) + max).apply()
                log(this, "Enviados $max puntos (HTTP $code) · quedan ${rest.length()}")
            }
            // HTTP 400 ends tracking completely: active is cleared, the alarm is cancelled and the
            // service is stopped.
            code == 400 -> {
                // El viaje ya no admite localizaciones en el servidor: se detiene el tracking.
                stop(applicationContext, "el servidor dice que el viaje ya no admite seguimiento (HTTP 400)")
            }
            // On 401 the queue is left intact; sending resumes once start() stores a new token.
            code == 401 -> log(this, "Credencial rechazada (HTTP 401): se guardan los puntos hasta recibir una nueva")
            else -> log(this, if (code == -1) "Sin conexión: ${queue.length()} puntos en cola" else "Envío rechazado (HTTP $code): ${queue.length()} en cola")
        }
    }

    // Devuelve el código HTTP (-1 si no hubo respuesta) y deja el motivo en last_error.
    private fun post(urlStr: String, token: String, json: String): Int = try {
        // Any exception, including a failed connect, read or responseCode, returns -1, which
        // doFlush() logs as no connection.
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 15_000
        conn.readTimeout = 15_000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Authorization", "Bearer $token")
        // Header propio con el mismo token.
        conn.setRequestProperty("X-NLP-Token", token)
        conn.outputStream.use { it.write(json.toByteArray()) }
        val code = conn.responseCode
        conn.disconnect()
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LAST_ERR, "").apply()
        code
    } catch (e: Exception) {
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_LAST_ERR, "${e.javaClass.simpleName}: ${e.message ?: ""}".take(140)).apply()
        -1
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        val sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        log(this, "App cerrada con deslizar: se reprograma el servicio")
        if (sp.getBoolean(KEY_ACTIVE, false)) {
            // Request code 1 keeps this PendingIntent separate from the tick one. Its intent has
            // no action, so it takes the normal start path in onStartCommand. Like the tick, on
            // Android 8+ it starts the service as a foreground service.
            val i = Intent(applicationContext, NlpTrackingService::class.java)
            val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                PendingIntent.getForegroundService(this, 1, i, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
            else
                PendingIntent.getService(this, 1, i, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
            val am = getSystemService(ALARM_SERVICE) as AlarmManager
            // The restart alarm fires about 1 s after the task is swiped away.
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pi)
        }
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        log(this, "onDestroy" + if (isActive(this)) " (el sistema cerró el servicio; sigue activo y debería recrearse)" else "")
        ticker.removeCallbacks(tick)
        try { wake?.let { if (it.isHeld) it.release() } } catch (_: Exception) {}
        callback?.let { fused.removeLocationUpdates(it) }
        lmListener?.let { lm?.removeUpdates(it) }
        io.shutdown()
        super.onDestroy()
    }

    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(CHANNEL_ID, "Seguimiento de viaje", NotificationManager.IMPORTANCE_LOW)
            ch.setShowBadge(false)
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(ch)
        }
    }

    private fun buildNotification(): Notification {
        val launch = packageManager.getLaunchIntentForPackage(packageName)
        val pi = PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Seguimiento de viaje activo")
            .setContentText("TelleRo registra tu ubicación durante el viaje.")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            // muestra la notificación del servicio en primer plano de inmediato
            .setForegroundServiceBehavior(
                NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE
            )
            .setContentIntent(pi)
            .build()
    }

    override fun onBind(intent: Intent?) = null
}
