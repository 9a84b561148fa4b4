package com.pelvedor.app;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Capturas comprimidas para adjuntar a un reporte. Dos piezas, cada una con un
 *  único archivo en /files/capturas/:
 *
 *    • juego.jpg + juego.json — la captura de un juego, con el id del juego y la
 *      hora en el JSON. Una sola: cada captura nueva reemplaza a la anterior.
 *
 *    • adjunto.jpg — una imagen que la persona eligió al reportar. Una sola,
 *      reemplaza a cualquier anterior.
 *
 *  Todo comprimido a ≤300 KB. Si no entra, no se guarda nada. */
final class Capturas {
    private static final String TAG = "GP";
    /**
     * 300 KB is 307,200 bytes, checked against the encoded JPEG size.
     */
    private static final int MAX_BYTES = 300 * 1024;
    private static final int MAX_LADO = 1280;

    private Capturas() {}

    private static File carpeta(Context c) {
        File d = new File(c.getFilesDir(), "capturas");
        d.mkdirs();
        return d;
    }

    private static File delJuego(Context c) { return new File(carpeta(c), "juego.jpg"); }
    private static File datos(Context c) { return new File(carpeta(c), "juego.json"); }
    private static File adjunto(Context c) { return new File(carpeta(c), "adjunto.jpg"); }

    /** Comprime al cupo probando calidades, y si no entra achica el bitmap. */
    private static byte[] comprimir(Bitmap bmp) {
        // The scale only ever shrinks the image. For example, 1920×1080 gives 0.667 and an output
        // of 1280×720, while 800×600 stays at 1.0.
        float escala = Math.min(1f, (float) MAX_LADO / Math.max(bmp.getWidth(), bmp.getHeight()));
        // There are 6 sizes, each 0.8 of the previous one (down to about 0.33 of the first), and
        // each is tried at qualities 82, 72, 62, 52 and 42. If even the smallest size at quality
        // 42 is too large, null is returned.
        for (int paso = 0; paso < 6; paso++) {
            Bitmap b = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * escala)),
                    Math.max(1, Math.round(bmp.getHeight() * escala)), true);
            for (int q = 82; q >= 42; q -= 10) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.JPEG, q, out);
                if (out.size() <= MAX_BYTES) {
                    // createScaledBitmap may return the same object when the size does not change,
                    // and the caller's bitmap must not be recycled here.
                    if (b != bmp) b.recycle();
                    return out.toByteArray();
                }
            }
            if (b != bmp) b.recycle();
            escala *= 0.8f;
        }
        return null;
    }

    private static void escribir(File f, byte[] datos) throws IOException {
        // The data goes to a .tmp file first and is then renamed, so the final file never exists
        // half-written. The old file is deleted first so the rename does not collide with it.
        File tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) { out.write(datos); }
        f.delete();
        if (!tmp.renameTo(f)) throw new IOException("no se pudo guardar " + f.getName());
    }

    private static byte[] leer(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /** Guarda la captura del juego (la reemplaza). */
    static synchronized boolean guardarDelJuego(Context c, Bitmap bmp, String juegoId) {
        try {
            byte[] jpg = comprimir(bmp);
            if (jpg == null) return false;
            escribir(delJuego(c), jpg);
            escribir(datos(c), new JSONObject()
                    .put("game", juegoId)
                    .put("t", System.currentTimeMillis())
                    .toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            Log.w(TAG, "captura no guardada", e);
            return false;
        }
    }

    /** La captura del juego si quedó pendiente, o un objeto vacío. */
    static synchronized JSONObject delJuegoPendiente(Context c) {
        JSONObject out = new JSONObject();
        try {
            // A capture counts as pending only when both the JPEG and its JSON exist.
            if (!delJuego(c).isFile() || !datos(c).isFile()) return out;
            JSONObject meta = new JSONObject(new String(leer(datos(c)), StandardCharsets.UTF_8));
            out.put("game", meta.optString("game"))
               .put("t", meta.optLong("t"))
               .put("data", Base64.encodeToString(leer(delJuego(c)), Base64.NO_WRAP));
        } catch (Exception e) {
            Log.w(TAG, "captura ilegible", e);
            borrarDelJuego(c);   // corrupta: no conviene arrastrarla a cada reporte
        }
        return out;
    }

    static synchronized void borrarDelJuego(Context c) { delJuego(c).delete(); datos(c).delete(); }

    /** Guarda la imagen que se le anexa a un reporte (reemplaza la anterior).
     *  Se decodifica acotando la muestra (las fotos grandes no entran enteras en
     *  un celular gama baja) y se orienta según el EXIF. */
    static synchronized boolean guardarAdjunto(Context c, Uri uri) {
        // The old attachment is cleared first, so a failed save leaves no attachment instead of
        // the previous one.
        borrarAdjunto(c);
        try {
            ContentResolver cr = c.getContentResolver();
            BitmapFactory.Options op = new BitmapFactory.Options();
            // This first pass reads only the dimensions and allocates no pixels.
            op.inJustDecodeBounds = true;
            try (InputStream in = cr.openInputStream(uri)) { BitmapFactory.decodeStream(in, null, op); }
            if (op.outWidth <= 0 || op.outHeight <= 0) return false;
            op.inSampleSize = 1;
            while (Math.max(op.outWidth, op.outHeight) / op.inSampleSize > 2 * MAX_LADO) op.inSampleSize *= 2;
            op.inJustDecodeBounds = false;
            Bitmap bmp;
            // The stream is opened again because the bounds pass already consumed the first one.
            try (InputStream in = cr.openInputStream(uri)) { bmp = BitmapFactory.decodeStream(in, null, op); }
            if (bmp == null) return false;

            int grados = 0;   // enderezar según el EXIF: la cámara suele guardar la foto girada
            // A third stream is used for EXIF. If it cannot be read, the photo is kept unrotated.
            try (InputStream in = cr.openInputStream(uri)) {
                int rot = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                if (rot == ExifInterface.ORIENTATION_ROTATE_90) grados = 90;
                else if (rot == ExifInterface.ORIENTATION_ROTATE_180) grados = 180;
                else if (rot == ExifInterface.ORIENTATION_ROTATE_270) grados = 270;
            } catch (Exception ignored) { }
            if (grados != 0) {
                Matrix m = new Matrix();
                m.postRotate(grados);
                // A 90° or 270° rotation swaps width and height before compression.
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            }
            byte[] jpg = comprimir(bmp);
            // comprimir() never recycles its argument, so the decoded bitmap is freed here.
            bmp.recycle();
            if (jpg == null) return false;
            escribir(adjunto(c), jpg);
            return true;
        } catch (Exception | OutOfMemoryError e) {   // OOM: foto enorme + celular viejo
            Log.w(TAG, "imagen no adjuntada", e);
            return false;
        }
    }

    /** El adjunto como base64, o objeto vacío si no hay. */
    static synchronized JSONObject adjuntoActual(Context c) {
        JSONObject out = new JSONObject();
        try {
            if (adjunto(c).isFile())
                out.put("data", Base64.encodeToString(leer(adjunto(c)), Base64.NO_WRAP));
        } catch (Exception e) { Log.w(TAG, "adjunto ilegible", e); }
        return out;
    }

    static synchronized void borrarAdjunto(Context c) { adjunto(c).delete(); }
}
