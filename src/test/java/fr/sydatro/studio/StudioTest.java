/*
 * Drives MainActivity and GenerationService together in Robolectric: the launch screen without a
 * model, the sample prompt, the rights line, a creation stopped at the licence check, an import,
 * an export, and a draft that survives recreation and a new launch. Services are not run by
 * Robolectric on their own, so each test takes the intent MainActivity started and runs it through
 * buildService. Host.settle then waits for the SydaTro thread and a refresh tick.
 */
package fr.sydatro.studio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StudioTest extends Host {
  /**
   * Text shown while no e-mail is confirmed; ConnectionTest also expects it after a licence
   * attempt.
   */
  static final String NO_ACCOUNT = "Ouvrez Connexion / Licence pour confirmer votre adresse e-mail.";

  /**
   * settle lets startup threads finish and one refresh tick update the views before the test reads
   * them.
   */
  ActivityController<MainActivity> open() throws Exception {
    ActivityController<MainActivity> studio = Robolectric.buildActivity(MainActivity.class).setup();
    settle();
    return studio;
  }

  @Test public void opensFromLaunchIntent() throws Exception {
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    MainActivity studio = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    settle();
    ImageView logo = (ImageView) ((ViewGroup) studio.content.getChildAt(0)).getChildAt(0);
    assertEquals(R.drawable.logo_uug, shadowOf(logo.getDrawable()).getCreatedFromResId());
    assertEquals(NO_ACCOUNT, studio.quota.getText().toString());
    assertTrue(studio.modelStatus.getText().toString().startsWith("Importez le modèle une fois."));
    // With no model imported, creating is disabled; rightsOnResume shows it enabled once model()
    // has run.
    assertFalse(studio.generate.isEnabled());
  }

  @Test public void sampleFillsPrompt() throws Exception {
    MainActivity studio = open().get();
    find(studio.content, "✦  Une idée pour essayer").performClick();
    assertTrue(studio.prompt.getText().toString().startsWith("A small wooden cabin in a green forest"));
  }

  /** With no account the count is unknown: the quota line gives Activation's message and creating stays possible. */
  @Test public void rightsOnResume() throws Exception {
    model();
    MainActivity studio = open().get();
    assertEquals(-1, MainActivity.accountRemaining);
    assertEquals(NO_ACCOUNT, studio.quota.getText().toString());
    assertTrue(studio.generate.isEnabled());
  }

  @Test public void createStopsAtLicenceCheck() throws Exception {
    MainActivity studio = open().get();
    studio.generate.performClick();
    // An empty prompt sets an error on the field and starts no service.
    assertEquals("Décrivez votre idée.", studio.prompt.getError().toString());
    assertNull(shadowOf(app).getNextStartedService());

    model();
    studio.prompt.setText("  a red fox  ");
    studio.fast.setChecked(false);
    studio.generate.performClick();
    Intent started = shadowOf(app).getNextStartedService();
    // "  a red fox  " is sent trimmed as "a red fox".
    assertEquals("a red fox", started.getStringExtra("prompt"));
    // The extra defaults to true here, so false proves the unchecked switch was sent.
    assertFalse(started.getBooleanExtra("fast", true));
    GenerationService service = Robolectric.buildService(GenerationService.class, started).create().startCommand(0, 1).get();
    settle();
    // Activation.reserve throws before create's try, so the thread's catch in onStartCommand sets
    // this message; its finally clears busy and calls stopSelf.
    assertEquals(NO_ACCOUNT, GenerationService.message);
    assertFalse(GenerationService.busy.get());
    assertTrue(shadowOf(service).isStoppedBySelf());
    // No last_image is stored because generate never ran.
    assertEquals(0, ModelStore.prefs(app).getString("last_image", "").length());
  }

  @Test public void importCopiesDocument() throws Exception {
    MainActivity studio = open().get();
    File document = new File(app.getCacheDir(), "picked.gguf");
    Files.write(document.toPath(), new byte[] {1, 2, 3, 4});
    studio.importButton.performClick();
    ShadowActivity screen = shadowOf(studio);
    Intent picker = screen.getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    // Hands a file Uri back as the picker result, and MainActivity then starts the import service.
    screen.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
    Robolectric.buildService(GenerationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    settle();
    assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(ModelStore.model(app).toPath()));
    // The copy and rename succeed, and the four bytes are in place; ModelStore.verify then rejects
    // the file and the thread's catch shows this text.
    assertEquals("Importez d’abord le modèle SD-Turbo mobile (2,71 Go).", GenerationService.message);
    assertFalse(GenerationService.busy.get());
  }

  @Test public void exportWritesLastImage() throws Exception {
    File image = new File(app.getFilesDir(), "last.png");
    // A real PNG from the resources, read relative to the working directory, so the export copies
    // known bytes.
    byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/logo_uug.png"));
    Files.write(image.toPath(), png);
    ModelStore.prefs(app).edit().putString("last_image", image.getAbsolutePath()).commit();
    MainActivity studio = open().get();
    studio.export.performClick();
    ShadowActivity screen = shadowOf(studio);
    Intent picker = screen.getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    // The document that the picker hands back, as its provider would open it.
    Uri chosen = Uri.parse("content://documents/chosen.png");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    // Makes openOutputStream for that Uri write into written, so the exported bytes can be
    // compared.
    shadowOf(app.getContentResolver()).registerOutputStream(chosen, written);
    screen.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(chosen));
    // Polls, because the toast appears only after the export copy ends.
    await(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals("Image enregistrée.", ShadowToast.getTextOfLatestToast());
    assertArrayEquals(png, written.toByteArray());
  }

  @Test public void draftAndModeSurvive() throws Exception {
    ActivityController<MainActivity> studio = open();
    studio.get().prompt.setText("un phare ");
    studio.get().fast.setChecked(false);
    studio.recreate();
    // The trailing space is kept, so the draft is stored untrimmed.
    assertEquals("un phare ", studio.get().prompt.getText().toString());
    assertFalse(studio.get().fast.isChecked());
    studio.pause().stop().destroy();
    MainActivity again = open().get();
    // This activity starts with no saved instance state, so the draft and mode were stored
    // elsewhere when the first one was destroyed.
    assertEquals("un phare ", again.prompt.getText().toString());
    assertFalse(again.fast.isChecked());
  }
}
