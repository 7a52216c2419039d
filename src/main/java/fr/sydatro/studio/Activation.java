/*
 * Keeps the device's activation state as one JSON object, encrypted with AES-GCM under an Android
 * Keystore key and written atomically to a no-backup file, and exchanges it with a remote HTTPS
 * service. The first construction generates and saves a random device id, and later constructions
 * decrypt the stored file. Sign-in runs request and then complete, which stores a token; access,
 * license, reserve and finish then send the token and device id built by credentials. A finish
 * report is saved before it is sent, so flush resends it on the next reserve or finish if the
 * network call failed.
 */
package fr.sydatro.studio;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class Activation {
  /**
   * MAX_RESPONSE caps a response body at 16384 bytes, TAG is the GCM tag length in bits (16
   * bytes), and TOKEN_BYTES is the raw length of the random device id.
   */
  private static final int MAX_RESPONSE = 16 * 1024, TAG = 128, TOKEN_BYTES = 32;
  private static final String ALIAS = "sydatro.activation.v1";
  private static Activation instance;

  /**
   * Creates one shared instance from the application context. It is synchronized so that two
   * threads cannot each construct it and write a different device id.
   */
  static synchronized Activation get(Context context) throws Exception {
    if (instance == null) instance = new Activation(context.getApplicationContext());
    return instance;
  }

  private final AtomicFile file;
  private JSONObject data;

  private Activation(Context context) throws Exception {
    file = new AtomicFile(new File(context.getNoBackupFilesDir(), "activation.enc"));
    if (file.getBaseFile().exists()) {
      // 12-byte IV followed by the GCM ciphertext and tag
      byte[] stored = file.readFully();
      // The 12-byte IV plus the 16-byte tag make 28 bytes with no plaintext, so 29 bytes is the
      // shortest file worth decrypting.
      if (stored.length < 29) {
        throw new IOException("Connexion enregistrée illisible.");
      }
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // doFinal throws if the tag does not verify against this key, so a damaged or mismatched
      // file makes the constructor, and therefore get, fail instead of starting over.
      cipher.init(Cipher.DECRYPT_MODE, key(),
          new GCMParameterSpec(TAG, stored, 0, 12));
      data = new JSONObject(new String(
          cipher.doFinal(stored, 12, stored.length - 12),
          StandardCharsets.UTF_8));
    } else {
      byte[] random = new byte[TOKEN_BYTES];
      new SecureRandom().nextBytes(random);
      data = new JSONObject().put("device", Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
      save();
    }
  }

  private SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (!store.containsAlias(ALIAS)) {
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(ALIAS,
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
      generator.generateKey();
    }
    return (SecretKey) store.getKey(ALIAS, null);
  }

  private void save() throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is passed, so the provider picks a fresh one for each save; getIV returns it, and it
    // is written ahead of the ciphertext in the layout the constructor reads.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    byte[] content = cipher.doFinal(data.toString().getBytes(StandardCharsets.UTF_8));
    FileOutputStream out = null;
    try {
      // AtomicFile replaces the old file only in finishWrite, so failWrite or a crash mid-write
      // leaves the previous contents readable.
      out = file.startWrite();
      out.write(cipher.getIV());
      out.write(content);
      file.finishWrite(out);
    } catch (Exception error) {
      if (out != null) file.failWrite(out);
      throw error;
    }
  }

  /**
   * Sends one JSON POST to the named endpoint and returns the parsed body for a 2xx code; any
   * other code becomes an IOException whose French message is picked from the body's error field.
   * The callers hold the instance lock during this network call, so state access waits on it.
   */
  static JSONObject remote(String path, JSONObject body) throws Exception {
    HttpsURLConnection connection = (HttpsURLConnection) new URL(
        "https://service.example/api/activation/" + path).openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(25000);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json");
    try {
      try (OutputStream output = connection.getOutputStream()) {
        output.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
      int code = connection.getResponseCode();
      try (InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
        if (input == null) throw new IOException("Service de connexion indisponible.");
        // Reading one byte past the limit separates a body of exactly 16384 bytes, which is
        // accepted, from a longer one, which is rejected without reading the rest.
        byte[] payload = input.readNBytes(MAX_RESPONSE + 1);
        if (payload.length > MAX_RESPONSE) throw new IOException("Réponse du service invalide.");
        JSONObject response = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        if (code < 200 || code >= 300) {
          switch (response.optString("error")) {
            case "invalid_purchase":
              throw new IOException("Licence invalide, remboursée ou liée à une autre adresse e-mail.");
            case "trial_exhausted":
              throw new IOException("Vos trois essais partagés sont utilisés. Activez votre licence.");
            case "rate_limited":
              throw new IOException("Trop de demandes. Réessayez dans 15 minutes.");
            case "invalid_challenge":
              throw new IOException("Lien expiré. Demandez un nouveau lien depuis ce téléphone.");
            case "invalid_session":
              throw new IOException("Connexion expirée. Demandez un nouveau lien par e-mail.");
            default:
              throw new IOException("Connexion indisponible. Vérifiez Internet et réessayez.");
          }
        }
        return response;
      }
    } finally {
      connection.disconnect();
    }
  }

  synchronized boolean connected() { return data.has("token"); }
  synchronized String email() { return data.optString("email", ""); }
  synchronized boolean pending() { return data.has("pending"); }

  private JSONObject credentials() throws Exception {
    if (!connected()) throw new IOException("Ouvrez Connexion / Licence pour confirmer votre adresse e-mail.");
    JSONObject body = new JSONObject().put("token", data.getString("token"))
        .put("device", data.getString("device"));
    if (data.has("licenseKey")) body.put("licenseKey", data.getString("licenseKey"));
    return body;
  }

  /**
   * Stores the server's whole reply under pending and saves it, so complete can send it back even
   * after a restart.
   */
  synchronized void request(String email) throws Exception {
    JSONObject response = remote("request", new JSONObject()
        .put("email", email.trim()).put("device", data.getString("device")));
    data.put("pending", response);
    save();
  }

  boolean complete() throws Exception {
    synchronized (this) {
      if (!pending()) throw new IOException("Demandez d’abord un lien depuis ce téléphone.");
      // The string round-trip copies the pending object, so adding device does not change the
      // stored challenge.
      JSONObject response = remote("exchange",
          new JSONObject(data.getJSONObject("pending").toString())
              .put("device", data.getString("device")));
      if (response.optBoolean("pending")) return false;
      // When the confirmed email differs from the stored one, any saved license key is dropped,
      // since it belonged to the previous account.
      if (!email().equals(response.getString("email"))) data.remove("licenseKey");
      data.put("token", response.getString("token"))
          .put("email", response.getString("email"))
          .put("expiresAt", response.getLong("expiresAt"));
      data.remove("pending");
      save();
      return true;
    }
  }

  synchronized JSONObject access() throws Exception {
    return remote("access", credentials());
  }

  synchronized void license(String value) throws Exception {
    String license = value.trim();
    // Trimmed keys that are empty or longer than 256 characters are refused. The key is stored
    // only after the service accepts it, because remote throws on any non-2xx reply.
    if (license.isEmpty() || license.length() > 256) throw new IOException("Saisissez votre clé Gumroad.");
    remote("access", credentials().put("licenseKey", license));
    data.put("licenseKey", license);
    save();
  }

  /**
   * Any unsent finish report goes out first; if that send throws, no new reservation is requested.
   */
  synchronized JSONObject reserve() throws Exception {
    flush();
    JSONObject response = remote("reserve", credentials());
    return response;
  }

  synchronized void finish(JSONObject reservation, boolean success) throws Exception {
    if (reservation == null || reservation.isNull("reservation")) return;
    // The outcome is saved before it is sent, so if flush fails the report stays stored for the
    // next reserve or finish.
    data.put("finish", new JSONObject()
        .put("reservation", reservation.getString("reservation"))
        .put("state", success ? "succeeded" : "failed"));
    save();
    flush();
  }

  /**
   * Removes and saves the report only after the service has accepted it, so a failed call keeps it
   * for a retry.
   */
  private void flush() throws Exception {
    if (!data.has("finish")) return;
    JSONObject pending = data.getJSONObject("finish");
    JSONObject body = credentials().put("reservation", pending.getString("reservation"))
        .put("state", pending.getString("state"));
    remote("finish", body);
    data.remove("finish");
    save();
  }
}
