// A stand-in for the main app's sign-in: stores the server address and token as it would.
package in.garvoto.stub;

import android.content.Context;

public final class SignIn {
  private SignIn() {}

  /** Writes "server" and "token" into the app's preferences (the ones CallStore.sp reads). */
  public static void signIn(Context c, String server, String token) {
    c.getSharedPreferences("garvoto", Context.MODE_PRIVATE).edit()
      .putString("server", server).putString("token", token).commit();
  }
}
