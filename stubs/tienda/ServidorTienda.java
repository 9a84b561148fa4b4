/*
 * Sustituto del servidor de la tienda (página, paquetes y recepción de telemetría), que es del
 * fabricante y no se reconstruye. Sirve los ficheros de una carpeta, con rangos de bytes (HTTP 206
 * a una petición Range), en el puerto de los ajustes de la app, e imprime cada evento de
 * telemetría que recibe por POST en /telemetria. Corre sobre el servidor de Jetty.
 */
package tienda;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.resource.ResourceFactory;

public final class ServidorTienda {

    /** El puerto de direccion_tienda y direccion_telemetria (strings.xml). */
    public static final int PUERTO = 8765;

    /** Eventos de telemetría recibidos, en orden. */
    public final List<String> eventos = new CopyOnWriteArrayList<>();

    /** Cabeceras Range recibidas, en orden. */
    public final List<String> rangos = new CopyOnWriteArrayList<>();

    private final Server servidor = new Server(PUERTO);

    /** Arranca el servidor sobre la carpeta. */
    public ServidorTienda(Path carpeta) throws Exception {
        ResourceHandler ficheros = new ResourceHandler();
        ficheros.setBaseResource(ResourceFactory.of(servidor).newResource(carpeta));
        ficheros.setDirAllowed(false);
        servidor.setHandler(new Handler.Wrapper(ficheros) {
            // Lee el cuerpo de la telemetría bloqueando: nunca en el hilo del selector.
            @Override
            public InvocationType getInvocationType() {
                return InvocationType.BLOCKING;
            }

            @Override
            public boolean handle(Request peticion, Response respuesta, Callback listo) throws Exception {
                String rango = peticion.getHeaders().get(HttpHeader.RANGE);
                if (rango != null) rangos.add(rango);
                if (!"POST".equals(peticion.getMethod())
                        || !"/telemetria".equals(Request.getPathInContext(peticion)))
                    return super.handle(peticion, respuesta, listo);
                String evento = Content.Source.asString(peticion, StandardCharsets.UTF_8);
                eventos.add(evento);
                System.out.println("telemetría: " + evento);
                respuesta.setStatus(204);
                listo.succeeded();
                return true;
            }
        });
        servidor.start();
    }
}
