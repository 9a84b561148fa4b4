/*
 * Exercises each GP bridge method the way the store page calls it, on the app that ConTienda opens
 * from the launcher against the local stub server. Downloads go in through descargar. They are
 * polled through estado and esperar until the job leaves the jobs map or reaches the error state.
 * Telemetry is checked by waiting for the event to reach the server. WebView behaviour is read
 * from its Robolectric shadow: the last loaded URL and the intercepting client. Diagnostic state
 * (log, capture, attachment) is read back through diagnostico until reportado clears it.
 */
package com.pelvedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowStatFs;

/** Cada trabajo de la app, pedido por GP como lo pide la página de la tienda. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ConTienda {

    @Test
    public void instalaUnJuegoWebYLoMuestraEnEstado() throws Exception {
        // The zip holds a root index.html and a nested script, and the empty engine marks it as a
        // web game; null means the job was queued.
        assertNull(descargar("web", zip("index.html", "<h1>hola</h1>", "js/juego.js", "1;"), "1", ""));
        // esperar returns null once the job has left the jobs map, which here means installed
        // rather than failed.
        assertNull(esperar("web"));
        JSONObject g = instalado("web");
        assertEquals("1", g.getString("version"));
        // manual is false because the folder came from a download; quitarBorraUnJuegoInstalado
        // shows the hand-written case.
        assertFalse(g.getBoolean("manual"));
        assertTrue(new File(juegos(), "web/js/juego.js").isFile());
        // Free space must equal the blocks ConTienda registered with ShadowStatFs, 500,000 times
        // ShadowStatFs.BLOCK_SIZE.
        assertEquals((long) LIBRES * ShadowStatFs.BLOCK_SIZE, estado().getLong("free"));
        // telemetria fails the test if the event never reaches the server, so these two calls
        // assert that both events were sent.
        telemetria("dl_start", "web");
        telemetria("dl_ok", "web");
    }

    @Test
    public void rechazaLasPeticionesMalas() throws Exception {
        // The hash of zero bytes is only a well-formed value; each call below changes one argument
        // of an otherwise valid request.
        String sha = sha(new byte[0]);
        // The rejection text comes back synchronously from descargar, and nothing is queued.
        assertEquals("Identificador no válido", gp.descargar("../r", url("r.zip"), sha, 10, 10, "1", ""));
        assertEquals("La dirección de descarga no es segura (se exige https)",
                gp.descargar("r", "http://tienda.example/r.zip", sha, 10, 10, "1", ""));
        assertEquals("Falta la huella (sha256) del paquete", gp.descargar("r", url("r.zip"), "", 10, 10, "1", ""));
        // An unpacked size of 0 counts as a missing size.
        assertEquals("Faltan los tamaños del paquete", gp.descargar("r", url("r.zip"), sha, 10, 0, "1", ""));
        // r.zip no está publicado: la descarga sigue reintentando.
        assertNull(gp.descargar("r", url("r.zip"), sha, 10, 10, "1", ""));
        // A second request for an id whose job is still live is refused, so the game is not queued
        // twice.
        assertEquals("Este juego ya se está descargando", gp.descargar("r", url("r.zip"), sha, 10, 10, "1", ""));
        // Cancelling keeps the retrying job from running on after the test.
        gp.cancelar("r");
    }

    @Test
    public void cancelarParaLaDescargaYBorraElParcial() throws Exception {
        // A three-byte partial under descargas/<id>.zip.part is reported by estado under partials,
        // keyed by id, with its size of 3.
        escribir(new File(app.getFilesDir(), "descargas/c.zip.part"), "abc");
        assertNull(gp.descargar("c", url("c.zip"), sha(new byte[0]), 10, 10, "1", ""));
        assertEquals(3, estado().getJSONObject("partials").getLong("c"));
        gp.cancelar("c");
        // After cancel the job leaves the jobs map, so esperar returns null just as for an
        // install; the removal of the partial is what shows the cancellation.
        assertNull(esperar("c"));
        assertFalse(estado().getJSONObject("partials").has("c"));
    }

    @Test
    public void quitarBorraUnJuegoInstalado() throws Exception {
        // A folder written straight into games is listed with manual true; 13 bytes is the length
        // of "<p>a mano</p>".
        escribir(new File(juegos(), "manual/index.html"), "<p>a mano</p>");
        JSONObject g = instalado("manual");
        assertTrue(g.getBoolean("manual"));
        assertEquals(13, g.getLong("bytes"));
        gp.quitar("manual");
        assertNull(instalado("manual"));
        assertFalse(new File(juegos(), "manual").exists());
    }

    @Test
    public void laNotificacionSigueLaColaYSeApagaSinTrabajo() throws Exception {
        String sha = sha(new byte[0]);
        assertNull(gp.descargar("n1", url("n1.zip"), sha, 10, 10, "1", ""));
        assertNull(gp.descargar("n2", url("n2.zip"), sha, 10, 10, "1", ""));
        // The test builds DownloadService from the intent that descargar recorded, because
        // Robolectric records started services without creating them.
        Intent inicio = shadowOf(app.getApplication()).getNextStartedService();
        DownloadService servicio = Robolectric.buildService(DownloadService.class, inicio)
                .create().startCommand(0, 1).get();
        // n1 no está publicado: queda reintentando y n2 en cola.
        for (int i = 0; i < 200 && !"retrying".equals(estado().getJSONObject("jobs").getJSONObject("n1")
                .getString("state")); i++)
            Thread.sleep(20);
        // Main-looper work only runs under Robolectric when idled, so one second is advanced
        // before the notification is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1001);
        // The text shows n1's retrying state and counts n2 as the one job waiting behind it.
        assertEquals("Reconectando… · +1 en cola", n.extras.getString(Notification.EXTRA_TEXT));
        gp.cancelar("n1");
        gp.cancelar("n2");
        // With both jobs cancelled there is no work left; the loop idles the looper for up to
        // about ten seconds of real sleeps until the service stops itself.
        for (int i = 0; i < 100 && !shadowOf(servicio).isStoppedBySelf(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(shadowOf(servicio).isStoppedBySelf());
    }

    @Test
    public void jugarSirveElJuegoWebYAnotaLoQueFalta() throws Exception {
        // Two games are written so that a path escaping wg can point at a file that really exists.
        escribir(new File(juegos(), "wg/index.html"), "<h1>wg</h1>");
        escribir(new File(juegos(), "otro/index.html"), "<h1>otro</h1>");
        gp.jugar("wg");
        String inicio = MainActivity.ORIGEN_JUEGOS + "wg/index.html";
        assertEquals(inicio, shadowOf(web).getLastLoadedUrl());
        WebViewClient cliente = shadowOf(web).getWebViewClient();
        // servir strips everything from ? or # before resolving, so "?v=2" still maps to
        // wg/index.html, and the html extension gives text/html.
        WebResourceResponse r = cliente.shouldInterceptRequest(web, inicio + "?v=2");
        assertEquals("text/html", r.getMimeType());
        assertEquals("<h1>wg</h1>", new String(r.getData().readAllBytes(), StandardCharsets.UTF_8));
        // A missing file gets a 404 and is recorded through Bitacora.falta, which is checked
        // below.
        assertEquals(404, cliente.shouldInterceptRequest(web, MainActivity.ORIGEN_JUEGOS + "wg/img/no.png").getStatusCode());
        // Una ruta que sale de la carpeta del juego no se sirve, aunque el fichero exista.
        assertEquals(404, cliente.shouldInterceptRequest(web, MainActivity.ORIGEN_JUEGOS + "wg/../otro/index.html").getStatusCode());
        // In the array's JSON text the slash appears escaped as \/, so the expected fragment
        // carries it that way.
        String eventos = bitacora().getJSONArray("eventos").toString();
        assertTrue(eventos, eventos.contains("falta en wg: img\\/no.png"));
        // Back while a game is shown reloads the store page instead of finishing the activity.
        app.onBackPressed();
        assertEquals(app.getString(R.string.direccion_tienda), shadowOf(web).getLastLoadedUrl());
        assertFalse(app.isFinishing());
    }

    @Test
    public void diagnosticoTrasUnCierreInesperadoHastaQueSeReporta() throws Exception {
        escribir(new File(juegos(), "caido/index.html"), "<h1>caido</h1>");
        // jugar makes caido the current game before the simulated crash.
        gp.jugar("caido");
        // El proceso muere en el juego, sin salida limpia; el sistema anota un fallo.
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(
                ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                        .setProcessName(app.getPackageName()).setReason(ApplicationExitInfo.REASON_CRASH)
                        .setTimestamp(System.currentTimeMillis()).build());
        // abrirApp clears the process-lived statics and opens the app again, like a new process;
        // the crash record on the shadow ActivityManager is expected to become a pending failure
        // for caido.
        abrirApp();
        JSONObject pend = bitacora().getJSONObject("pend");
        assertEquals("caido", pend.getString("game"));
        assertEquals("la app falló", pend.getString("motivo"));
        assertTrue(bitacora().getJSONArray("eventos").toString().contains("sesión anterior: la app falló"));
        assertEquals("falla", telemetria("crash", "caido").getString("tipo"));
        // reportado forgets the failure, so pend disappears from the log summary.
        gp.reportado();
        assertFalse(bitacora().has("pend"));
    }

    @Test
    public void capturarGuardaLaPantallaDelJuegoHastaQueSeReporta() throws Exception {
        escribir(new File(juegos(), "cap/index.html"), "<h1>cap</h1>");
        gp.jugar("cap");
        // capturar draws the WebView into a bitmap on the UI thread and stores it under
        // juegoActual, here "cap".
        gp.capturar();
        JSONObject captura = new JSONObject(gp.diagnostico()).getJSONObject("captura");
        assertEquals("cap", captura.getString("game"));
        assertFalse(captura.getString("data").isEmpty());
        gp.reportado();
        // After reportado the capture object is still present but empty.
        assertEquals(0, new JSONObject(gp.diagnostico()).getJSONObject("captura").length());
    }

    @Test
    public void adjuntarGuardaLaImagenElegida() throws Exception {
        File foto = new File(app.getCacheDir(), "foto.png");
        // Only non-empty data is checked below, not the size the saved attachment ends up with.
        ImageIO.write(new BufferedImage(3000, 1200, BufferedImage.TYPE_INT_RGB), "png", foto);
        gp.adjuntar();
        // adjuntar asks for ACTION_GET_CONTENT with PEDIR_IMAGEN; the shadow records the request
        // instead of showing a picker.
        ShadowActivity.IntentForResult pedido = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pedido.intent.getAction());
        // RESULT_OK with the file Uri reaches onActivityResult, which saves the attachment on a
        // new thread, hence the polling of up to 100 tries of 50 ms.
        shadowOf(app).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(foto)));
        for (int i = 0; i < 100 && !new JSONObject(gp.diagnostico()).getJSONObject("adjunto").has("data"); i++)
            Thread.sleep(50);
        assertFalse(new JSONObject(gp.diagnostico()).getJSONObject("adjunto").getString("data").isEmpty());
        gp.reportado();
        assertFalse(new JSONObject(gp.diagnostico()).getJSONObject("adjunto").has("data"));
    }

    @Test
    public void instalaUnJuegoSeldalixYRechazaUnoSinGuiones() throws Exception {
        // game/script.rpy gives the seldalix package its game folder with a script.
        assertNull(descargar("novela", zip("game/script.rpy", "label start:"), "1", "seldalix"));
        assertNull(esperar("novela"));
        assertEquals("seldalix", instalado("novela").getString("engine"));
        // game/leeme.txt gives the folder but no .rpy or .rpyc, so the job ends in error instead
        // of installing.
        assertNull(descargar("vacia", zip("game/leeme.txt", "nada"), "1", "seldalix"));
        assertEquals("El paquete no contiene la carpeta del juego", esperar("vacia").getString("error"));
        // tipoFallo maps a message containing "El paquete no contiene" to "paquete".
        assertEquals("paquete", telemetria("dl_fail", "vacia").getString("tipo"));
    }

    private JSONObject bitacora() throws Exception {
        return new JSONObject(gp.diagnostico()).getJSONObject("bitacora");
    }
}
