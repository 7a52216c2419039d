/*
 * Drives ConnectionActivity in Robolectric. accountStates fills the form and taps its buttons,
 * checking the status line after each account task ends. backCloses checks that the back button
 * finishes the screen. Buttons are found through Host.find by the text they show, while the status
 * line and the fields are taken by their position in the form.
 */
package fr.sydatro.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends Host {
  /**
   * Set by accountStates before tap is called, because tap reads send and status.
   */
  View root;
  TextView send, status;

  /** Taps a button, then waits for the account task to give its text back. */
  String tap(String button) throws Exception {
    find(root, button).performClick();
    // Host.await polls up to 400 times with 25 ms sleeps, about 10 s in all, then fails the test
    // if send is still disabled.
    await(() -> send.isEnabled());
    return status.getText().toString();
  }

  @Test public void accountStates() throws Exception {
    root = Robolectric.buildActivity(ConnectionActivity.class).setup().get().getWindow().getDecorView();
    send = find(root, "Recevoir mon lien de connexion");
    // Heading, intro, e-mail, send, confirm, status, licence key, activate, back.
    ViewGroup form = (ViewGroup) send.getParent();
    // Index 5 is the status line in the order listed above; the licence key at 6 and the e-mail at
    // 2 depend on the same order.
    status = (TextView) form.getChildAt(5);
    await(() -> send.isEnabled());
    assertEquals("Confirmez votre adresse pour utiliser les trois essais partagés.", status.getText().toString());
    assertEquals("Demandez d’abord un lien depuis ce téléphone.", tap("J’ai confirmé le lien reçu par e-mail"));
    EditText license = (EditText) form.getChildAt(6);
    license.setText("   ");
    assertEquals("Saisissez votre clé Gumroad.", tap("Activer ma licence"));
    license.setText("ABCD-1234");
    assertEquals(StudioTest.NO_ACCOUNT, tap("Activer ma licence"));
    // A refused activation leaves the key field empty.
    assertEquals("", license.getText().toString());
    ((EditText) form.getChildAt(2)).setText("client@example.org");
    // Stubs.install starts a server that answers every POST with 403 invalid_purchase, so this is
    // the text the screen shows for that refusal.
    assertEquals("Licence invalide, remboursée ou liée à une autre adresse e-mail.", tap("Recevoir mon lien de connexion"));
  }

  @Test public void backCloses() throws Exception {
    ConnectionActivity screen = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
    find(screen.getWindow().getDecorView(), "Retour au studio").performClick();
    assertTrue(screen.isFinishing());
  }
}
