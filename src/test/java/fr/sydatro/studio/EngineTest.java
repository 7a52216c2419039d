/*
 * Calls Engine.generate directly, with no licence reservation. The tests cover a full detailed run
 * to a 512×512 PNG with its progress steps, a fast run that ends on the decoder check, a cancel
 * sent through GenerationService in mid-run, and the prompt-length, battery and heat guards.
 * Host.model supplies a model file stamped as verified, and failure turns a thrown error into its
 * message.
 */
package fr.sydatro.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What lies behind the licence check: Engine with the renderer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest extends Host {
  /**
   * Returns the message of whatever generate throws; a run that returns an image fails the test,
   * so the final return only satisfies the compiler.
   */
  String failure(Engine engine, String prompt, boolean fast, Engine.Progress progress) {
    try {
      engine.generate(app, prompt, fast, progress);
    } catch (Exception error) {
      return error.getMessage();
    }
    fail("generate returned an image");
    return null;
  }

  @Test public void detailedModeMakesPng() throws Exception {
    model();
    List<String> steps = new ArrayList<>();
    // steps::add records every progress text in the order generate reports it.
    File image = new Engine().generate(app, "a red fox in the snow", false, steps::add);
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    // Only the PNG header is read for its size, so no bitmap is allocated.
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(image.getAbsolutePath(), bounds);
    assertEquals(512, bounds.outWidth);
    assertEquals(512, bounds.outHeight);
    assertEquals(List.of("Vérification du modèle…", "Chargement du moteur…", "Votre téléphone crée l’image…",
        "Finition détaillée…", "Enregistrement…"), steps);
  }

  @Test public void fastModeStopsAtDecoderHash() throws Exception {
    model();
    // With the model from model(), the fast path ends with the decoder-damage message instead of
    // an image.
    assertEquals("Le décodeur intégré est endommagé.", failure(new Engine(), "a red fox", true, step -> {}));
  }

  /** "Annuler la création" reaches the running Engine through the service and leaves no image. */
  @Test public void cancelEndsRun() throws Exception {
    model();
    Engine engine = new Engine();
    // onStartCommand reads this static field when it gets "cancel", so setting it lets the intent
    // reach this Engine.
    GenerationService.engine = engine;
    assertEquals("Création annulée.", failure(engine, "a red fox", false, step -> {
      if (step.equals("Votre téléphone crée l’image…")) {
        // Once the image step is reported, the cancel intent calls engine.cancel("Création
        // annulée."), whose message generate then throws; busy is false here, so the service also
        // stops itself.
        Robolectric.buildService(GenerationService.class, new Intent("cancel")).create().startCommand(0, 1);
      }
    }));
    GenerationService.engine = null;
    // The cancelled run must leave no file in the images folder.
    assertEquals(0, new File(app.getFilesDir(), "images").list().length);
  }

  @Test public void promptBounds() throws Exception {
    String bounds = "Décrivez votre idée en 1 à 1 800 caractères.";
    // A prompt of only spaces counts as empty and gets the bounds message.
    assertEquals(bounds, failure(new Engine(), "   ", false, step -> {}));
    // 1 801 characters is one over the upper bound.
    assertEquals(bounds, failure(new Engine(), "a".repeat(1801), false, step -> {}));
    // 1 800 characters pass the bounds and reach the model check.
    assertEquals("Importez d’abord le modèle SD-Turbo mobile (2,71 Go).", failure(new Engine(), "a".repeat(1800), false, step -> {}));
  }

  @Test public void batteryAndHeatBlock() throws Exception {
    String blocked = "Laissez le téléphone charger ou refroidir avant de créer.";
    // EXTRA_TEMPERATURE is in tenths of a degree, so 400 is 40.0 °C with 80 % charge: heat alone
    // blocks.
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_TEMPERATURE, 400));
    assertEquals(blocked, failure(new Engine(), "a red fox", false, step -> {}));
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, 4).putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));
    assertEquals(blocked, failure(new Engine(), "a red fox", false, step -> {}));
  }
}
