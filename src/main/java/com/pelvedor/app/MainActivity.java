package com.pelvedor.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.seldalix.android.PythonSDLActivity;

/** La app: la página de la tienda en un WebView, con el puente GP que le da
 *  las descargas, los juegos y los diagnósticos. Los juegos web se juegan en
 *  el mismo WebView, servidos desde su carpeta. */
public class MainActivity extends Activity {
    private static final String TAG = "GP";
    /** Origen https de los juegos web: cada uno en juegos/<id>/. */
    static final String ORIGEN_JUEGOS = "https://appassets.androidplatform.net/juegos/";
    private static final int PEDIR_IMAGEN = 1;

    private PackageStore store;
    private File juegos;
    private WebView web;
    private String tienda;
    /** El juego web en pantalla; vacío en la tienda. */
    private volatile String juegoActual = "";

    @Override
    protected void onCreate(Bundle estado) {
        super.onCreate(estado);
        Telemetria.direccion = getString(R.string.direccion_telemetria);
        Bitacora.alIniciar(this);
        juegos = new File(getFilesDir(), "games");
        store = PackageStore.get(juegos, new File(getFilesDir(), "descargas"));
        DownloadService.store = store;

        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Puente(), "GP");
        web.setWebViewClient(new WebViewClient() {
            // La versión con WebResourceRequest llama a ésta con la URL.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, String url) {
                return url.startsWith(ORIGEN_JUEGOS) ? servir(url.substring(ORIGEN_JUEGOS.length())) : null;
            }
        });
        setContentView(web);
        tienda = getString(R.string.direccion_tienda);
        web.loadUrl(tienda);
    }

    /** Un fichero de un juego web, de games/<id>/; si no está, se anota y se responde 404. */
    private WebResourceResponse servir(String resto) {
        int barra = resto.indexOf('/');
        String id = barra < 0 ? resto : resto.substring(0, barra);
        String ruta = barra < 0 ? "" : Uri.decode(resto.substring(barra + 1).replaceAll("[?#].*", ""));
        try {
            File carpeta = new File(juegos, id);
            File f = new File(carpeta, ruta);
            // La ruta canónica tiene que quedar dentro de la carpeta del juego.
            if (PackageStore.validId(id) && f.isFile()
                    && f.getCanonicalPath().startsWith(carpeta.getCanonicalPath() + File.separator)) {
                String n = f.getName();
                String tipo = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        n.substring(n.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
                return new WebResourceResponse(tipo == null ? "application/octet-stream" : tipo, null,
                        new FileInputStream(f));
            }
        } catch (IOException e) { Log.w(TAG, "JUEGO no se pudo servir " + ruta + ": " + e); }
        Bitacora.falta(this, id, ruta);
        return new WebResourceResponse("text/plain", "utf-8", 404, "No encontrado", null, null);
    }

    @Override
    protected void onActivityResult(int pedido, int resultado, Intent datos) {
        if (pedido != PEDIR_IMAGEN || resultado != RESULT_OK || datos == null || datos.getData() == null) return;
        final Uri imagen = datos.getData();
        // Decodificar y comprimir una foto lleva su tiempo: fuera del hilo de la interfaz.
        new Thread(() -> Capturas.guardarAdjunto(this, imagen)).start();
    }

    /** En un juego, atrás vuelve a la tienda; en la tienda, sale. */
    @Override
    public void onBackPressed() {
        if (juegoActual.isEmpty()) { finish(); return; }
        juegoActual = "";
        Bitacora.juego(this, "");
        web.loadUrl(tienda);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Bitacora.primerPlano(this, true);
    }

    @Override
    protected void onPause() {
        Bitacora.primerPlano(this, false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) Bitacora.salidaLimpia(this);
        super.onDestroy();
    }

    /** Lo que la página de la tienda llama como GP. Corre en el hilo del
     *  puente: lo que toca vistas pasa al hilo de la interfaz. */
    public final class Puente {

        /** @return null si se encoló; si no, el motivo del rechazo. */
        @JavascriptInterface
        public String descargar(String id, String url, String sha256, long size, long unpacked,
                                String version, String engine) {
            String rechazo = store.start(id, url, sha256, size, unpacked, version, engine);
            if (rechazo == null) DownloadService.iniciar(MainActivity.this);
            return rechazo;
        }

        @JavascriptInterface
        public void cancelar(String id) { store.cancel(id); }

        @JavascriptInterface
        public void quitar(String id) { store.remove(id); }

        @JavascriptInterface
        public String estado() {
            try { return store.status().toString(); } catch (JSONException e) { return "{}"; }
        }

        /** Un juego seldalix se abre en su actividad; uno web, en este WebView. */
        @JavascriptInterface
        public void jugar(final String id) {
            final File carpeta = new File(juegos, id);
            runOnUiThread(() -> {
                if (MotorSeldalix.esJuego(carpeta)) {
                    startActivity(new Intent(MainActivity.this, PythonSDLActivity.class)
                            .putExtra(PythonSDLActivity.CARPETA, carpeta.getPath()));
                    return;
                }
                juegoActual = id;
                Bitacora.estado(MainActivity.this, id, true);
                web.loadUrl(ORIGEN_JUEGOS + id + "/index.html");
            });
        }

        /** Guarda lo que se ve del juego para el próximo reporte. */
        @JavascriptInterface
        public void capturar() {
            runOnUiThread(() -> {
                Bitmap bmp = Bitmap.createBitmap(Math.max(1, web.getWidth()), Math.max(1, web.getHeight()),
                        Bitmap.Config.ARGB_8888);
                web.draw(new Canvas(bmp));
                Capturas.guardarDelJuego(MainActivity.this, bmp, juegoActual);
                bmp.recycle();
            });
        }

        /** Pide una imagen para adjuntar al reporte; llega en onActivityResult. */
        @JavascriptInterface
        public void adjuntar() {
            runOnUiThread(() -> startActivityForResult(
                    new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PEDIR_IMAGEN));
        }

        @JavascriptInterface
        public String diagnostico() {
            try {
                return new JSONObject()
                        .put("bitacora", Bitacora.resumen(MainActivity.this, 40))
                        .put("captura", Capturas.delJuegoPendiente(MainActivity.this))
                        .put("adjunto", Capturas.adjuntoActual(MainActivity.this)).toString();
            } catch (JSONException e) { return "{}"; }
        }

        /** El reporte se envió: se olvida el fallo y se borran la captura y el adjunto. */
        @JavascriptInterface
        public void reportado() {
            Bitacora.olvidarFallo(MainActivity.this);
            Capturas.borrarDelJuego(MainActivity.this);
            Capturas.borrarAdjunto(MainActivity.this);
        }
    }
}
