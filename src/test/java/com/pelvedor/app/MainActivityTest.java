package com.pelvedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** Cada trabajo de la app, pedido por GP como lo pide la página de la tienda. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ConTienda {

    @Test
    public void instalaUnJuegoWebYLoMuestraEnEstado() throws Exception {
        assertNull(descargar("web", zip("index.html", "<h1>hola</h1>", "js/juego.js", "1;"), "1", ""));
        assertNull(esperar("web"));
        JSONObject g = instalado("web");
        assertEquals("1", g.getString("version"));
        assertFalse(g.getBoolean("manual"));
        assertTrue(new File(juegos(), "web/js/juego.js").isFile());
        assertEquals((long) LIBRES * ShadowStatFs.BLOCK_SIZE, estado().getLong("free"));
        telemetria("dl_start", "web");
        telemetria("dl_ok", "web");
    }
}
