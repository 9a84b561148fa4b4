package com.pelvedor.app;

import java.io.File;

/** Cómo se reconoce un juego del motor seldalix: su carpeta lleva una carpeta
 *  {@code game} con los guiones del juego. */
final class MotorSeldalix {

    private MotorSeldalix() {}

    /** ¿La carpeta es la de un juego seldalix? */
    static boolean esJuego(File carpeta) {
        return new File(carpeta, "game").isDirectory();
    }

    /** ¿Hay algún guion (.rpy o .rpyc) en la carpeta del juego, a cualquier profundidad? */
    static boolean tieneGuiones(File game) {
        File[] hijos = game.listFiles();
        if (hijos == null) return false;
        for (File h : hijos) {
            String n = h.getName();
            if (h.isDirectory() ? tieneGuiones(h) : n.endsWith(".rpy") || n.endsWith(".rpyc")) return true;
        }
        return false;
    }
}
