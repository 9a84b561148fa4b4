/*
 * Puts a draggable, semi-transparent ✕ button over the game; tapping it opens a panel that asks to
 * save and close, then leaves an order in a shared field for the game to read with tomarOrden().
 * The answer comes back through resultado(); meanwhile pedir() arms a 9-second timeout on the
 * main-thread handler that either forces the close or warns that the game is not responding. The
 * fields orden, esperando and cancelado are read and written from different callers, so they are
 * volatile, and cancelar() resets all three. Only one panel exists at a time, because mostrar()
 * removes the previous one before building a new one.
 */
package org.seldalix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Botón y diálogo para cerrar el juego, guardando antes la partida.
 */
final class GpCerrar {

    /**
     * Order codes kept in orden: NADA means nothing pending, and GUARDAR asks the game to save
     * before closing.
     */
    private static final int NADA = 0;
    private static final int GUARDAR = 1;

    /** Cerrar sin guardar, a petición del usuario. */
    private static final int SIN_GUARDAR = 2;

    /** Plazo para que el juego conteste antes de darlo por colgado. */
    private static final long ESPERA_MS = 9000L;

    private final PythonSDLActivity actividad;

    private final FrameLayout raiz;

    private final float punto;

    /**
     * Panels and the timeout run on the main looper, so resultado() posts its warning through this
     * handler instead of touching views directly.
     */
    private final Handler hilo = new Handler(Looper.getMainLooper());

    /** Orden pendiente para el juego; se recoge con tomarOrden(). */
    private volatile int orden = NADA;

    /**
     * True from pedir() until resultado(), cancelar() or the timeout clears it; sinRespuesta
     * checks it so a timeout firing after an answer does nothing.
     */
    private volatile boolean esperando = false;

    /**
     * Set by cancelar() so an answer arriving after the user chose to keep playing is ignored and
     * resultado() returns false; pedir() clears it for the next request.
     */
    private volatile boolean cancelado = false;

    /**
     * The overlay now on screen, or null; abierto() and the button's tap check both depend on it
     * going back to null in quitarPanel().
     */
    private FrameLayout panel;

    GpCerrar(PythonSDLActivity actividad, FrameLayout raiz) {
        this.actividad = actividad;
        this.raiz = raiz;
        // Screen density, used by px() to turn dp sizes into pixels.
        this.punto = actividad.getResources().getDisplayMetrics().density;
        ponerBoton();
    }

    /** Devuelve la orden pendiente; la de guardar se consume al leerla. */
    synchronized int tomarOrden() {
        int o = orden;
        // Only GUARDAR is consumed. SIN_GUARDAR stays set, so later reads keep seeing the quit
        // request and sinRespuesta can still find it and force the close.
        if (o == GUARDAR) orden = NADA;

        return o;
    }

    /** Resultado del guardado pedido. False: no se ha guardado, no cerrar. */
    boolean resultado(String codigo) {
        esperando = false;

        // Drops the pending timeout first, so "not responding" cannot appear after an answer has
        // arrived.
        hilo.removeCallbacks(sinRespuesta);
        if (cancelado) return false;

        // "guardado" and "menu" let the caller close. Any other code, including an unknown one,
        // falls through to a warning and false.
        if ("guardado".equals(codigo) || "menu".equals(codigo)) return true;

        final String causa = "nodisponible".equals(codigo)
                ? "Este juego no permite guardar automáticamente en este momento."
                : "No se ha podido guardar la partida.";

        // The warning's action retries as a close without saving, which waits for the game again
        // under the same timeout.
        hilo.post(new Runnable() {
            public void run() {
                mostrar("No se ha guardado", causa + " Puedes seguir y guardar desde el menú del juego.",
                        "Cerrar sin guardar", new Runnable() {
                    public void run() { pedir(SIN_GUARDAR); }
                });
            }
        });

        return false;
    }

    boolean abierto() {
        return panel != null;
    }

    /** Anula la petición en curso y quita el panel. */
    void cancelar() {
        hilo.removeCallbacks(sinRespuesta);
        esperando = false;
        cancelado = true;
        orden = NADA;

        quitarPanel();
    }

    /** (hilo UI) Deja la orden para el juego y espera su respuesta con un plazo. */
    private void pedir(int motivo) {
        // The progress panel gets no action, so it has no buttons, and its clickable overlay
        // blocks the game and the ✕ until an answer or the timeout replaces it.
        mostrar(motivo == GUARDAR ? "Guardando…" : "Cerrando…", "Un momento.", null, null);

        esperando = true;
        cancelado = false;
        orden = motivo;

        // Removing before posting keeps a single pending timeout; a second pedir() restarts the
        // 9000 ms count.
        hilo.removeCallbacks(sinRespuesta);
        hilo.postDelayed(sinRespuesta, ESPERA_MS);
    }

    /** (hilo UI) Sin respuesta a tiempo: cierra si se pidió sin guardar, o avisa. */
    private final Runnable sinRespuesta = new Runnable() {
        public void run() {
            if (!esperando) return;

            esperando = false;

            // Read before orden is cleared, since clearing it would lose whether the user had
            // already accepted losing unsaved progress.
            final boolean aposta = orden == SIN_GUARDAR;
            orden = NADA;

            if (aposta) {
                // Se pidió cerrar sin guardar: se cierra igualmente.
                actividad.gpForzarCierre("salio");
                return;
            }

            mostrar("El juego no responde",
                    "No se ha podido guardar. Si lo cierras, perderás lo que no hayas guardado.",
                    "Cerrar sin guardar", new Runnable() {
                        public void run() { actividad.gpForzarCierre("colgado"); }
                    });
        }
    };

    // --- Diseño --------------------------------------------------------------------------------

    private int px(float dp) {
        // Example: at density 2.75, px(40f) = round(110.0) = 110 pixels.
        return Math.round(dp * punto);
    }

    private static GradientDrawable fondo(int relleno, float radio, int borde, int grosor) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(relleno);
        d.setCornerRadius(radio);

        // A width of 0 means no border, which is how opcion() asks for plain buttons.
        if (grosor > 0) d.setStroke(grosor, borde);

        return d;
    }

    /** Botón ✕ semitransparente que se puede arrastrar; su posición se recuerda. */
    private void ponerBoton() {
        final TextView boton = new TextView(actividad);
        boton.setText("✕");
        boton.setTextColor(0xFFFFFFFF);
        boton.setTextSize(16f);
        boton.setGravity(Gravity.CENTER);
        boton.setBackground(fondo(0x99141022, px(20f), 0x66FFFFFF, px(1f)));
        boton.setAlpha(0.6f);
        // Por encima del juego.
        boton.setElevation(px(6f));
        boton.setContentDescription("Cerrar juego");

        // Keys "x" and "y" store the button position as fractions from 0 to 1 of the free space,
        // not as pixels.
        final SharedPreferences sitio = actividad.getSharedPreferences("gp_motor", Context.MODE_PRIVATE);

        final FrameLayout.LayoutParams parametros =
                new FrameLayout.LayoutParams(px(40f), px(40f), Gravity.TOP | Gravity.START);

        raiz.addView(boton, parametros);

        // Posición relativa a la pantalla, no en píxeles: sobrevive al giro de pantalla.
        raiz.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int l, int t, int r, int b,
                                       int ol, int ot, int or_, int ob) {
                int w = r - l;
                int h = b - t;

                // Returns when the size is unchanged, so ordinary relayouts do not snap a freshly
                // dragged button back to its saved spot before it is stored.
                if (w == (or_ - ol) && h == (ob - ot)) return;

                // Free room left for the 40 dp button, so it stays fully inside the root. A root
                // narrower than the button gives 0.
                int mw = Math.max(0, w - px(40f));
                int mh = Math.max(0, h - px(40f));

                // Example: root width 1080 at density 2.75 gives mw = 1080 − 110 = 970, and the
                // default 0.985 gives round(955.45) = 955, near the right edge.
                final int x = Math.round(sitio.getFloat("x", 0.985f) * mw);
                final int y = Math.round(sitio.getFloat("y", 0.020f) * mh);

                // The margins are applied on a later turn of the main loop, so the new layout
                // request is not made from inside the current layout pass.
                hilo.post(new Runnable() {
                    public void run() {
                        parametros.leftMargin = x;
                        parametros.topMargin = y;
                        boton.setLayoutParams(parametros);
                    }
                });
            }
        });

        final int margen = ViewConfiguration.get(actividad).getScaledTouchSlop();

        boton.setOnTouchListener(new View.OnTouchListener() {

            private float x0, y0;
            private int izq, arr;
            private boolean arrastrando;

            public boolean onTouch(View v, MotionEvent e) {
                // At least 1, so the division when saving fractions on ACTION_UP never divides by
                // zero before the root is measured.
                int mw = Math.max(1, raiz.getWidth() - v.getWidth());
                int mh = Math.max(1, raiz.getHeight() - v.getHeight());

                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        x0 = e.getRawX();
                        y0 = e.getRawY();
                        izq = parametros.leftMargin;
                        arr = parametros.topMargin;
                        arrastrando = false;
                        v.setAlpha(1f);
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        float dx = e.getRawX() - x0;
                        float dy = e.getRawY() - y0;

                        // Movement within the touch slop still counts as a tap. Once past it, the
                        // gesture stays a drag even if the finger comes back.
                        if (!arrastrando && Math.hypot(dx, dy) < margen) return true;

                        arrastrando = true;
                        // Margins are clamped to [0, mw] and [0, mh] so the button cannot be
                        // dragged off screen.
                        parametros.leftMargin = Math.max(0, Math.min(mw, izq + Math.round(dx)));
                        parametros.topMargin = Math.max(0, Math.min(mh, arr + Math.round(dy)));
                        v.setLayoutParams(parametros);
                        return true;

                    case MotionEvent.ACTION_UP:
                        v.setAlpha(0.6f);

                        if (arrastrando) {
                            // Example: a leftMargin of 485 with mw 970 stores 0.5, which the
                            // layout listener turns back into pixels for any later size.
                            sitio.edit()
                                    .putFloat("x", parametros.leftMargin / (float) mw)
                                    .putFloat("y", parametros.topMargin / (float) mh)
                                    .apply();

                            return true;
                        }

                        // A tap opens the question only when no panel is showing.
                        if (panel == null) preguntar();
                        return true;

                    // A cancelled gesture only restores the dimmed look; it neither saves a
                    // position nor counts as a tap.
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(0.6f);
                        return true;
                }

                return false;
            }
        });
    }

    /** Pregunta antes de guardar y cerrar. */
    private void preguntar() {
        mostrar("¿Cerrar el juego?",
                "Se guardará la partida automáticamente. La encontrarás en Cargar, en la página «A».",
                "Guardar y cerrar", new Runnable() {
                    public void run() { pedir(GUARDAR); }
                });
    }

    private void quitarPanel() {
        // Safe to call when nothing is shown, which mostrar() relies on before each new panel.
        if (panel != null) raiz.removeView(panel);

        panel = null;
    }

    /** Panel semitransparente sobre el juego. Sin acción no lleva botones. */
    private void mostrar(String titulo, String cuerpo, String etiquetaAccion, final Runnable accion) {
        quitarPanel();

        panel = new FrameLayout(actividad);
        panel.setBackgroundColor(0xB3000000);
        // Se traga los toques: nada llega al juego por debajo.
        panel.setClickable(true);
        panel.setElevation(px(8f));

        LinearLayout caja = new LinearLayout(actividad);
        caja.setOrientation(LinearLayout.VERTICAL);
        caja.setBackground(fondo(0xFF17132B, px(18f), 0xFF2E2750, px(1f)));
        caja.setPadding(px(20f), px(18f), px(20f), px(16f));

        TextView t = new TextView(actividad);
        t.setText(titulo);
        t.setTextColor(0xFFFFFFFF);
        t.setTextSize(18f);
        t.setTypeface(null, Typeface.BOLD);
        caja.addView(t);

        TextView c = new TextView(actividad);
        c.setText(cuerpo);
        c.setTextColor(0xFFBDB6DA);
        c.setTextSize(14f);
        // Sin botones debajo, sin margen inferior.
        c.setPadding(0, px(8f), 0, accion == null ? 0 : px(14f));
        caja.addView(c);

        if (accion != null) {
            LinearLayout fila = new LinearLayout(actividad);
            fila.setGravity(Gravity.END);
            // "Seguir jugando" runs cancelar(), which also drops any pending order and makes a
            // later answer from the game be ignored.
            fila.addView(opcion("Seguir jugando", 0xFF2A2447, new Runnable() {
                public void run() { cancelar(); }
            }));
            fila.addView(opcion(etiquetaAccion, 0xFF8B5CF6, accion));
            caja.addView(fila);
        }

        // The box is at most 420 dp wide and leaves 32 dp of total side margin on narrow screens.
        // It uses the root width at the moment the panel is built.
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
                Math.min(px(420f), raiz.getWidth() - px(32f)),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);

        panel.addView(caja, cp);
        raiz.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private TextView opcion(String texto, int color, final Runnable accion) {
        TextView t = new TextView(actividad);
        t.setText(texto);
        t.setTextColor(0xFFFFFFFF);
        t.setTextSize(14f);
        t.setGravity(Gravity.CENTER);
        t.setBackground(fondo(color, px(12f), 0, 0));
        t.setPadding(px(16f), px(11f), px(16f), px(11f));

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.leftMargin = px(10f);
        t.setLayoutParams(p);

        t.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { accion.run(); }
        });

        return t;
    }
}
