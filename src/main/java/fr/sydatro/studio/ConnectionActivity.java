/*
 * Builds a sign-in and license screen in code and drives the Activation flow from its buttons.
 * Each button reads its input on the UI thread and passes a Task to run. run disables the three
 * action buttons, executes the task on one background thread, and then shows either the returned
 * message or the exception's message. A first task, started on creation, reports whether an
 * account is already saved.
 */
package fr.sydatro.studio;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ConnectionActivity extends Activity {
  interface Task { String run() throws Exception; }

  /**
   * A single worker thread, so tasks never overlap and run in the order they were submitted.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private EditText email, license;
  private Button send, confirm, activate;
  private TextView status;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    ScrollView scroll = new ScrollView(this);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    // Converts 24 density-independent pixels to pixels; on a density of 3 this is 72 px, and the
    // top and bottom get twice that, 144 px.
    int padding = (int) (getResources().getDisplayMetrics().density * 24);
    root.setPadding(padding, padding * 2, padding, padding * 2);
    scroll.setBackgroundColor(MainActivity.BG);
    scroll.addView(root);
    setContentView(scroll);

    TextView heading = new TextView(this);
    heading.setText("SydaTro · Connexion / Licence");
    heading.setTextSize(24);
    heading.setTextColor(0xFFD0F58A);
    root.addView(heading);
    TextView intro = new TextView(this);
    intro.setText("Le même compte et la même clé Gumroad sur Windows et Android. Trois essais partagés, jusqu’à deux appareils. Internet est nécessaire avant chaque création ; vos images restent sur votre appareil.");
    intro.setTextColor(0xFFFFFFFF);
    root.addView(intro);

    email = new EditText(this);
    email.setHint("Adresse e-mail de votre achat");
    email.setTextColor(0xFFFFFFFF);
    email.setHintTextColor(0xFFCCCCCC);
    email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    root.addView(email);
    send = new Button(this);
    send.setText("Recevoir mon lien de connexion");
    root.addView(send);
    confirm = new Button(this);
    confirm.setText("J’ai confirmé le lien reçu par e-mail");
    root.addView(confirm);
    status = new TextView(this);
    status.setTextColor(0xFFFFFFFF);
    status.setPadding(0, padding, 0, padding);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    root.addView(status);

    license = new EditText(this);
    license.setHint("Clé de licence Gumroad");
    license.setTextColor(0xFFFFFFFF);
    license.setHintTextColor(0xFFCCCCCC);
    license.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    // Keeps the typed key out of the saved view state, so it is not restored when the activity is
    // recreated.
    license.setSaveEnabled(false);
    root.addView(license);
    activate = new Button(this);
    activate.setText("Activer ma licence");
    root.addView(activate);
    Button back = new Button(this);
    back.setText("Retour au studio");
    back.setOnClickListener(view -> finish());
    root.addView(back);

    send.setOnClickListener(view -> {
      // The text is read here on the UI thread, because the executor thread must not touch views.
      String address = email.getText().toString();
      run(() -> {
        Activation.get(this).request(address);
        return "Ouvrez l’e-mail, confirmez le lien dans votre navigateur, puis revenez ici et touchez « J’ai confirmé ».";
      });
    });
    confirm.setOnClickListener(view -> run(() -> {
      Activation account = Activation.get(this);
      if (!account.complete()) {
        return "Confirmation encore attendue. Ouvrez le lien de l’e-mail.";
      }
      MainActivity.refreshRights(this);
      return "Connecté avec " + account.email();
    }));
    activate.setOnClickListener(view -> {
      String key = license.getText().toString();
      // The field is cleared before the network call, so the key does not stay on screen even if
      // activation fails.
      license.setText("");
      run(() -> {
        Activation.get(this).license(key);
        MainActivity.refreshRights(this);
        return "Licence active sur ce téléphone. Vous pouvez créer dans le studio.";
      });
    });
    // Besides showing the initial status, this creates Activation off the UI thread, together with
    // its first keystore and file work.
    run(() -> {
      Activation account = Activation.get(this);
      return account.connected() ? "Compte enregistré : " + account.email()
          : "Confirmez votre adresse pour utiliser les trois essais partagés.";
    });
  }

  /**
   * The buttons are disabled before the task is queued, so repeated taps cannot queue duplicate
   * requests; the back button stays enabled.
   */
  private void run(Task task) {
    send.setEnabled(false);
    confirm.setEnabled(false);
    activate.setEnabled(false);
    status.setText("Connexion en cours…");
    executor.execute(() -> {
      final String message;
      try {
        message = task.run();
      } catch (Exception error) {
        String detail = error.getMessage() == null ? "Vérifiez Internet et réessayez." : error.getMessage();
        runOnUiThread(() -> {
          // The activity may have been destroyed while the task was running, and its views are
          // then left alone.
          if (!isDestroyed()) {
            status.setText(detail);
            send.setEnabled(true);
            confirm.setEnabled(true);
            activate.setEnabled(true);
          }
        });
        return;
      }
      runOnUiThread(() -> {
        if (!isDestroyed()) {
          status.setText(message);
          send.setEnabled(true);
          confirm.setEnabled(true);
          activate.setEnabled(true);
        }
      });
    });
  }

  @Override public void onDestroy() {
    // shutdown lets a running task finish but accepts no new ones; any result that arrives
    // afterwards is dropped by the isDestroyed checks.
    executor.shutdown();
    super.onDestroy();
  }
}
