package com.pelvedor.app;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Bitácora de acontecimientos de la app, en JSON propio (sin Log del sistema),
 *  para incluirla en los diagnósticos.
 *
 *  También detecta cómo terminó la sesión anterior. En Android 11+ se consulta
 *  el motivo de salida que guarda el sistema (ApplicationExitInfo); en versiones
 *  anteriores sólo se infiere: si la sesión no terminó con una salida normal y
 *  la app estaba en primer plano, se cerró inesperadamente. */
final class Bitacora {
    /**
     * Events live as one JSON array under key "ev" in this preferences file. The pending failure,
     * session flags and last reported exit time sit under separate keys in the same file.
     */
    private static final String PREFS = "gp_trail";
    private static final String TAG = "GP";
    /**
     * The log never holds more than 40 events. add() keeps the newest 39 and appends the new one.
     */
    private static final int MAX = 40;
    private static final int MAX_RUTA = 90;
    private static final int MAX_FALTAS = 6;
    /** Rutas ya reportadas como faltantes, por juego y durante el proceso. */
    private static final Map<String, Set<String>> faltas =
            new HashMap<>();
    /** La recuperación se hace una sola vez por proceso. */
    private static boolean iniciado = false;

    private Bitacora() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static long memLibreMb(Context c) {
        try {
            ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Bytes to MiB, truncated. For example, 1,610,612,736 bytes gives 1536. Returns -1 if
            // the query fails.
            return mi.availMem >> 20;
        } catch (Exception e) { return -1; }
    }

    /** Agrega un evento. Se salta el duplicado reciente del mismo texto. */
    static synchronized void add(Context c, String evento) {
        try {
            SharedPreferences p = sp(c);
            JSONArray arr = new JSONArray(p.getString("ev", "[]"));
            long ahora = System.currentTimeMillis();
            // Only the last stored event is compared. The same text repeated within 5 seconds is
            // dropped, but an older identical event does not block it.
            if (arr.length() > 0) {
                JSONObject ult = arr.getJSONObject(arr.length() - 1);
                if (evento.equals(ult.optString("e"))
                        && ahora - ult.optLong("t") < 5_000) return;
            }
            JSONArray nuevo = new JSONArray();
            // The loop starts so that at most MAX - 1 old events are copied. With 40 stored it
            // starts at index 1, copies 39 and appends one, giving 40.
            for (int i = Math.max(0, arr.length() - (MAX - 1)); i < arr.length(); i++)
                nuevo.put(arr.get(i));
            nuevo.put(new JSONObject()
                    .put("t", ahora).put("e", evento).put("m", memLibreMb(c)));
            p.edit().putString("ev", nuevo.toString()).apply();
        } catch (Exception e) { Log.w(TAG, "BITACORA add: " + e); }
    }

    /** Un recurso que el juego pidió y la app no tiene: se anota con el juego y
     *  la ruta (acortada). */
    static synchronized void falta(Context c, String juego, String ruta) {
        if (juego == null || ruta == null) return;
        if (ruta.endsWith("/favicon.ico")) return;   // ruido del navegador, se ignora
        Set<String> vistos = faltas.get(juego);
        if (vistos == null) { vistos = new HashSet<>(); faltas.put(juego, vistos); }
        // The size check comes before add(), so each game's set stops at 6 paths for the life of
        // the process. Once full, new paths are not stored or logged, and a repeated path is never
        // logged twice.
        if (vistos.size() >= MAX_FALTAS || !vistos.add(ruta)) return;
        // Control characters become spaces so one path cannot break the event text into several
        // lines.
        String corta = ruta.replaceAll("\\p{Cntrl}", " ");
        // The tail is kept, where the file name is. A 120-character path becomes "…" plus its last
        // 90 characters, 91 in all.
        if (corta.length() > MAX_RUTA) corta = "…" + corta.substring(corta.length() - MAX_RUTA);
        // Only the first 8 characters of the game id go into the event text.
        add(c, "falta en " + juego.substring(0, Math.min(8, juego.length())) + ": " + corta);
    }

    /** Marca el juego actual y si la app está en primer plano (para inferir
     *  cierres por fallo). */
    static void estado(Context c, String juego, boolean enPrimerPlano) {
        sp(c).edit().putString("juego", juego == null ? "" : juego)
                .putBoolean("fg", enPrimerPlano).apply();
    }

    /** Sólo actualiza el juego actual. */
    static void juego(Context c, String juego) {
        sp(c).edit().putString("juego", juego == null ? "" : juego).apply();
    }

    /** Sólo actualiza si la app está en primer plano (para inferir cierres por fallo). */
    static void primerPlano(Context c, boolean enPrimerPlano) {
        sp(c).edit().putBoolean("fg", enPrimerPlano).apply();
    }

    /** Salida normal: marca la sesión como terminada bien. Se escribe en el acto
     *  (commit), no en segundo plano. */
    static void salidaLimpia(Context c) {
        // This write is synchronous because the process may end right after this call. An apply()
        // still queued at that point could be lost, and the next launch would then see an unclean
        // exit.
        sp(c).edit().putBoolean("ok", true).commit();
    }

    /** Guarda un fallo pendiente de informar (uno solo; reemplaza al anterior). */
    static void fallo(Context c, String juego, String motivo) {
        fallo(c, juego, motivo, null);
    }

    /** Igual, y además manda el evento de telemetría ("memoria" si el motivo lo
     *  menciona, si no "falla"). */
    static void fallo(Context c, String juego, String motivo, String detalle) {
        // Without a game id nothing is recorded and no telemetry is sent.
        if (juego == null || juego.isEmpty()) return;
        Telemetria.evento("crash", juego, detalle, 0,
                motivo != null && motivo.contains("memoria") ? "memoria" : "falla");
        try {
            sp(c).edit().putString("pend", new JSONObject()
                    .put("game", juego).put("motivo", motivo)
                    .put("ts", System.currentTimeMillis()).toString()).apply();
        } catch (JSONException ignored) { }
    }

    /** Al arrancar: detecta fallos de la sesión anterior y los guarda en la bitácora. */
    static synchronized void alIniciar(Context c) {
        // The flag is static, so a new process runs the check again, but repeated calls inside one
        // process do nothing.
        if (iniciado) return;
        iniciado = true;
        try {
            SharedPreferences p = sp(c);
            // The default is true, so the very first launch counts as coming after a clean exit.
            boolean ok = p.getBoolean("ok", true);
            String juego = p.getString("juego", "");
            boolean fgWas = p.getBoolean("fg", false);
            // Marca la sesión como en curso; queda en false hasta una salida normal.
            p.edit().putBoolean("ok", false).apply();
            // Timestamp of the newest system exit record already reported; 0 if none has been.
            long visto = p.getLong("visto", 0);

            String motivo = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
                Iterator<ApplicationExitInfo> salidas =
                        am.getHistoricalProcessExitReasons(c.getPackageName(), 0, 12).iterator();
                long nuevoVisto = visto;
                String candidato = null;
                while (salidas.hasNext()) {
                    ApplicationExitInfo e = salidas.next();
                    // Records for other processes of the same package are ignored.
                    if (!c.getPackageName().equals(e.getProcessName())) continue;
                    if (e.getTimestamp() <= visto) continue;   // ya informada en una apertura anterior
                    // Older records have lower timestamps, so storing this one also marks every
                    // older record as seen.
                    nuevoVisto = Math.max(visto, e.getTimestamp());
                    switch (e.getReason()) {
                        case ApplicationExitInfo.REASON_LOW_MEMORY:
                            candidato = "el sistema la cerró por falta de memoria";
                            break;
                        case ApplicationExitInfo.REASON_CRASH:
                        case ApplicationExitInfo.REASON_CRASH_NATIVE:
                            candidato = "la app falló";
                            break;
                        case ApplicationExitInfo.REASON_ANR:
                            candidato = "la app dejó de responder";
                            break;
                        default:
                            // Other reasons, such as a user or system kill, count only if the
                            // session did not end cleanly and the app was in the foreground.
                            candidato = !ok && fgWas ? "se cerró inesperadamente" : null;
                            break;
                    }
                    break;   // sólo cuenta la salida más reciente aún no informada
                }
                if (nuevoVisto > visto) p.edit().putLong("visto", nuevoVisto).apply();
                // Tras una salida normal sólo cuentan los fallos propios de la app.
                if (!ok || (candidato != null && candidato.startsWith("la app"))) motivo = candidato;
            } else {
                // Antes de la API 30 no hay registro del sistema: se infiere.
                if (!ok && fgWas) motivo = "se cerró inesperadamente";
            }

            // Failures that happened while the app was in the background, or with no game
            // recorded, are never reported.
            if (motivo != null && !juego.isEmpty() && fgWas) {
                fallo(c, juego, motivo);
                add(c, "sesión anterior: " + motivo);
            }
        } catch (Exception e) { Log.w(TAG, "BITACORA alIniciar: " + e); }
    }

    /** Resumen para incluir en el diagnóstico (últimos N eventos + fallo pendiente). */
    static synchronized JSONObject resumen(Context c, int max) {
        JSONObject out = new JSONObject();
        try {
            JSONArray arr = new JSONArray(sp(c).getString("ev", "[]"));
            JSONArray ult = new JSONArray();
            // This yields the last max events. If max is 0 or negative, the result is an empty
            // array.
            for (int i = Math.max(0, arr.length() - max); i < arr.length(); i++)
                ult.put(arr.get(i));
            out.put("eventos", ult).put("mem", memLibreMb(c));
            String pend = sp(c).getString("pend", "");
            if (!pend.isEmpty()) out.put("pend", new JSONObject(pend));
        } catch (Exception e) { Log.w(TAG, "BITACORA resumen: " + e); }
        return out;
    }

    /** El fallo pendiente ya se informó: se borra. */
    static void olvidarFallo(Context c) {
        sp(c).edit().remove("pend").apply();
    }
}
