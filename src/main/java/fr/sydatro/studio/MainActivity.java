/*
 * Builds the whole screen in code, with no layout resources, and wires it to a background
 * generation service and a model store. onCreate creates every view once; after that a 500 ms loop
 * on the main thread reads the service's static state and the stored preferences and repaints the
 * buttons, status, clock and last image. Generation, cancel and model import are sent to
 * GenerationService as intents. Account rights are fetched on a worker thread into volatile static
 * fields that the loop reads. Export copies the last image file into a document the user picks, on
 * its own thread.
 */
package fr.sydatro.studio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * ARGB colours for the dark theme; the lime accent is used for primary buttons, highlights and
     * the progress tint.
     */
    static final int BG = 0xff101213, PANEL = 0xff1c2021, TEXT = 0xfff2f3ef;
    static final int MUTED = 0xffa6ada6, LIME = 0xffd0f68a;
    /**
     * Shared between the account thread started in onResume, which writes these, and refresh on
     * the UI thread, which reads them, hence volatile; a remaining count of -1 means unknown, and
     * then the message is shown instead of a count.
     */
    static volatile boolean accountPaid; static volatile int accountRemaining = -1;
    static volatile String accountMessage = "Connectez-vous depuis Connexion / Licence.";

    TextView status, clock, quota, resultMeta, modelStatus;
    EditText prompt;
    Switch fast;
    Button generate, cancel, export, importButton;
    ProgressBar progress; ImageView image;
    LinearLayout content;
    /**
     * Bound to the main looper, so the refresh loop and the toasts posted from worker threads all
     * run on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * displayedPath is the image path already decoded into the view, so refresh decodes again only
     * when the stored path changes; pendingExport keeps the source path while the save picker is
     * open and is kept in the instance state across recreation.
     */
    private String displayedPath = "", pendingExport = "";
    private boolean resumed;
    private final Runnable refreshLoop = new Runnable() {
        // Re-posts itself every 500 ms only while resumed; onPause clears the flag and removes any
        // queued run, which ends the loop.
        @Override public void run() { refresh(); if (resumed) ui.postDelayed(this, 500); }
    };

    /**
     * Runs off the main thread, from onResume. "unlimited" is optional and reads as false when
     * absent, while a missing "remaining" makes getInt throw, so the catch block resets to unpaid
     * with an unknown count.
     */
    static void refreshRights(Context context) {
        try {
            JSONObject account = Activation.get(context).access();
            accountPaid = account.optBoolean("unlimited");
            accountRemaining = account.getInt("remaining");
            accountMessage = accountPaid ? "Licence active · Windows et Android"
                    : "Essais partagés entre Windows et Android";
        } catch (Exception error) {
            accountPaid = false; accountRemaining = -1;
            // Some exceptions carry no message, so a generic text is used instead of showing null.
            accountMessage = error.getMessage() == null ? "Connexion indisponible." : error.getMessage();
        }
    }

    /**
     * Converts dp to pixels, rounded; for example, at density 2.75 a value of 20 gives 55 px.
     */
    int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * A stroke colour of 0 means no border; when one is drawn it is always 1 dp wide, and the
     * radius is in dp.
     */
    GradientDrawable background(int color, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color); drawable.setCornerRadius(dp(radius));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * The size is in sp, the default unit of setTextSize.
     */
    TextView text(String value, int size, int color) {
        TextView label = new TextView(this); label.setText(value); label.setTextSize(size);
        label.setTextColor(color); label.setFontFeatureSettings("kern"); return label;
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    void gap(LinearLayout parent, int height) {
        // A 1 px wide blank view used only for vertical spacing of the given dp height.
        View spacer = new View(this); parent.addView(spacer, new LinearLayout.LayoutParams(1, dp(height)));
    }

    void add(LinearLayout parent, View view) {
        // Children added this way fill the parent's width and wrap their content's height.
        parent.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    LinearLayout card() {
        LinearLayout layout = column(); layout.setPadding(dp(20), dp(20), dp(20), dp(20));
        // Each card appends itself to content as soon as it is made, so cards stack in the order
        // they are created.
        layout.setBackground(background(PANEL, 0xff343d35, 20)); add(content, layout); return layout;
    }

    Button button(String value, boolean primary) {
        Button button = new Button(this); button.setText(value); button.setAllCaps(false);
        button.setTextSize(15); button.setTextColor(primary ? 0xff1c2615 : TEXT);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD); button.setMinHeight(dp(52));
        // Clearing the tint list stops the theme's tint from covering the custom background set on
        // the next line.
        button.setPadding(dp(14), dp(10), dp(14), dp(10)); button.setBackgroundTintList(null);
        button.setBackground(background(primary ? LIME : 0xff252d25, primary ? 0 : 0xff475342, 12));
        return button;
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state); getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG);
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(BG); scroll.setFillViewport(true);
        content = column(); content.setPadding(dp(22), dp(24), dp(22), dp(28)); scroll.addView(content);
        // Pads the scroll view by the system bars and the keyboard, so the content is never drawn
        // under them and the prompt stays visible while typing.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets system = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
            view.setPadding(system.left, system.top, system.right, system.bottom); return insets; });
        setContentView(scroll);

        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.logo_uug);
        mark.setContentDescription("SydaTro");
        top.addView(mark, new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView brand = text("  SydaTro", 23, TEXT); brand.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        top.addView(brand, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView badge = text("MOBILE", 10, LIME); badge.setLetterSpacing(0.13f); top.addView(badge);
        add(content, top); gap(content, 30);
        TextView eyebrow = text("VOTRE IMAGINATION, EN LOCAL", 10, LIME); eyebrow.setLetterSpacing(0.15f); add(content, eyebrow);
        gap(content, 10); TextView title = text("Faites place\nà vos idées.", 38, TEXT);
        title.setLineSpacing(0, 1.0f); add(content, title);
        TextView subtitle = text("Votre puissance.", 34, LIME); subtitle.setTypeface(Typeface.create("serif", Typeface.ITALIC));
        add(content, subtitle); gap(content, 12);
        TextView differentiator = text("Calcul des images sur votre téléphone.\n3 générations offertes, sans carte bancaire.", 14, MUTED);
        differentiator.setLineSpacing(dp(4), 1.0f); add(content, differentiator); gap(content, 24);
        Button account = button("Connexion / Licence", false);
        account.setOnClickListener(v -> startActivity(new Intent(this, ConnectionActivity.class)));
        add(content, account); gap(content, 16);

        // Placeholder text; refresh replaces it on its first run with the real quota.
        LinearLayout hero = card(); quota = text("VOTRE ESSAI GRATUIT · 3 / 3", 12, LIME);
        quota.setTypeface(Typeface.DEFAULT, Typeface.BOLD); add(hero, quota); gap(hero, 20);
        add(hero, text("Votre prochaine image", 21, TEXT)); gap(hero, 8);
        add(hero, text("Décrivez le sujet, la lumière et le style.", 13, MUTED)); gap(hero, 14);
        prompt = new EditText(this); prompt.setId(View.generateViewId());
        prompt.setTextSize(16); prompt.setTextColor(TEXT); prompt.setHintTextColor(0xff8f998f);
        prompt.setHint("Une cabane dans la forêt, lumière dorée, illustration à l’aquarelle…");
        prompt.setGravity(Gravity.TOP); prompt.setMinLines(4); prompt.setMaxLines(8);
        prompt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Caps the prompt at 1800 characters.
        prompt.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(1800) });
        prompt.setPadding(dp(14), dp(14), dp(14), dp(14));
        // Restores the draft saved in the preferences by startGeneration or onPause.
        prompt.setBackground(background(BG, 0xff414b40, 12)); prompt.setText(ModelStore.prefs(this).getString("draft", ""));
        add(hero, prompt); gap(hero, 8);
        add(hero, text("Conseil : ce modèle préfère les descriptions en anglais.", 12, MUTED)); gap(hero, 12);
        Button sample = button("✦  Une idée pour essayer", false); sample.setTextSize(13);
        sample.setOnClickListener(v -> prompt.setText("A small wooden cabin in a green forest, warm sunlight, watercolor illustration"));
        add(hero, sample); gap(hero, 22);

        fast = new Switch(this); fast.setText("Mode rapide"); fast.setTextColor(TEXT); fast.setTextSize(16);
        fast.setChecked(ModelStore.prefs(this).getBoolean("fast", true)); fast.setMinHeight(dp(48)); add(hero, fast);
        TextView fastHint = text("Plus rapide, avec des détails simplifiés.\nDésactivez-le pour une finition plus détaillée.", 12, MUTED);
        fastHint.setLineSpacing(dp(3), 1.0f); add(hero, fastHint); gap(hero, 12);
        add(hero, text("CARRÉ 512 × 512  ·  CALCUL SUR LE TÉLÉPHONE", 10, MUTED)); gap(hero, 20);
        generate = button("✦  Créer mon image", true); generate.setOnClickListener(v -> startGeneration());
        add(hero, generate); gap(hero, 9); TextView credit = text("Seules les images réussies sont décomptées.", 11, MUTED);
        credit.setGravity(Gravity.CENTER); add(hero, credit);

        gap(content, 16); LinearLayout result = card(); add(result, text("Votre création", 20, TEXT));
        gap(result, 14); status = text("Prêt à donner forme à vos idées.", 14, MUTED);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); add(result, status);
        clock = text("", 12, LIME); add(result, clock); gap(result, 12);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true);
        progress.setIndeterminateTintList(ColorStateList.valueOf(LIME)); progress.setVisibility(View.GONE);
        add(result, progress); cancel = button("Annuler la création", false); cancel.setVisibility(View.GONE);
        // Cancel reaches the already running service with a plain "cancel" action; the button is
        // visible only while the service reports it is busy.
        cancel.setOnClickListener(v -> startService(new Intent(this, GenerationService.class).setAction("cancel")));
        add(result, cancel); image = new ImageView(this);
        image.setContentDescription("Votre dernière image générée localement"); image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setVisibility(View.GONE); add(result, image);
        resultMeta = text("", 12, MUTED); add(result, resultMeta); gap(result, 12);
        export = button("↓  Enregistrer le PNG", false); export.setVisibility(View.GONE);
        export.setOnClickListener(v -> exportImage()); add(result, export);

        gap(content, 16); LinearLayout model = card(); add(model, text("Votre modèle, sur votre appareil.", 18, TEXT)); gap(model, 10);
        modelStatus = text("", 13, MUTED); add(model, modelStatus); gap(model, 12);
        importButton = button("Importer le modèle mobile", false);
        // Request code 10 is handled in onActivityResult as a model import.
        importButton.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), 10));
        add(model, importButton); gap(model, 10);
        add(model, text("Version de test · Android 15 et supérieur · ARM64\nModèle préparé pour SydaTro : 2,71 Go. Les performances dépendent de votre appareil.", 11, MUTED));

        gap(content, 22); TextView legal = text("SydaTro · Votre appareil, vos créations.\nLicence partagée Windows / Android.\nPowered by Stability AI.", 12, MUTED);
        legal.setGravity(Gravity.CENTER); add(content, legal);
        // When the activity is recreated, the saved instance values win over the draft and switch
        // state read from the preferences above.
        if (state != null) { prompt.setText(state.getString("draft", "")); fast.setChecked(state.getBoolean("fast", true));
            pendingExport = state.getString("export", ""); }
        // Fills the views once right away, before onResume starts the periodic loop.
        refresh();
    }

    /**
     * Checks run in order, and the first failure stops with a message. The quota check blocks only
     * when exactly 0 trials remain, so an unknown count (-1) still lets the request go to the
     * service. The draft and switch are saved before the service is started.
     */
    void startGeneration() {
        if (GenerationService.busy.get()) return;
        String request = prompt.getText().toString().trim();
        if (request.isEmpty()) { prompt.setError("Décrivez votre idée."); prompt.requestFocus(); return; }
        if (!ModelStore.present(this)) { toast("Importez d’abord le modèle mobile."); return; }
        if (accountRemaining == 0 && !accountPaid) { toast("Vos trois essais partagés sont utilisés. Activez votre clé dans Connexion / Licence."); return; }
        ModelStore.prefs(this).edit().putString("draft", request).putBoolean("fast", fast.isChecked()).apply();
        Intent intent = new Intent(this, GenerationService.class).putExtra("prompt", request).putExtra("fast", fast.isChecked());
        // The button is disabled only once the start succeeds; if the system refuses the
        // foreground start, the user gets a toast and can try again.
        try { startForegroundService(intent); generate.setEnabled(false); }
        catch (Exception error) { toast("Impossible de démarrer. Gardez l’application ouverte et réessayez."); }
    }

    private void refresh() {
        boolean busy = GenerationService.busy.get();
        int usableTrials = accountRemaining;
        // Three cases: paid shows the licence line; a count below 0 shows the account message;
        // otherwise the count, for example 2 gives "ESSAIS PARTAGÉS · 2 / 3".
        quota.setText(accountPaid ? "LICENCE ACTIVE · WINDOWS ET ANDROID" : usableTrials < 0 ? accountMessage : "ESSAIS PARTAGÉS · " + usableTrials + " / 3");
        // Enabled only when idle, the model is present, and the user is paid or the count is
        // non-zero, so an unknown count of -1 leaves it enabled.
        generate.setEnabled(!busy && (accountPaid || usableTrials != 0) && ModelStore.present(this));
        generate.setAlpha(generate.isEnabled() ? 1.0f : 0.45f);
        // The licence prompt takes priority over the busy label whenever no trials remain and the
        // user is unpaid.
        generate.setText(usableTrials == 0 && !accountPaid ? "Activez votre licence" : busy ? "Création en cours…" : "✦  Créer mon image");
        importButton.setEnabled(!busy); fast.setEnabled(!busy); prompt.setEnabled(!busy);
        modelStatus.setText(ModelStore.present(this) ? "● Modèle installé · prêt pour la création locale." : "Importez le modèle une fois. Internet sert à vérifier le compte ; le calcul reste local.");
        progress.setVisibility(busy ? View.VISIBLE : View.GONE); cancel.setVisibility(busy ? View.VISIBLE : View.GONE);
        status.setText(GenerationService.message);
        // Whole seconds since the service start time, using integer division, so 12 345 ms shows
        // as 12 s.
        clock.setText(busy ? String.format(Locale.FRANCE, "%d s écoulées · %s",
                (SystemClock.elapsedRealtime() - GenerationService.startedAt) / 1000,
                GenerationService.importing ? "installation" : "calcul local") : "");
        String path = ModelStore.prefs(this).getString("last_image", "");
        // Decodes only on a path change. If decoding fails, displayedPath is left unchanged and
        // the decode is tried again on the next tick. An empty path never hides an image already
        // shown.
        if (!path.equals(displayedPath)) {
            Bitmap bitmap = path.isEmpty() ? null : BitmapFactory.decodeFile(path);
            if (bitmap != null) { image.setImageBitmap(bitmap); image.setVisibility(View.VISIBLE);
                export.setVisibility(View.VISIBLE); displayedPath = path; }
        }
        // The details come from preference keys that are read here but never written in this
        // class.
        if (!displayedPath.isEmpty()) resultMeta.setText("512 × 512 · " + ModelStore.prefs(this).getLong("last_seconds", 0) +
                " s · " + (ModelStore.prefs(this).getBoolean("last_fast", true) ? "mode rapide" : "finition détaillée"));
    }

    private void exportImage() {
        // Takes a copy of the path when the picker opens, so the file exported is the one shown at
        // that moment even if a new image appears before the user picks a place.
        pendingExport = displayedPath;
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("image/png")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_TITLE, "SydaTro-" + System.currentTimeMillis() + ".png"), 11);
    }

    // Request 10 imports the model file, request 11 writes the last image to the chosen document.
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker or a missing URI ends here without any message.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (request == 10) {
            // The import is refused while a generation or import runs; the read-permission flag
            // passes access to the picked document on to the service.
            if (GenerationService.busy.get()) { toast("Attendez la fin de l’opération en cours."); return; }
            startForegroundService(new Intent(this, GenerationService.class).setAction("import").setData(uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } else if (request == 11 && !pendingExport.isEmpty()) {
            // The path is copied to a local so the worker thread does not depend on the field
            // changing later. The copy runs off the UI thread, a null output stream becomes an
            // IOException so it gets the same failure toast, and both toasts are posted back
            // through the main-thread handler.
            String source = pendingExport;
            new Thread(() -> {
                try (InputStream input = new FileInputStream(source); OutputStream output = getContentResolver().openOutputStream(uri)) {
                    if (output == null) throw new IOException(); input.transferTo(output); ui.post(() -> toast("Image enregistrée."));
                } catch (Exception error) { ui.post(() -> toast("Impossible d’enregistrer l’image à cet emplacement.")); }
            }).start();
        }
    }

    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }
    /**
     * Removing before posting ensures only one loop runs even if resume happens twice in a row;
     * rights are fetched with the application context on a named background thread.
     */
    @Override protected void onResume() { super.onResume(); resumed = true; ui.removeCallbacks(refreshLoop); ui.post(refreshLoop);
        new Thread(() -> refreshRights(getApplicationContext()), "SydaTro-account").start(); }
    @Override protected void onPause() { resumed = false; ui.removeCallbacks(refreshLoop);
        // The draft and switch are saved on every pause, so they come back through the preferences
        // even after the process ends.
        ModelStore.prefs(this).edit().putString("draft", prompt.getText().toString()).putBoolean("fast", fast.isChecked()).apply(); super.onPause(); }
    @Override protected void onSaveInstanceState(Bundle state) { state.putString("draft", prompt.getText().toString());
        // pendingExport is saved too, so a save picker result that arrives after recreation still
        // knows which file to copy.
        state.putBoolean("fast", fast.isChecked()); state.putString("export", pendingExport); super.onSaveInstanceState(state); }
}
