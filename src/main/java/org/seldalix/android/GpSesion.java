package org.seldalix.android;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Anota la sesión de juego en gp_sesion.json: cuándo empezó, tiempo en pantalla y cómo terminó.
 */
final class GpSesion {

    static final String ARCHIVO = "gp_sesion.json";

    /** Cada cuánto se anota la sesión mientras está en pantalla. */
    private static final long CADA_MS = 30000;

    private final File archivo;

    private long inicio = System.currentTimeMillis();

    private final Handler reloj = new Handler(Looper.getMainLooper());

    /** Milisegundos en pantalla ya sumados, y el instante desde el que se cuenta (0 fuera de pantalla). */
    private long activo = 0;
    private long desde = 0;

    private String fin = "";
    private String guardado = "";

    GpSesion(File dirStorage) {
        this.archivo = new File(dirStorage, ARCHIVO);

        // The previous file is read before the first write, which overwrites it.
        seguirAnterior();
        escribir();
    }

    /**
     * Si la sesión anterior no terminó, se sigue contando desde ella.
     */
    private void seguirAnterior() {
        if (!archivo.isFile()) return;

        try (FileInputStream in = new FileInputStream(archivo)) {
            byte[] buf = new byte[4096];

            // A read of -1 on an empty file becomes 0. The empty text then fails to parse and is
            // only logged.
            int leido = Math.max(0, in.read(buf));
            JSONObject ant = new JSONObject(new String(buf, 0, leido, StandardCharsets.UTF_8));

            // Anotación cerrada: no hay nada que seguir.
            if (!ant.optString("fin").isEmpty()) return;

            // getLong throws on a missing key. In that case inicio may already have been taken
            // while activo stays 0.
            inicio = ant.getLong("inicio");
            activo = ant.getLong("activo");
        } catch (Exception e) {
            Log.w("python", "Sesión anterior ilegible", e);
        }
    }

    /** Cuenta el tiempo solo mientras el juego está en pantalla. */
    synchronized void enPantalla(boolean aqui) {
        // Pending time is added up before desde changes, and the old tick is dropped so only one
        // tick runs.
        reloj.removeCallbacks(tic);
        sumar();

        // Zero marks off screen, and sumar() then adds nothing.
        desde = aqui ? SystemClock.elapsedRealtime() : 0;

        if (aqui) reloj.postDelayed(tic, CADA_MS);

        escribir();
    }

    /** Anota cómo terminó la sesión. */
    synchronized void fin(String como) {
        // Later calls only rewrite the file and never change the stored ending.
        if (fin.isEmpty()) fin = como; // La primera señal cuenta.

        escribir();
    }

    /** Anota el último guardado. */
    synchronized void guardado(String tiempo) {
        guardado = tiempo;

        escribir();
    }

    private final Runnable tic = new Runnable() {
        public void run() {
            escribir(); // Con su sumar(): anota también el tiempo corrido.

            // The tick repeats every 30 s until enPantalla() removes it.
            reloj.postDelayed(this, CADA_MS);
        }
    };

    private void sumar() {
        if (desde == 0) return;

        long ahora = SystemClock.elapsedRealtime();

        // desde moves to now, so the same span is never counted twice.
        activo += ahora - desde;
        desde = ahora;
    }

    // --- Escritura ------------------------------------------------------------------------------

    /** Temporal y renombrado: un cierre brusco no deja el archivo a medias. */
    private synchronized void escribir() {
        sumar();

        try {
            JSONObject o = new JSONObject()
                    .put("inicio", inicio)
                    .put("pid", android.os.Process.myPid())
                    .put("activo", activo)
                    .put("pantalla", desde != 0)
                    .put("fin", fin)
                    .put("guardado", guardado);

            File tmp = new File(archivo.getPath() + ".tmp");

            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            }

            // The rename replaces the file in one step. If it fails, the previous file stays as it
            // was.
            if (!tmp.renameTo(archivo)) {
                Log.w("python", "No se pudo anotar la sesión");
            }
        } catch (Exception e) {
            // Si la anotación falla, el juego sigue.
            Log.w("python", "No se pudo anotar la sesión", e);
        }
    }
}
