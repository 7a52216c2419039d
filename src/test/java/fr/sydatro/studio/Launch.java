/*
 * Opens the launcher activity and prints what its screen shows. It installs Stubs itself because
 * it does not extend Host. It resolves the activity class from the package manager's launch
 * intent, sets it up, waits through Host.settle, then walks the view tree depth first, printing
 * each visible view's content before its children.
 */
package fr.sydatro.studio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.Stubs;

/**
 * The start: mvn -B -q test -Dtest=Launch. Opens the launcher activity that the manifest names, as
 * the device's launcher would, and prints the texts that the screen shows, in order.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test public void start() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Stubs.install(context);
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // asSubclass throws ClassCastException if the launch component is not an Activity.
    Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launch).setup();
    // Joins the app's SydaTro threads and idles the main looper for 1 s, so text set by background
    // work is on screen before printing.
    Host.settle();
    print(controller.get().getWindow().getDecorView());
  }

  static void print(View view) {
    // An invisible or gone view is skipped together with its whole subtree, since this return
    // comes before the child loop.
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof ImageView) {
      ImageView image = (ImageView) view;
      // Printed as "[image description: width×height]", or ": none]" with no drawable; a drawable
      // with no intrinsic size reports -1.
      System.out.println("[image " + image.getContentDescription() + (image.getDrawable() == null ? ": none]"
          : ": " + image.getDrawable().getIntrinsicWidth() + "×" + image.getDrawable().getIntrinsicHeight() + "]"));
    } else if (view instanceof EditText && ((EditText) view).getText().length() == 0) {
      // An empty EditText prints its hint in brackets; a filled one falls through to the TextView
      // branch, as EditText extends TextView.
      System.out.println("[" + ((EditText) view).getHint() + "]");
    } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      // A TextView with empty text prints nothing.
      System.out.println(((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
  }
}
