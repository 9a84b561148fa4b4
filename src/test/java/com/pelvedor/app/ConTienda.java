package com.pelvedor.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import tienda.ServidorTienda;

/** Lo común a las pruebas: el servidor de stubs/ con su carpeta, el disco del
 *  dispositivo registrado y la app abierta como la abre el lanzador, en un
 *  proceso nuevo. */
public abstract class ConTienda {
    /** Bloques libres registrados (de ShadowStatFs.BLOCK_SIZE bytes). */
    protected static final int LIBRES = 500_000;

    protected static ServidorTienda servidor;
    protected static Path publicados;

    protected ActivityController<MainActivity> control;
    protected MainActivity app;
    protected WebView web;
    protected MainActivity.Puente gp;

    @Before
    public void abrir() throws Exception {
        if (servidor == null) {
            publicados = Files.createTempDirectory("tienda");
            servidor = new ServidorTienda(publicados);
        }
        PackageStore.permitirLocal = true;
        abrirApp();
    }

    /** Un proceso nuevo de la app, abierto desde el lanzador. Robolectric guarda los
     *  estáticos durante toda la ejecución: se vacían los que sólo viven un proceso. */
    protected void abrirApp() throws Exception {
        for (Field f : new Field[] {PackageStore.class.getDeclaredField("instancia"),
                Bitacora.class.getDeclaredField("iniciado")}) {
            f.setAccessible(true);
            f.set(null, f.getType() == boolean.class ? false : null);
        }
        ShadowStatFs.registerStats(new File(RuntimeEnvironment.getApplication().getFilesDir(), "games"),
                1_000_000, LIBRES, LIBRES);
        control = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        app = control.get();
        web = (WebView) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        gp = (MainActivity.Puente) shadowOf(web).getJavascriptInterface("GP");
    }

    protected File juegos() {
        return new File(app.getFilesDir(), "games");
    }

    protected static void escribir(File f, String texto) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), texto.getBytes(StandardCharsets.UTF_8));
    }

    /** Un zip con pares de nombre y contenido. */
    protected static byte[] zip(String... nombresYContenidos) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            for (int i = 0; i < nombresYContenidos.length; i += 2) {
                z.putNextEntry(new ZipEntry(nombresYContenidos[i]));
                z.write(nombresYContenidos[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return b.toByteArray();
    }

    protected static String sha(byte[] datos) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(datos)) hex.append(String.format("%02x", x));
        return hex.toString();
    }

    protected static String url(String nombre) {
        return "http://127.0.0.1:" + ServidorTienda.PUERTO + "/" + nombre;
    }

    /** Publica el paquete en la tienda y lo pide por GP descargar, como la página. */
    protected String descargar(String id, byte[] paquete, String version, String motor) throws Exception {
        Files.write(publicados.resolve(id + "-" + version + ".zip"), paquete);
        return gp.descargar(id, url(id + "-" + version + ".zip"), sha(paquete), paquete.length,
                1024 * 1024, version, motor);
    }

    protected JSONObject estado() throws Exception {
        return new JSONObject(gp.estado());
    }

    /** Espera a que el trabajo termine: null si se instaló, o el trabajo en error. */
    protected JSONObject esperar(String id) throws Exception {
        for (int i = 0; i < 600; i++) {
            JSONObject j = estado().getJSONObject("jobs").optJSONObject(id);
            if (j == null || "error".equals(j.getString("state"))) return j;
            Thread.sleep(50);
        }
        throw new AssertionError("la descarga de " + id + " no terminó");
    }

    /** El juego tal como lo lista estado, o null. */
    protected JSONObject instalado(String id) throws Exception {
        JSONArray lista = estado().getJSONArray("installed");
        for (int i = 0; i < lista.length(); i++)
            if (id.equals(lista.getJSONObject(i).getString("id"))) return lista.getJSONObject(i);
        return null;
    }

    /** El evento de telemetría que llegó al servidor, esperándolo un poco. */
    protected static JSONObject telemetria(String evento, String juego) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (String e : servidor.eventos) {
                JSONObject o = new JSONObject(e);
                if (evento.equals(o.getString("evento")) && juego.equals(o.getString("juego"))) return o;
            }
            Thread.sleep(50);
        }
        fail("no llegó " + evento + " de " + juego);
        return null;
    }
}
