/*
 * Downloads a game package over HTTPS into a resumable "<id>.zip.part" file, checks its SHA-256
 * against the expected hash, unpacks it into a hidden temporary folder and swaps that folder in
 * under the game id. start validates a request and hands a Job to a single-thread executor, so
 * packages are processed one at a time in submission order. On that thread, run calls descargar,
 * verificar and extraer in sequence and records the outcome on the Job. The worker publishes
 * progress through the Job's volatile fields, and status() reads them together with the folders on
 * disk. The constructor first cleans leftovers from interrupted runs, and get hands out one shared
 * instance.
 */
package com.pelvedor.app;

import android.os.StatFs;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Descarga, verifica e instala paquetes de juego.
 */
final class PackageStore {

    /**
     * Log tag used by every message this class writes.
     */
    private static final String TAG = "GP";

    /**
     * Root of installed games: each game is a subfolder named by its id, plus hidden ".tmp-" and
     * ".old-" folders while an installation is in progress.
     */
    private final File gamesDir;
    /**
     * Holds partial downloads "<id>.zip.part", each next to a ".sha" marker recording which
     * package hash it belongs to.
     */
    private final File dlDir;
    /**
     * A single worker thread, so a second job waits in the queue until the first one finishes.
     */
    private final ExecutorService ex = Executors.newSingleThreadExecutor();
    /**
     * Jobs keyed by game id. An entry is removed on success or cancellation. It stays in "error"
     * state so status can still show the message, until a new start replaces it or cancel drops
     * it.
     */
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    /** Caché del tamaño de cada instalada manual; evita recorrer juegos enormes en cada estado. */
    private final Map<String, Long> tamManual = new ConcurrentHashMap<>();

    /** Margen de espacio libre que se exige además del paquete y lo extraído (150 MB). */
    private static final long MARGEN_BYTES = 150L * 1024 * 1024;
    /** Permite también URLs http://127.0.0.1:. */
    static volatile boolean permitirLocal = false;

    /**
     * Created by the first call to get and reused by every later call.
     */
    private static PackageStore instancia;

    /**
     * Creates both folders and runs the leftover cleanup before any job can be started.
     */
    private PackageStore(File gamesDir, File dlDir) {
        this.gamesDir = gamesDir;
        this.dlDir = dlDir;
        gamesDir.mkdirs();
        dlDir.mkdirs();
        limpiarRestos();
    }

    /**
     * Only the directories passed on the first call take effect; later arguments are ignored.
     */
    static synchronized PackageStore get(File gamesDir, File dlDir) {
        if (instancia == null) instancia = new PackageStore(gamesDir, dlDir);
        return instancia;
    }

    /** Identificadores de juego seguros (también son nombres de carpeta). */
    static boolean validId(String id) {
        // One lowercase letter or digit, then up to 62 lowercase letters, digits or hyphens, for 1
        // to 63 characters in all. With no dots or slashes, an id cannot climb out of gamesDir or
        // start with the "." used by the hidden work folders. For example, "my-game-2" passes,
        // while "-x", "My" and "a.b" fail.
        return id != null && id.matches("[a-z0-9][a-z0-9-]{0,62}");
    }

    private void limpiarRestos() {
        // Downloaded ".apk" files and their side files are deleted, while ".zip.part" files are
        // kept so those downloads can resume.
        File[] descargas = dlDir.listFiles();
        if (descargas != null) for (File f : descargas) {
            String n = f.getName();
            if (n.endsWith(".apk") || n.endsWith(".apk.json") || n.endsWith(".apk.part") || n.endsWith(".apk.part.sha"))
                borrar(f);
        }
        File[] hijos = gamesDir.listFiles();
        if (hijos == null) return;
        for (File f : hijos) {
            if (!f.isDirectory()) continue;
            String n = f.getName();
            // An ".old-" folder means the process stopped after the old version was moved aside
            // but before the new one was moved in. ".old-" is 5 characters, so substring(5) gives
            // back the id. The folder is renamed back only if nothing with that name exists;
            // otherwise it is deleted.
            if (n.startsWith(".old-")) {
                File dest = new File(gamesDir, n.substring(5));
                if (!dest.exists() && f.renameTo(dest)) Log.w(TAG, "PAQUETE recuperado tras un corte: " + dest.getName());
                else borrar(f);
            } else if (n.startsWith(".tmp-")) {
                borrar(f);
            }
        }
    }

    /** @return null si se inició; si no, el motivo del rechazo. */
    synchronized String start(String id, String url, String sha256, long size, long unpacked, String version, String engine) {
        if (!validId(id)) return "Identificador no válido";
        // Only https URLs are accepted, or loopback http on any port when permitirLocal is set.
        if (url == null || !(url.startsWith("https://")
                || (permitirLocal && url.startsWith("http://127.0.0.1:"))))
            return "La dirección de descarga no es segura (se exige https)";
        // Requires exactly 64 lowercase hex characters, the same form that verificar produces, so
        // the two strings can be compared directly.
        if (sha256 == null || !sha256.matches("[0-9a-f]{64}")) return "Falta la huella (sha256) del paquete";
        if (size <= 0 || unpacked <= 0) return "Faltan los tamaños del paquete";
        // Only a job in "error" can be replaced. Any queued or running job for the same id blocks
        // a new start.
        Job actual = jobs.get(id);
        if (actual != null && !"error".equals(actual.state)) return "Este juego ya se está descargando";
        Job j = new Job(id, url, sha256, size, unpacked, version, engine);
        // Decided when the job is queued, by whether the game folder already exists. It only
        // chooses the telemetry event names.
        j.esUpdate = new File(gamesDir, id).isDirectory();
        jobs.put(id, j);
        Telemetria.evento("dl_start", id, j.engine, 0, j.esUpdate ? "update" : null);
        // The work runs on the worker thread, and start returns null at once.
        ex.execute(() -> run(j));
        return null;
    }

    /**
     * Sets the flag that the worker polls between buffers and zip entries. A job in "error" has no
     * worker, so it is dropped from the map right away.
     */
    synchronized void cancel(String id) {
        Job j = jobs.get(id);
        if (j != null) {
            j.cancel = true;
            if ("error".equals(j.state)) jobs.remove(id);
        }
        // Con una tarea viva, el parcial lo borra el propio worker al cancelarse;
        // aquí sólo se borra si no hay tarea o si quedó en error.
        if (validId(id) && (j == null || "error".equals(j.state)))
            borrarParcial(new File(dlDir, id + ".zip.part"));
    }

    /**
     * Removes the size-cache entry, cancels any job, then deletes the installed folder and the
     * partial download.
     */
    synchronized void remove(String id) {
        if (!validId(id)) return;
        tamManual.remove(id);
        cancel(id);
        borrar(new File(gamesDir, id));
        borrarParcial(new File(dlDir, id + ".zip.part"));
    }

    /**
     * Counts every job not in "error": queued, downloading, retrying, verifying and extracting.
     */
    int activeCount() {
        int c = 0;
        for (Job j : jobs.values()) if (!"error".equals(j.state)) c++;
        return c;
    }

    /**
     * Prefers a job that has moved past "queued". A queued job is returned only when no running
     * job exists, and with several queued jobs it is the last one met in map iteration.
     */
    Job activeJob() {
        Job encolado = null;
        for (Job j : jobs.values()) {
            if ("error".equals(j.state)) continue;
            if (!"queued".equals(j.state)) return j;
            encolado = j;
        }
        return encolado;
    }

    /**
     * Returns -1 when StatFs throws; descargar treats a negative value as unknown and skips its
     * space check.
     */
    long freeBytes() {
        try { return new StatFs(gamesDir.getPath()).getAvailableBytes(); } catch (Exception e) { return -1; }
    }

    long totalBytes() {
        try { return new StatFs(gamesDir.getPath()).getTotalBytes(); } catch (Exception e) { return -1; }
    }

    /**
     * Bytes en disco de un fichero o carpeta (recursivo). {@link #status()} guarda el
     * resultado de cada instalada manual en {@code tamManual}, y {@link #remove(String)}
     * borra esa entrada.
     */
    private static long tamCarpeta(File f) {
        // Sum of file lengths under f. A listFiles result of null adds nothing.
        if (f.isFile()) return f.length();
        long t = 0;
        File[] hijos = f.listFiles();
        if (hijos != null) for (File hijo : hijos) t += tamCarpeta(hijo);
        return t;
    }

    /**
     * Builds one JSON snapshot with the keys jobs, installed, partials, pendingBytes, free and
     * total. Job fields are read one at a time without a lock, so they may come from slightly
     * different moments.
     */
    JSONObject status() throws JSONException {
        JSONObject o = new JSONObject();
        JSONObject js = new JSONObject();
        for (Job j : jobs.values()) {
            JSONObject jo = new JSONObject()
                    .put("state", j.state).put("done", j.done).put("total", j.total)
                    .put("files", j.filesTotal).put("filesDone", j.filesDone);
            if (j.error != null) jo.put("error", j.error);
            js.put(j.id, jo);
        }
        o.put("jobs", js);
        JSONArray installed = new JSONArray();
        File[] dirs = gamesDir.listFiles(File::isDirectory);
        if (dirs != null) for (File d : dirs) {
            // Un juego seldalix no tiene index.html, así que el filtro también lo deja pasar.
            boolean esSeldalix = MotorSeldalix.esJuego(d);
            // Skips hidden folders such as ".tmp-" and ".old-", and any folder that is neither a
            // seldalix game nor has an index.html.
            if (d.getName().startsWith(".") || (!esSeldalix && !new File(d, "index.html").isFile())) continue;
            JSONObject g = new JSONObject().put("id", d.getName());
            if (esSeldalix) g.put("engine", "seldalix");
            File meta = new File(d, ".pkg.json");
            // A readable .pkg.json supplies version, bytes and sha256 and marks the game as not
            // manual. A missing or unparsable file marks it manual.
            if (meta.isFile()) {
                try {
                    JSONObject pkg = new JSONObject(new String(leer(meta), StandardCharsets.UTF_8));
                    g.put("version", pkg.optString("version")).put("bytes", pkg.optLong("bytes"))
                            .put("sha256", pkg.optString("sha256"));
                    g.put("manual", false);
                } catch (Exception ignored) { g.put("manual", true); }
            } else {
                g.put("manual", true);
            }
            // A manual game's size is computed once per id and then served from the cache. Only
            // remove clears the entry, so later changes to that folder are not reflected.
            if (g.optBoolean("manual")) g.put("bytes", tamManual.computeIfAbsent(d.getName(), k -> tamCarpeta(d)));
            installed.put(g);
        }
        o.put("installed", installed);
        // Descargas parciales (.zip.part) y su tamaño.
        JSONObject partials = new JSONObject();
        File[] descargas = dlDir.listFiles();
        if (descargas != null) for (File f : descargas) {
            String n = f.getName();
            // Keyed by the file name without ".zip.part", so "abc.zip.part" is reported as "abc".
            if (n.endsWith(".zip.part"))
                partials.put(n.replace(".zip.part", ""), f.length());
        }
        o.put("partials", partials);
        // Bytes ocupados por todas las descargas parciales (.part).
        long reservado = 0;
        // Counts every file ending in ".part", not only the ".zip.part" downloads listed above.
        if (descargas != null) for (File f : descargas)
            if (f.isFile() && f.getName().endsWith(".part")) reservado += f.length();
        o.put("pendingBytes", reservado);
        // Disco libre y total de la partición de juegos.
        o.put("free", freeBytes()).put("total", totalBytes());
        return o;
    }

    // ---------------- worker ----------------

    private void run(Job j) {
        // The same partial file is used by all three steps and by the cleanup in the catch blocks.
        File part = new File(dlDir, j.id + ".zip.part");
        try {
            descargar(j, part);
            verificar(j, part);
            extraer(j, part);
            // A finished job is removed so the game appears only under "installed".
            jobs.remove(j.id);
            Log.i(TAG, "PAQUETE instalado " + j.id);
            Telemetria.evento(j.esUpdate ? "update_ok" : "dl_ok", j.id, j.engine, 0, null);
        } catch (Cancelado c) {
            borrarParcial(part);
            jobs.remove(j.id);
            Log.i(TAG, "PAQUETE cancelado " + j.id);
        } catch (Exception e) {
            Log.e(TAG, "PAQUETE error " + j.id, e);
            // Falls back to toString for exceptions without a message. The job stays in the map in
            // "error" so status can report it.
            j.error = e.getMessage() == null ? e.toString() : e.getMessage();
            j.state = "error";
            Telemetria.evento("dl_fail", j.id, j.engine, 0,
                    Telemetria.tipoFallo(j.error));
        }
    }

    private static String mb(long b) {
        // From 2^30 bytes upward the size is shown in GB with one decimal; otherwise it is shown
        // in whole MB by shifting 20 bits. For example, 1610612736 gives "1.5 GB" and 524288000
        // gives "500 MB".
        return b >= 1073741824L
                ? String.format(Locale.US, "%.1f GB", b / 1073741824d) : (b >> 20) + " MB";
    }

    /** Borra el parcial y su anotación de huella. */
    private static void borrarParcial(File part) {
        part.delete();
        new File(part.getPath() + ".sha").delete();
    }

    /** Descarga con reanudación (HTTP Range) y reintentos; produce {@code part}. */
    private void descargar(Job j, File part) throws IOException {
        // Un parcial es válido para la versión que lo anotó. Si ese paquete fue reemplazado
        // en el servidor (update), continuar su descarga mezclaría bytes de dos paquetes
        // distintos y la huella jamás cuadraría: se empieza de cero.
        File marca = new File(part.getPath() + ".sha");
        // A missing or empty marker gives no hash to compare, so an existing partial is kept in
        // that case.
        String huellaPrevia = marca.isFile() ? new String(leer(marca), StandardCharsets.UTF_8).trim() : "";
        if (part.exists() && !huellaPrevia.isEmpty() && !huellaPrevia.equals(j.sha256)) {
            Log.i(TAG, "PAQUETE descarga parcial de otra versión: se descarta " + j.id);
            borrarParcial(part);
        }
        // The marker is rewritten with the current hash before any byte is fetched, so the next
        // resume can tell which package the bytes belong to.
        try (FileOutputStream m = new FileOutputStream(marca)) {
            m.write(j.sha256.getBytes(StandardCharsets.UTF_8));
        }
        long done = part.exists() ? part.length() : 0;
        // A partial larger than the declared size cannot belong to this package, so the download
        // starts from zero.
        if (done > j.size) { part.delete(); done = 0; }
        // Espacio: el zip + lo extraído (ambos a la vez) + margen. Lo ya descargado ya
        // se descontó del sistema, así que sólo resta lo que falta por bajar.
        long libre = freeBytes();
        // For example, with size 800 MB, 300 MB already downloaded and 1200 MB unpacked: 500 +
        // 1200 + 150 = 1850 MB must be free.
        long necesario = (j.size - done) + j.unpacked + MARGEN_BYTES;
        if (libre >= 0 && libre < necesario)
            throw new IOException("Espacio insuficiente: hacen falta " + mb(necesario)
                    + " libres y hay " + mb(libre) + ".");
        j.total = j.size;
        j.done = done;
        j.state = "downloading";
        int fallos = 0;
        // Each pass opens one connection. The loop ends once the partial holds exactly size bytes.
        while (done < j.size) {
            if (j.cancel) throw new Cancelado();
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(j.url).openConnection();
                c.setConnectTimeout(20000);
                c.setReadTimeout(30000);
                c.setInstanceFollowRedirects(true);
                c.setRequestProperty("Accept-Encoding", "identity"); // los bytes deben ser reales
                // A Range header is sent only when resuming, asking for everything from the first
                // missing byte.
                if (done > 0) c.setRequestProperty("Range", "bytes=" + done + "-");
                int code;
                try { code = c.getResponseCode(); } catch (IOException e) { c.disconnect(); throw e; }
                long pos;
                // A 200 reply to a Range request means the server sends the whole body, so writing
                // restarts at 0 and setLength below truncates the old bytes.
                if (code == 200 && done > 0) pos = 0;       // servidor sin reanudación: reempezar
                else if (code == 416) { c.disconnect(); part.delete(); throw new IOException("HTTP 416"); }
                else if (code == 200 || code == 206) pos = done;
                else { c.disconnect(); throw new IOException("El servidor respondió HTTP " + code); }
                try (InputStream in = c.getInputStream();
                     RandomAccessFile out = new RandomAccessFile(part, "rw")) {
                    // Cuts off anything past the write position before new bytes are appended.
                    out.setLength(pos);
                    out.seek(pos);
                    byte[] buf = new byte[256 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        if (j.cancel) throw new Cancelado();
                        out.write(buf, 0, n);
                        pos += n;
                        j.done = pos;
                        // Stops as soon as the stream runs past the declared size, rather than
                        // after the whole body has arrived.
                        if (pos > j.size) throw new IOException("El servidor envió más datos de los esperados");
                    }
                } finally {
                    c.disconnect();
                }
                // A stream that ended early is treated as a dropped connection and goes to the
                // retry handler below.
                if (pos < j.size) throw new IOException("Conexión cortada");
                done = pos;
            } catch (Cancelado c) {
                throw c;
            } catch (IOException e) {
                // After a failure, progress is measured from the real file length and not from the
                // counters.
                long ahora = part.exists() ? part.length() : 0;
                j.done = ahora;
                // fallos counts consecutive attempts that added no bytes. The 13th such attempt in
                // a row gives up but keeps the partial.
                fallos = ahora > done ? 0 : fallos + 1; // avanzar reinicia el contador de reintentos
                done = ahora;
                if (fallos > 12) throw new IOException(
                        "Sin conexión estable (" + e.getMessage() + "). Lo descargado se conserva: puedes reanudar.");
                j.state = "retrying";
                // The wait is 2 s after an attempt that made progress, then 4, 6 and so on, capped
                // at 15 s from the seventh failure in a row.
                try { Thread.sleep(Math.min(2000L * (fallos + 1), 15000L)); }
                catch (InterruptedException ie) { Thread.currentThread().interrupt(); throw new Cancelado(); }
                j.state = "downloading";
            }
        }
    }

    private void verificar(Job j, File part) throws IOException {
        // Progress is reset for the hashing phase, measured against the partial's length.
        j.state = "verifying";
        j.done = 0;
        j.total = part.length();
        try (InputStream in = new FileInputStream(part)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[1024 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                if (j.cancel) throw new Cancelado();
                md.update(buf, 0, n);
                j.done += n;
            }
            StringBuilder hex = new StringBuilder();
            // Two lowercase hex digits per byte, the same form start requires for the expected
            // hash.
            for (byte b : md.digest()) hex.append(String.format("%02x", b));
            if (!hex.toString().equals(j.sha256)) {
                borrarParcial(part); // un parcial con huella errónea no hay que reanudarlo nunca más
                throw new IOException("La descarga llegó dañada (la huella no coincide). Vuelve a intentarlo.");
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private void extraer(Job j, File part) throws IOException {
        j.state = "extracting";
        j.done = 0;
        j.total = j.unpacked;
        // Files are extracted into a hidden sibling folder first, so a failed extraction never
        // touches the installed version.
        File tmp = new File(gamesDir, ".tmp-" + j.id);
        borrar(tmp);
        if (!tmp.mkdirs()) throw new IOException("No se pudo crear la carpeta temporal");
        String base;
        try {
            // The trailing separator keeps a sibling such as ".tmp-ab" from passing the prefix
            // check for ".tmp-a".
            base = tmp.getCanonicalPath() + File.separator;
            long escrito = 0;
            // For example, 1000 MB declared gives a limit of 1000 + 100 + 64 = 1164 MB of
            // extracted output.
            long tope = j.unpacked + j.unpacked / 10 + 64L * 1024 * 1024; // margen del 10 % más 64 MB
            try (ZipFile zip = new ZipFile(part)) {
                // Number of entries, used for file-count progress.
                j.filesTotal = zip.size();
                Enumeration<? extends ZipEntry> it = zip.entries();
                byte[] buf = new byte[256 * 1024];
                while (it.hasMoreElements()) {
                    if (j.cancel) throw new Cancelado();
                    ZipEntry e = it.nextElement();
                    String nombre = e.getName();
                    // Pre-saneado barato además del canónico: nada de rutas raras.
                    if (nombre.startsWith("/") || nombre.contains("\\") || nombre.equals("..")
                            || nombre.contains("../") || nombre.contains(":"))
                        throw new IOException("Paquete no válido (ruta insegura)");
                    File out = new File(tmp, nombre);
                    // Directory entries get a trailing separator so that an entry resolving to the
                    // temp folder itself still matches base.
                    String canonico = out.getCanonicalPath() + (e.isDirectory() ? File.separator : "");
                    if (!canonico.startsWith(base))
                        throw new IOException("Paquete no válido (ruta fuera de la carpeta)");
                    if (e.isDirectory()) { out.mkdirs(); continue; }
                    File padre = out.getParentFile();
                    if (padre != null) padre.mkdirs();
                    try (InputStream in = zip.getInputStream(e);
                         OutputStream os = new BufferedOutputStream(new FileOutputStream(out), 256 * 1024)) {
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            os.write(buf, 0, n);
                            escrito += n;
                            j.done = escrito;
                            // Counts bytes actually written after decompression, so the limit does
                            // not rely on sizes declared in the archive.
                            if (escrito > tope) throw new IOException("Paquete no válido (contiene más datos de los declarados)");
                        }
                    }
                    j.filesDone++;
                }
            } catch (ZipException e) {
                borrarParcial(part);
                throw new IOException("El archivo del juego está dañado. Vuelve a descargarlo.");
            }
            // The content check runs only after every entry has been extracted.
            if ("seldalix".equals(j.engine)) {
                // Un paquete seldalix es el zip de la carpeta del juego entera.
                if (!MotorSeldalix.esJuego(tmp) || !MotorSeldalix.tieneGuiones(new File(tmp, "game")))
                    throw new IOException("El paquete no contiene la carpeta del juego");
            } else if (!new File(tmp, "index.html").isFile()) {
                throw new IOException("El paquete no contiene index.html");
            }
            try {
                // The metadata is written inside the temp folder so it moves with the game. Its
                // bytes value is the size actually extracted, which status later reports.
                JSONObject meta = new JSONObject()
                        .put("version", j.version).put("engine", j.engine)
                        .put("sha256", j.sha256).put("bytes", escrito)
                        .put("installedAt", System.currentTimeMillis());
                try (FileOutputStream m = new FileOutputStream(new File(tmp, ".pkg.json"))) {
                    m.write(meta.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) { throw new IOException(e); }
            // Reemplazo: la versión vieja pasa a .old- y se restaura si la nueva no entra.
            File destino = new File(gamesDir, j.id);
            File viejo = new File(gamesDir, ".old-" + j.id);
            borrar(viejo);
            // The old version is moved to ".old-", then the temp folder takes its name. If that
            // second rename fails, the old version is renamed back, and limpiarRestos restores it
            // if the process stops in between.
            if (destino.exists() && !destino.renameTo(viejo))
                throw new IOException("No se pudo reemplazar la versión instalada");
            if (!tmp.renameTo(destino)) {
                if (viejo.exists()) viejo.renameTo(destino);
                throw new IOException("No se pudo completar la instalación");
            }
            // Once the new version is in place, the old version, the partial and its marker are
            // removed.
            borrar(viejo);
            borrarParcial(part);
        } catch (Throwable e) {
            borrar(tmp);
            throw e;
        }
        borrar(tmp);
    }

    private static byte[] leer(File f) throws IOException {
        try (FileInputStream in = new FileInputStream(f)) {
            // Reads the whole file into a buffer sized by its length. It is used for small files
            // such as .pkg.json and the .sha marker.
            byte[] b = new byte[(int) f.length()];
            int off = 0, n;
            while (off < b.length && (n = in.read(b, off, b.length - off)) > 0) off += n;
            return b;
        }
    }

    /**
     * Deletes depth-first: children first, then the file or folder itself. A null or missing file
     * is a no-op, and failed deletions are not reported.
     */
    static void borrar(File f) {
        if (f == null || !f.exists()) return;
        File[] hijos = f.isDirectory() ? f.listFiles() : null;
        if (hijos != null) for (File h : hijos) borrar(h);
        f.delete();
    }

    // ---------------- tipos ----------------

    static final class Job {
        /**
         * Request data, fixed when the job is created.
         */
        final String id, url, sha256, version, engine;
        final long size, unpacked;
        /**
         * Moves from queued to downloading (alternating with retrying), then verifying and
         * extracting. It ends in "error", or the job is removed from the map on success or
         * cancellation.
         */
        volatile String state = "queued";
        /**
         * done and total are reset at each phase, so they measure progress within the current
         * phase only.
         */
        volatile long done, total;
        /** ¿Es actualización de una versión ya instalada? (para telemetría). */
        volatile boolean esUpdate;
        volatile String error;
        volatile int filesTotal, filesDone;
        /**
         * Set by cancel and checked by the worker at each loop step.
         */
        volatile boolean cancel;

        Job(String id, String url, String sha256, long size, long unpacked, String version, String engine) {
            this.id = id; this.url = url; this.sha256 = sha256; this.size = size;
            // A null version or engine becomes "", so the metadata and telemetry never receive
            // null.
            this.unpacked = unpacked; this.version = version == null ? "" : version;
            this.engine = engine == null ? "" : engine;
        }
    }

    /**
     * Extends IOException so it can pass through the IOException signatures. run and descargar
     * catch it before the general IOException handlers so it is not treated as a failure.
     */
    private static final class Cancelado extends IOException {
        Cancelado() { super("cancelado"); }
    }
}
