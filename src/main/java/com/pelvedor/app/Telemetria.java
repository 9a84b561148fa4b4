package com.pelvedor.app;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Eventos de uso que se envían a la tienda: uno por llamada, en JSON, desde un
 *  único hilo de fondo. Nunca bloquea ni hace fallar a quien llama. */
final class Telemetria {
    private static final String TAG = "GP";

    /** Dirección que recibe los eventos; la pone MainActivity desde su ajuste.
     *  Sin ella no se envía nada. */
    static volatile String direccion;

    /** Un solo hilo: los eventos salen de uno en uno y en orden. */
    private static final ExecutorService hilo = Executors.newSingleThreadExecutor();

    private Telemetria() {}

    /** Encola un evento. Un valor null no se incluye. */
    static void evento(String nombre, String juego, String detalle, long n, String tipo) {
        final String destino = direccion;
        if (destino == null || destino.isEmpty()) return;
        try {
            final byte[] cuerpo = new JSONObject()
                    .put("evento", nombre).put("juego", juego).put("detalle", detalle)
                    .put("n", n).put("tipo", tipo).put("t", System.currentTimeMillis())
                    .toString().getBytes(StandardCharsets.UTF_8);
            hilo.execute(() -> enviar(destino, cuerpo));
        } catch (Exception e) { Log.w(TAG, "TELEMETRIA " + nombre + ": " + e); }
    }

    private static void enviar(String destino, byte[] cuerpo) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(destino).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setFixedLengthStreamingMode(cuerpo.length);
            try (OutputStream out = c.getOutputStream()) { out.write(cuerpo); }
            int code = c.getResponseCode();
            if (code >= 300) Log.w(TAG, "TELEMETRIA respondió HTTP " + code);
        } catch (Exception e) {
            Log.w(TAG, "TELEMETRIA no enviada: " + e);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** La clase de un fallo de PackageStore, según su mensaje. */
    static String tipoFallo(String error) {
        if (error == null) return "otro";
        if (error.contains("Espacio insuficiente")) return "espacio";
        if (error.contains("Sin conexión estable") || error.contains("HTTP")) return "red";
        if (error.contains("la huella no coincide")) return "huella";
        if (error.contains("dañado") || error.contains("Paquete no válido")
                || error.contains("El paquete no contiene")) return "paquete";
        return "otro";
    }
}
