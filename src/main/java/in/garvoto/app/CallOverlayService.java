/*
 * A foreground service that runs while a card is open, so that the app is not stopped while the
 * staff member is still tagging the call. CallOverlay starts it once the card has stayed up and
 * stops it on close.
 */
package in.garvoto.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class CallOverlayService extends Service {
  static void start(Context c) {
    Intent i = new Intent(c, CallOverlayService.class);
    try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i); else c.startService(i); } catch (Exception e) {}
  }

  static void stop(Context c) { c.stopService(new Intent(c, CallOverlayService.class)); }

  @Override public int onStartCommand(Intent i, int flags, int id) {
    startForeground(2, CallFlow.note(this).setSmallIcon(android.R.drawable.sym_call_incoming)
      .setContentTitle("Tagging a call").setContentText("The call card is open").build());
    return START_NOT_STICKY;
  }

  @Override public IBinder onBind(Intent i) { return null; }
}
