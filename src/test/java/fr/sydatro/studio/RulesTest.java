/*
 * Checks two persistence rules. The encrypted activation file keeps the device id when
 * Activation's singleton is reset, and is refused once a byte changes or the file is replaced.
 * ModelStore.verify trusts a matching modification stamp but hashes again when the file time
 * changes.
 */
package fr.sydatro.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends Host {
  /**
   * Reads Activation's private JSON through reflection, since no accessor for it is used.
   */
  String device() throws Exception {
    Field data = Activation.class.getDeclaredField("data");
    data.setAccessible(true);
    return ((JSONObject) data.get(Activation.get(app))).getString("device");
  }

  /** The encrypted file keeps the device id across launches and is refused once damaged. */
  @Test public void activationFile() throws Exception {
    String first = device();
    assertEquals(43, first.length());
    // Host.install clears the singleton, so the next Activation.get reloads from the file.
    install();
    assertEquals(first, device());

    File file = new File(app.getNoBackupFilesDir(), "activation.enc");
    byte[] stored = Files.readAllBytes(file.toPath());
    // Flipping the lowest bit of the last byte only has to make loading throw; a 20-byte file must
    // give the unreadable-file message.
    stored[stored.length - 1] ^= 1;
    Files.write(file.toPath(), stored);
    install();
    assertThrows(Exception.class, () -> Activation.get(app));
    Files.write(file.toPath(), new byte[20]);
    assertEquals("Connexion enregistrée illisible.", assertThrows(Exception.class, () -> Activation.get(app)).getMessage());
  }

  /** A matching stamp skips the hash; a rewritten file is hashed again and refused. */
  @Test public void verifyStamp() throws Exception {
    File model = model();
    ModelStore.verify(app);
    // Moves the file time back 60 000 ms, one minute, so the stamp written by model() no longer
    // matches and verify hashes the sparse file, which fails.
    assertTrue(model.setLastModified(model.lastModified() - 60000));
    assertEquals("Le modèle est incomplet ou différent de la version prévue. Réimportez le fichier préparé pour SydaTro.",
        assertThrows(Exception.class, () -> ModelStore.verify(app)).getMessage());
  }
}
