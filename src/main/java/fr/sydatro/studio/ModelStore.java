/*
 * Manages the large image model and its bundled decoder. The model lives in the app's external
 * files directory. It is checked cheaply by exact size, then by SHA-256 only when its modification
 * time differs from the stamp stored in the "studio" preferences. The decoder is copied from the
 * app assets into internal storage whenever the copy there is missing or has the wrong hash. The
 * same preferences also hold a "used" counter, read by remaining.
 */
package fr.sydatro.studio;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

final class ModelStore {
    static final String MODEL_SHA =
        "1e090f6aaee21d9392599bc0ae5056543c72aee917fa971b05e597a6109bafe6";
    /**
     * Exact byte length that present requires, about 2.71 GB, as the import message states.
     */
    static final long MODEL_SIZE = 2_713_935_008L;
    static final String TAE_SHA =
        "db169d69145ec4ff064e49d99c95fa05d3eb04ee453de35824a6d0f325513549";

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("studio", Context.MODE_PRIVATE);
    }

    static File model(Context c) {
        File d = new File(c.getExternalFilesDir(null), "models");
        d.mkdirs();
        return new File(d, "sd-turbo-f16.gguf");
    }

    // Vérification rapide: seule la taille du fichier est comparée.
    static boolean present(Context c) {
        return model(c).length() == MODEL_SIZE;
    }

    /**
     * Allows three uses in total. Math.max keeps the result at 0 rather than negative, so used=5
     * gives 0, not -2.
     */
    static int remaining(Context c) { return Math.max(0, 3 - prefs(c).getInt("used", 0)); }

    /**
     * Reads in 1 MiB chunks so the multi-gigabyte model never sits in memory whole.
     */
    static String sha(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[1024 * 1024];
        try (InputStream in = new FileInputStream(file)) {
            for (int read; (read = in.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        // Masking with 0xff makes negative bytes format as two hex digits, so -1 becomes "ff" and
        // the result is always 64 characters.
        for (byte b : digest.digest()) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    static void verify(Context c) throws Exception {
        File f = model(c);
        if (!present(c)) throw new IOException("Importez d’abord le modèle SD-Turbo mobile (2,71 Go).");
        SharedPreferences p = prefs(c);
        // A matching stamp means this exact file already passed the hash. Re-importing the model
        // changes lastModified and forces a full rehash.
        if (p.getLong("verified_model_stamp", -1) == f.lastModified()) return;
        if (!MODEL_SHA.equals(sha(f))) {
            throw new IOException("Le modèle est incomplet ou différent de la version prévue. Réimportez le fichier préparé pour SydaTro.");
        }
        // commit writes synchronously, so the stamp is stored before verify returns. A failed
        // write throws instead of passing silently.
        if (!p.edit().putLong("verified_model_stamp", f.lastModified()).commit()) {
            throw new IOException("Impossible de mémoriser la vérification du modèle.");
        }
    }

    static File decoder(Context c) throws Exception {
        File out = new File(c.getFilesDir(), "taesd.safetensors");
        // Unlike the model, the decoder is rehashed on every call.
        if (!out.exists() || !TAE_SHA.equals(sha(out))) {
            // Copying into a separate .part file means a partial copy never replaces out. The
            // rename happens only after the hash matches.
            File tmp = new File(c.getFilesDir(), "taesd.part");
            try (InputStream in = c.getAssets().open("taesd.safetensors");
                 OutputStream copy = new FileOutputStream(tmp)) {
                in.transferTo(copy);
            }
            if (!TAE_SHA.equals(sha(tmp))) throw new IOException("Le décodeur intégré est endommagé.");
            if (!tmp.renameTo(out)) throw new IOException("Impossible de préparer le décodeur.");
        }
        return out;
    }

    /** {niveau de batterie, température en dixièmes de degré} */
    static int[] battery(Context c) {
        // With a null receiver, the call just returns the sticky battery intent and registers
        // nothing.
        Intent i = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (i == null) return new int[] { -1, 0 };
        return new int[] {
            i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1),
            i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)
        };
    }
}
