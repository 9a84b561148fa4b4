package com.pelvedor.app;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** El arranque de la app bajo Robolectric, como la abre el lanzador de Android, con la
 *  tienda de stubs/ en marcha y el disco del dispositivo registrado: imprime la dirección
 *  que cargó su pantalla y GP estado(). No es una prueba (la ejecución por defecto no la
 *  recoge): mvn -q test -Dtest=Arranque */
@RunWith(RobolectricTestRunner.class)
public class Arranque extends ConTienda {

    @Test
    public void arrancar() throws Exception {
        System.out.println("Pantalla: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("GP estado(): " + gp.estado());
    }
}
