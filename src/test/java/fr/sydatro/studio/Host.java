package fr.sydatro.studio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import stubs.Stubs;

/** Each test starts with the stand-ins installed and no Activation left from an earlier test. */
abstract class Host {
  Application app;

  @Before public void install() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Stubs.install(app);
    // Robolectric gives each test new data folders but keeps the app's statics.
    Field instance = Activation.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  /** Waits for the app's own threads, then lets the main looper run a refresh tick. */
  static void settle() throws InterruptedException {
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().startsWith("SydaTro")) thread.join(60000);
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
      Thread.sleep(25);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(done.getAsBoolean());
  }

  /** The view under root that shows this text. */
  static TextView find(View root, String text) {
    if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
    for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
      TextView found = find(((ViewGroup) root).getChildAt(i), text);
      if (found != null) return found;
    }
    return null;
  }

  /** A sparse file of the model's size, stamped as verified, as after a real import. */
  File model() throws Exception {
    File model = ModelStore.model(app);
    try (RandomAccessFile file = new RandomAccessFile(model, "rw")) {
      file.setLength(ModelStore.MODEL_SIZE);
    }
    ModelStore.prefs(app).edit().putLong("verified_model_stamp", model.lastModified()).commit();
    return model;
  }
}
