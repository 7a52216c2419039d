/*
 * Installs the stand-ins of stubs/ for a run in Robolectric: the AndroidKeyStore provider, the
 * activation service stand-in (once per JVM) and stubs/ as the application's nativeLibraryDir, where
 * Engine finds the renderer stand-in libsdcli.so.
 */
package stubs;

import android.content.Context;

import java.io.File;
import java.security.Security;

public final class Stubs {
  private Stubs() {}

  public static void install(Context context) throws Exception {
    // Checked through JVM-wide state, as Robolectric may load this class more than once.
    if (Security.getProvider("AndroidKeyStore") == null) Security.insertProviderAt(new AndroidKeyStore(), 1);
    synchronized (System.class) {
      if (System.getProperty("sydatro.stub.started") == null) {
        ActivationServer.start();
        System.setProperty("sydatro.stub.started", "true");
      }
    }
    context.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
  }
}
