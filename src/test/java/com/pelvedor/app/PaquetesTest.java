/*
 * Checks the download and install rules through GP descargar. Each case publishes a zip on the
 * stub server or leaves files on disk, then reads the outcome from estado. A failure shows up as
 * the error string of the job that esperar returns, and a success as an entry in installed.
 * Startup recovery is triggered by abrirApp opening the app again.
 */
package com.pelvedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Las reglas de la descarga y la instalación de paquetes, por GP. */
@RunWith(RobolectricTestRunner.class)
public class PaquetesTest extends ConTienda {

    @Test
    public void reanudaUnParcialPidiendoElResto() throws Exception {
        byte[] paquete = zip("index.html", "<h1>reanudado</h1>", "datos.txt", "0123456789".repeat(50));
        // Half the zip is saved as res.zip.part; for example, a 700-byte zip leaves 350 bytes, so
        // the server should see the Range "bytes=350-".
        int mitad = paquete.length / 2;
        File descargas = new File(app.getFilesDir(), "descargas");
        Files.write(new File(descargas, "res.zip.part").toPath(), Arrays.copyOf(paquete, mitad));
        assertNull(descargar("res", paquete, "1", ""));
        assertNull(esperar("res"));
        // servidor.rangos holds the Range headers received; the open-ended range shows that only
        // the rest was requested.
        assertTrue(servidor.rangos.contains("bytes=" + mitad + "-"));
        assertNotNull(instalado("res"));
    }

    @Test
    public void unaHuellaQueNoCoincideSeRechazaSinGuardarElParcial() throws Exception {
        byte[] paquete = zip("index.html", "<h1>h</h1>");
        Files.write(publicados.resolve("huella.zip"), paquete);
        // The empty-input hash cannot match this zip, and the size is the real length, so only the
        // hash check fails.
        assertNull(gp.descargar("huella", url("huella.zip"), sha(new byte[0]), paquete.length, 1000, "1", ""));
        assertTrue(esperar("huella").getString("error").contains("la huella no coincide"));
        // Data that failed the hash is not kept as a partial to resume from.
        assertFalse(estado().getJSONObject("partials").has("huella"));
        assertNull(instalado("huella"));
        assertEquals("huella", telemetria("dl_fail", "huella").getString("tipo"));
    }

    @Test
    public void unaRutaQueSaleDelJuegoSeRechaza() throws Exception {
        // The ../fuera.txt entry would land beside games; the package must be refused, with no
        // file written outside and no .tmp-fuga left behind.
        assertNull(descargar("fuga", zip("index.html", "<h1>f</h1>", "../fuera.txt", "x"), "1", ""));
        assertEquals("Paquete no válido (ruta insegura)", esperar("fuga").getString("error"));
        assertFalse(new File(juegos().getParentFile(), "fuera.txt").exists());
        assertFalse(new File(juegos(), ".tmp-fuga").exists());
        assertNull(instalado("fuga"));
    }

    @Test
    public void unPaqueteWebSinIndexSeRechaza() throws Exception {
        assertNull(descargar("sinindex", zip("juego.html", "<h1>s</h1>"), "1", ""));
        assertEquals("El paquete no contiene index.html", esperar("sinindex").getString("error"));
        assertNull(instalado("sinindex"));
    }

    @Test
    public void unaActualizacionReemplazaLaVersionAnterior() throws Exception {
        // viejo.js exists only in version 1, so its absence after version 2 shows that the whole
        // folder was replaced, not merged.
        assertNull(descargar("act", zip("index.html", "v1", "viejo.js", "1;"), "1", ""));
        assertNull(esperar("act"));
        assertNull(descargar("act", zip("index.html", "v2"), "2", ""));
        assertNull(esperar("act"));
        assertEquals("2", instalado("act").getString("version"));
        assertFalse(new File(juegos(), "act/viejo.js").exists());
        assertFalse(new File(juegos(), ".old-act").exists());
        telemetria("update_ok", "act");
    }

    @Test
    public void alArrancarRecuperaLoQueDejoUnCorte() throws Exception {
        // Un corte entre los dos renombres del reemplazo deja sólo .old-; otro, a medio extraer, .tmp-.
        escribir(new File(juegos(), ".old-corte/index.html"), "<h1>antes</h1>");
        // .old-corte alone is restored as corte, while .old-doble next to an existing doble is
        // discarded and the newer folder is kept.
        escribir(new File(juegos(), ".old-doble/index.html"), "<h1>antes</h1>");
        escribir(new File(juegos(), "doble/index.html"), "<h1>nueva</h1>");
        escribir(new File(juegos(), ".tmp-medio/index.html"), "<h1>medio</h1>");
        // A partial with no job is expected to be deleted at startup, along with the
        // half-extracted .tmp-medio.
        escribir(new File(app.getFilesDir(), "descargas/viejo.apk.part"), "x");
        abrirApp();
        assertNotNull(instalado("corte"));
        assertFalse(new File(juegos(), ".old-corte").exists());
        assertEquals("<h1>nueva</h1>", new String(Files.readAllBytes(new File(juegos(), "doble/index.html").toPath())));
        assertFalse(new File(juegos(), ".old-doble").exists());
        assertFalse(new File(juegos(), ".tmp-medio").exists());
        assertFalse(new File(app.getFilesDir(), "descargas/viejo.apk.part").exists());
    }
}
