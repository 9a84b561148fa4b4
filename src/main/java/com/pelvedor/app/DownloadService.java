package com.pelvedor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.util.Locale;

/** Servicio en primer plano que mantiene vivo al proceso mientras se descarga e
 *  instala un juego.
 *
 *  Muestra el progreso del trabajo activo de PackageStore en una notificación,
 *  toma bloqueos de CPU y Wi-Fi, y se apaga solo cuando el store no tiene
 *  trabajo activo. El servicio no descarga nada por sí mismo. */
public class DownloadService extends Service {
    private static final String TAG = "GP";
    private static final String CANAL = "descargas";
    private static final int ID_NOTIF = 1001;
    /** Tope de la vida del bloqueo de CPU: aunque algo se cuelgue, el sistema lo
     *  libera solo al cumplirse. */
    private static final long TOPE_BLOQUEO_MS = 4 * 60L * 60 * 1000;

    /** El store cuyos trabajos se siguen. El servicio corre en el mismo proceso,
     *  así que lo lee directo. */
    static volatile PackageStore store;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean enPrimerPlano = false;
    private PowerManager.WakeLock cpu;
    private WifiManager.WifiLock wifi;

    /** Enciende el servicio. Llamarlo cuando se encola una descarga. */
    static void iniciar(Context c) {
        try {
            Intent i = new Intent(c, DownloadService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
            else c.startService(i);
        } catch (RuntimeException e) {
            // Android 12+ prohíbe arrancar servicios en primer plano desde segundo
            // plano. Si falla, sólo se registra.
            Log.w(TAG, "No se pudo iniciar el servicio de descargas: " + e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every iniciar() call reaches here. Only the first one posts the notification, takes the
        // locks and starts the loop, so later calls do not create a second tic chain.
        if (!enPrimerPlano) {
            crearCanal();
            Notification n = notificacion("Preparando descarga…", 0, 0, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29 the foreground type is passed explicitly. It must match what the
                // service declares for the system to accept it.
                startForeground(ID_NOTIF, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(ID_NOTIF, n);
            }
            enPrimerPlano = true;
            bloquear();
            // The first tic is posted rather than run inline, so onStartCommand returns before any
            // stopSelf().
            handler.post(this::tic);
        }
        // Si el sistema lo mata, no se vuelve a levantar solo.
        return START_NOT_STICKY;
    }

    /** Refresca la notificación con el progreso real y se apaga cuando ya no
     *  queda trabajo activo. */
    private void tic() {
        PackageStore store = DownloadService.store;
        PackageStore.Job job = store == null ? null : store.activeJob();
        if (job == null) {   // ya no hay trabajo: apagarse. Sin programar otro tic.
            stopSelf();
            return;
        }
        String texto;
        int progreso = 0;
        boolean indet = false;
        switch (job.state) {
            case "extracting": texto = "Instalando el juego…"; indet = true; break;
            case "verifying":  texto = "Verificando la descarga…"; indet = true; break;
            case "queued":     texto = "En cola…"; indet = true; break;
            case "retrying":   texto = "Reconectando…"; indet = true; break;
            default:
                // The multiplication is done in long before dividing. For example, 750 MB done of
                // 1.5 GB gives 50. A total of 0 shows 0%.
                progreso = job.total > 0 ? (int) (job.done * 100 / job.total) : 0;
                texto = "Descargando · " + progreso + "% (" + tam(job.done) + " de " + tam(job.total) + ")";
        }
        // activeCount() includes the job being shown, hence the minus one.
        int otros = store.activeCount() - 1;
        if (otros > 0) texto += " · +" + otros + " en cola";
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(ID_NOTIF, notificacion(texto, 100, progreso, indet));
        // Refresco por tiempo, no por eventos: un toque por segundo.
        handler.postDelayed(this::tic, 1000);
    }

    private Notification notificacion(String texto, int max, int p, boolean indet) {
        // The request code is always 0 and FLAG_UPDATE_CURRENT is set, so each refresh reuses one
        // PendingIntent instead of creating new ones.
        PendingIntent abrir = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CANAL) : new Notification.Builder(this);
        b.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Game Player")
                .setContentText(texto)
                .setContentIntent(abrir)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(max, p, indet);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12+ the system may delay a foreground-service notification by up to 10
            // seconds. This shows it at once.
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return b.build();
    }

    private void crearCanal() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel ch = new NotificationChannel(CANAL, "Descargas de juegos",
                NotificationManager.IMPORTANCE_LOW);   // sin sonido: es un proceso, no un aviso
        ch.setDescription("Progreso de la descarga e instalación de juegos");
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(ch);
    }

    private void bloquear() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gameplayer:descarga");
            // Not reference-counted: one release() frees each lock no matter how often it was
            // acquired.
            cpu.setReferenceCounted(false);
            cpu.acquire(TOPE_BLOQUEO_MS);   // con tope
            // Mantiene el Wi-Fi a pleno rendimiento aunque la pantalla se apague.
            WifiManager w = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (w != null) {
                wifi = w.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "gameplayer:descarga");
                wifi.setReferenceCounted(false);
                wifi.acquire();
            }
        } catch (RuntimeException e) {
            // If taking the locks fails, the service keeps running without them, and onDestroy
            // handles the null or unheld locks.
            Log.w(TAG, "No se pudieron tomar los bloqueos de descarga: " + e);
        }
    }

    @Override
    public void onTimeout(int startId, int tipo) {
        // El sistema agotó el tiempo permitido al servicio en primer plano: se para.
        Log.w(TAG, "El sistema agotó el tiempo del servicio de descargas; se detiene");
        // Stopping here leads to onDestroy, which releases the locks and cancels the tic loop.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        // Cada release va por su lado: si el WakeLock tiró RuntimeException, el del
        // Wi-Fi igual tiene que soltarse.
        try { if (cpu != null && cpu.isHeld()) cpu.release(); } catch (RuntimeException ignored) { }
        try { if (wifi != null && wifi.isHeld()) wifi.release(); } catch (RuntimeException ignored) { }
        super.onDestroy();
    }

    private static String tam(long b) {
        // Locale.US keeps the decimal point a dot. For example, 1,610,612,736 bytes gives "1.5
        // GB".
        if (b >= 1024L * 1024 * 1024) return String.format(Locale.US, "%.1f GB", b / (1024.0 * 1024 * 1024));
        // Below 1 GiB the value is whole MiB, truncated, so 524,287,999 bytes shows as "499 MB".
        return (b >> 20) + " MB";
    }

    @Override public IBinder onBind(Intent i) { return null; }
}
