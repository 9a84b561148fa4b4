package org.seldalix.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.io.File;

/**
 * Actividad del motor seldalix: la pantalla de un juego, con el botón para cerrarlo y la
 * anotación de la sesión.
 *
 * El motor en sí (el intérprete de Python que corre los guiones del juego y dibuja con SDL) no
 * forma parte de esta app: aquí la pantalla queda vacía donde el juego dibujaría. El motor llega
 * a {@link #cerrar} y {@link #sesion} (tomarOrden, resultado, guardado).
 */
public class PythonSDLActivity extends Activity {

    /** Extra del intent: la carpeta del juego. */
    public static final String CARPETA = "carpeta";

    GpCerrar cerrar;

    GpSesion sesion;

    @Override
    protected void onCreate(Bundle estado) {
        super.onCreate(estado);

        // Donde el juego dibujaría.
        FrameLayout raiz = new FrameLayout(this);
        raiz.setBackgroundColor(0xFF000000);
        setContentView(raiz);

        cerrar = new GpCerrar(this, raiz);
        sesion = new GpSesion(new File(getIntent().getStringExtra(CARPETA)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        sesion.enPantalla(true);
    }

    @Override
    protected void onPause() {
        sesion.enPantalla(false);
        super.onPause();
    }

    /** Cierra el juego y anota cómo terminó. */
    void gpForzarCierre(String como) {
        sesion.fin(como);
        finish();
    }
}
