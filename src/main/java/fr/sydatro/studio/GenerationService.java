package fr.sydatro.studio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Runs one import or one creation at a time in the foreground. MainActivity reads the static state
 * on each refresh tick.
 */
public final class GenerationService extends Service {
  private static final String CHANNEL = "sydatro.generation";
  static final AtomicBoolean busy = new AtomicBoolean();
  static volatile String message = "Prêt à donner forme à vos idées.";
  static volatile long startedAt;
  static volatile boolean importing;
  /** The running creation's engine, or null, so a cancel reaches it. */
  static volatile Engine engine;

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent == null ? null : intent.getAction();
    if ("cancel".equals(action)) {
      Engine running = engine;
      if (running != null) running.cancel("Création annulée.");
      // Sent with startService: with no job running, nothing keeps the service alive.
      if (!busy.get()) stopSelf(startId);
      return START_NOT_STICKY;
    }
    boolean install = "import".equals(action);
    boolean started = busy.compareAndSet(false, true);
    if (started) {
      importing = install;
      startedAt = SystemClock.elapsedRealtime();
      message = install ? "Installation du modèle…" : "Vérification de vos essais…";
    }
    // A start from startForegroundService must reach startForeground, even while busy.
    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Création d’images", NotificationManager.IMPORTANCE_LOW));
    startForeground(1, new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_logo)
        .setContentTitle("SydaTro").setContentText(message).setOngoing(true).build());
    // A start while busy starts no second job; the running one stops the service when it ends.
    if (!started) return START_NOT_STICKY;
    Uri document = intent == null ? null : intent.getData();
    String prompt = intent == null ? null : intent.getStringExtra("prompt");
    boolean fast = intent != null && intent.getBooleanExtra("fast", true);
    new Thread(() -> {
      try {
        if (install) install(document); else create(prompt, fast);
      } catch (Exception error) {
        message = error.getMessage() == null ? "L’opération a échoué. Réessayez." : error.getMessage();
      } finally {
        importing = false;
        busy.set(false);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
      }
    }, "SydaTro-generation").start();
    return START_NOT_STICKY;
  }

  /**
   * The reservation is the shared-trial and licence check: when it throws, its message is shown
   * and nothing else runs.
   */
  private void create(String prompt, boolean fast) throws Exception {
    Activation account = Activation.get(this);
    JSONObject reservation = account.reserve();
    // A cancelled Engine stays cancelled, so each creation gets a new one.
    Engine run = new Engine();
    engine = run;
    boolean success = false;
    try {
      File image = run.generate(this, prompt, fast, update -> message = update);
      ModelStore.prefs(this).edit().putString("last_image", image.getAbsolutePath())
          .putLong("last_seconds", (SystemClock.elapsedRealtime() - startedAt) / 1000)
          .putBoolean("last_fast", fast).commit();
      success = true;
      message = "Votre image est prête.";
    } catch (Exception error) {
      message = error.getMessage() == null ? "La création a échoué. Réessayez." : error.getMessage();
    } finally {
      engine = null;
    }
    try {
      account.finish(reservation, success);
    } catch (Exception error) {
      // The result stays stored and is sent again by the next reserve. A saved image is kept.
    }
    MainActivity.refreshRights(this);
  }

  /**
   * Copies to a temporary file renamed at the end, so a partial copy never takes the model's name.
   */
  private void install(Uri document) throws Exception {
    File model = ModelStore.model(this);
    File part = new File(model.getParentFile(), "sd-turbo-f16.part");
    try (InputStream in = getContentResolver().openInputStream(document);
         OutputStream out = new FileOutputStream(part)) {
      if (in == null) throw new IOException("Impossible de lire le fichier choisi.");
      in.transferTo(out);
    }
    if (!part.renameTo(model)) throw new IOException("Impossible d’installer le modèle.");
    ModelStore.verify(this);
    message = "Modèle installé · prêt pour la création locale.";
  }
}
