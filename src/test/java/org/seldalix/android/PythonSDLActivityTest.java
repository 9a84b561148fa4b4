/*
 * Tests the close button and session tracking of a game activity opened through gp.jugar, with
 * each test standing in for the engine. Every test writes a one-line script into the game folder,
 * launches the activity, and opens the close dialog. The engine's side is played by taking the
 * order from cerrar.tomarOrden and answering through cerrar.resultado. Main-looper time is
 * advanced with pasar so delayed steps fire, and outcomes are read back from the GpSesion.ARCHIVO
 * JSON in the game folder.
 */
package org.seldalix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.pelvedor.app.ConTienda;

/** Un juego seldalix abierto por GP jugar: el botón ✕ con sus caminos de cierre y la sesión.
 *  La prueba hace de motor: recoge la orden y contesta como él. */
@RunWith(RobolectricTestRunner.class)
public class PythonSDLActivityTest extends ConTienda {

    private PythonSDLActivity juego;

    private File carpeta() {
        return new File(juegos(), "novela");
    }

    private void abrirJuego() throws Exception {
        escribir(new File(carpeta(), "game/script.rpy"), "label start:");
        gp.jugar("novela");
        // The activity is built from the intent that gp.jugar recorded as the next started
        // activity, so the script must be written and jugar called before this line.
        juego = Robolectric.buildActivity(PythonSDLActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
    }

    private TextView vista(String texto) {
        return buscar(juego.getWindow().getDecorView(), texto);
    }

    /**
     * Depth-first search that checks a view before its children and returns the first TextView
     * whose text matches exactly, or null.
     */
    private static TextView buscar(View v, String texto) {
        if (v instanceof TextView && texto.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = buscar(((ViewGroup) v).getChildAt(i), texto);
                if (t != null) return t;
            }
        return null;
    }

    /** Toca el ✕ (abajo y arriba, sin arrastrar) y pide guardar y cerrar. */
    private void pedirGuardarYCerrar() {
        TextView x = vista("✕");
        // Down at time 0 and up at 10 ms on the same point (5,5), so the gesture counts as a tap
        // rather than a drag.
        x.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        x.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        assertNotNull(vista("¿Cerrar el juego?"));
        vista("Guardar y cerrar").performClick();
    }

    private JSONObject sesion() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(carpeta(), GpSesion.ARCHIVO).toPath())));
    }

    private static void pasar(long segundos) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos));
    }

    @Test
    public void guardarYCerrarDejaLaOrdenAlMotor() throws Exception {
        abrirJuego();
        pedirGuardarYCerrar();
        assertEquals(1, juego.cerrar.tomarOrden());
        // A second take returns 0, so the order is handed to the engine only once.
        assertEquals(0, juego.cerrar.tomarOrden());
        assertTrue(juego.cerrar.resultado("guardado"));
    }

    @Test
    public void sinGuardadoPosibleSeCierraSinGuardar() throws Exception {
        abrirJuego();
        pedirGuardarYCerrar();
        juego.cerrar.tomarOrden();
        assertFalse(juego.cerrar.resultado("nodisponible"));
        // Idling for zero seconds still runs tasks already queued on the main looper, which lets
        // the "not saved" dialog appear.
        pasar(0);
        assertNotNull(vista("No se ha guardado"));
        vista("Cerrar sin guardar").performClick();
        // Closing without saving does not finish at once; the activity finishes only after the 9
        // seconds below.
        assertFalse(juego.isFinishing());
        pasar(9);
        assertTrue(juego.isFinishing());
        assertEquals("salio", sesion().getString("fin"));
    }

    @Test
    public void unJuegoQueNoRespondeSeCierraComoColgado() throws Exception {
        abrirJuego();
        pedirGuardarYCerrar();
        // With no answer from the engine, 9 seconds of idle time bring up the "not responding"
        // dialog.
        pasar(9);
        assertNotNull(vista("El juego no responde"));
        vista("Cerrar sin guardar").performClick();
        assertTrue(juego.isFinishing());
        assertEquals("colgado", sesion().getString("fin"));
    }

    @Test
    public void laSesionAnotaElJuegoYSigueUnaSinTerminar() throws Exception {
        // A stored session with an empty fin is continued: inicio stays 1000, and 2 s of idle time
        // raise activo from 5000 to at least 7000.
        escribir(new File(carpeta(), GpSesion.ARCHIVO), "{\"inicio\":1000,\"activo\":5000,\"fin\":\"\"}");
        abrirJuego();
        pasar(2);
        juego.sesion.guardado("1:23");
        JSONObject s = sesion();
        assertEquals(1000, s.getLong("inicio"));
        assertTrue(s.getLong("activo") >= 5000 + 2000);
        assertEquals("1:23", s.getString("guardado"));
        assertEquals("", s.getString("fin"));
        juego.gpForzarCierre("salio");
        assertEquals("salio", sesion().getString("fin"));
    }
}
