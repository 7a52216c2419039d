/*
 * Runs a bundled native executable as a child process to turn a text prompt into a 512x512 PNG,
 * after checking the prompt, the battery readings and the model files. While it runs, a scheduler
 * thread watches battery and thermal state, enforces a ten-minute limit and force-kills the
 * process once it is cancelled. The process output is copied to a log file and scanned for markers
 * that drive the progress messages. If any step fails, the output file is deleted, and a
 * cancellation message, when set, replaces the original error.
 */
package fr.sydatro.studio;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.PowerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class Engine {
  interface Progress { void update(String message); }

  private volatile Process process;
  /**
   * Once set, this is never reset, so a cancelled Engine refuses every later call to generate.
   */
  private volatile String cancelled;

  synchronized void cancel(String message) {
    cancelled = message;
    if (process != null) process.destroy();
  }

  boolean isCancelled() { return cancelled != null; }

  File generate(Context context, String prompt, boolean fast, Progress progress) throws Exception {
    if (prompt == null || prompt.trim().isEmpty() || prompt.length() > 1800) throw new IOException("Décrivez votre idée en 1 à 1 800 caractères.");
    int[] battery = ModelStore.battery(context);
    if ((battery[0] >= 0 && battery[0] < 5) || battery[1] >= 400) throw new IOException("Laissez le téléphone charger ou refroidir avant de créer.");
    progress.update("Vérification du modèle…");
    ModelStore.verify(context);
    File decoder = fast ? ModelStore.decoder(context) : null;
    File outputDir = new File(context.getFilesDir(), "images");
    outputDir.mkdirs();
    File output = new File(outputDir, UUID.randomUUID() + ".png");
    File binary = new File(context.getApplicationInfo().nativeLibraryDir, "libsdcli.so");
    List<String> command = new ArrayList<>(Arrays.asList(binary.getAbsolutePath(), "-m", ModelStore.model(context).getAbsolutePath(), "-p", prompt.trim(), "-W", "512", "-H", "512", "--steps", "1", "--cfg-scale", "1", "--sampling-method", "euler", "--scheduler", "discrete", "--diffusion-fa", "-t", "4", "-s", "42", "-o", output.getAbsolutePath()));
    if (decoder != null) {
      command.add("--taesd");
      command.add(decoder.getAbsolutePath());
    }
    ScheduledExecutorService supervisor = Executors.newSingleThreadScheduledExecutor();
    boolean saved = false;
    try {
      progress.update("Chargement du moteur…");
      // Checking and starting under the same lock as cancel means a cancel either comes first and
      // aborts here, or finds the started process and destroys it.
      synchronized (this) {
        if (cancelled != null) throw new IOException(cancelled);
        process = new ProcessBuilder(command).directory(context.getFilesDir()).redirectErrorStream(true).start();
      }
      PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      // Polls every 3 seconds after an initial 2-second delay. While running, the limit on the
      // second battery value is 420, against 400 before the start.
      supervisor.scheduleWithFixedDelay(() -> {
        int[] current = ModelStore.battery(context);
        if ((current[0] >= 0 && current[0] < 5) || current[1] >= 420 || powerManager.getCurrentThermalStatus() >= PowerManager.THERMAL_STATUS_SEVERE) {
          cancel("Création arrêtée : laissez le téléphone charger ou refroidir.");
        }
      }, 2, 3, TimeUnit.SECONDS);
      supervisor.schedule(() -> cancel("La création a dépassé dix minutes. Réessayez en mode rapide."), 10, TimeUnit.MINUTES);
      // Backs up destroy: a process still alive after cancellation is killed forcibly, checking
      // every three seconds.
      supervisor.scheduleWithFixedDelay(() -> {
        if (cancelled != null && process != null && process.isAlive()) {
          process.destroyForcibly();
        }
      }, 3, 3, TimeUnit.SECONDS);
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
          PrintWriter logs = new PrintWriter(new File(context.getFilesDir(), "last-generation.log"))) {
        String line;
        while ((line = reader.readLine()) != null) {
          logs.println(line);
          if (line.contains("get_learned_condition")) progress.update("Votre téléphone crée l’image…");
          if (line.contains("decoding 1 latents")) progress.update(fast ? "Finition rapide…" : "Finition détaillée…");
          if (line.contains("save result image")) progress.update("Enregistrement…");
        }
      }
      int code = process.waitFor();
      // Cancellation is checked before the exit code, since a destroyed process also exits with a
      // non-zero code.
      if (cancelled != null) throw new IOException(cancelled);
      if (code != 0) throw new IOException("Le moteur s’est arrêté (code " + code + "). Fermez les applications lourdes et réessayez.");
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      // Decoding only the bounds confirms that a readable 512x512 image exists without loading its
      // pixels; an unreadable file leaves the sizes at -1.
      BitmapFactory.decodeFile(output.getAbsolutePath(), bounds);
      if (bounds.outWidth != 512 || bounds.outHeight != 512) throw new IOException("L’image n’a pas pu être enregistrée correctement.");
      saved = true;
      return output;
    } catch (Exception error) {
      // Any error after a cancellation, such as a stream broken by the kill, is reported with the
      // cancellation message and keeps the original as its cause.
      if (cancelled != null) throw new IOException(cancelled, error);
      throw error;
    } finally {
      // shutdownNow also drops the pending ten-minute timer, so a finished run is never cancelled
      // by its own monitors afterwards.
      supervisor.shutdownNow();
      if (process != null && process.isAlive()) {
        process.destroyForcibly();
      }
      // Any failed run leaves no partial image behind
      if (!saved) {
        output.delete();
      }
    }
  }
}
