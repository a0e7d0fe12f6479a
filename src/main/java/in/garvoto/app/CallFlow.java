/*
 * Where the card starts. As the app's receiver it hears the phone go idle after a call, reads that
 * call from the call log, stores it and opens its card; it also sends the saves kept offline. The
 * snooze alarm and the tap on the tag notification come back here as SHOW. It holds the two
 * threads the card uses: main (the UI looper) and BG (one worker for the network and the disk).
 */
package in.garvoto.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class CallFlow extends BroadcastReceiver {
  /**
   * The one background thread: lookups, saves and call-log reads run on it in order.
   */
  static final ExecutorService BG = Executors.newSingleThreadExecutor();
  /**
   * Sent by the snooze alarm and the tag notification: show the next waiting call.
   */
  static final String SHOW = "in.garvoto.app.SHOW";
  /**
   * The phone writes its call log a moment after the call ends.
   */
  static final long LOG_WAIT_MS = 1000;

  static void main(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

  @Override public void onReceive(Context ctx, Intent i) {
    Context c = ctx.getApplicationContext();
    if (SHOW.equals(i.getAction())) { scheduleSnooze(c); CallOverlay.show(c); return; }
    if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(i.getAction())
        || !TelephonyManager.EXTRA_STATE_IDLE.equals(i.getStringExtra(TelephonyManager.EXTRA_STATE))) return;
    PendingResult pr = goAsync();
    BG.execute(() -> {
      try {
        Thread.sleep(LOG_WAIT_MS);
        String ref = takeLast(c);
        if (ref != null) CallOverlay.show(c, ref);
        sendOut(c);
      } catch (Exception e) {
      } finally { if (pr != null) pr.finish(); }
    });
  }

  /**
   * Stores the newest call-log row, once per row (IDLE can come twice), and returns its ref, or
   * null when there is no new row or the number is ignored.
   */
  private static String takeLast(Context c) {
    try (Cursor q = c.getContentResolver().query(CallLog.Calls.CONTENT_URI,
        new String[]{CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE,
          CallLog.Calls.DURATION, CallLog.Calls.CACHED_NAME}, null, null, CallLog.Calls.DATE + " DESC")) {
      if (q == null || !q.moveToFirst()) return null;
      long id = q.getLong(0);
      if (id <= CallStore.sp(c).getLong("seen", 0)) return null;
      CallStore.sp(c).edit().putLong("seen", id).commit();
      return CallStore.add(c, String.valueOf(id), q.getString(1), q.getInt(2), q.getLong(3), q.getInt(4), q.getString(5));
    }
  }

  /**
   * Posts each save kept offline; the calls the server took leave the list.
   */
  static void sendOut(Context c) {
    for (JSONObject o : CallStore.outbox(c)) {
      JSONObject r = PjNet.call(c, "POST", "/mapi/v1/calls", o.optJSONObject("out"));
      if (r.optBoolean("ok")) CallStore.remove(c, o.optString("ref"));
      else if (r.optBoolean("offline")) return;
    }
  }

  private static PendingIntent showIntent(Context c, int code) {
    return PendingIntent.getBroadcast(c, code, new Intent(c, CallFlow.class).setAction(SHOW),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * A notification builder on the calls channel, made first where channels exist.
   */
  static Notification.Builder note(Context c) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return new Notification.Builder(c);
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    nm.createNotificationChannel(new NotificationChannel("calls", "Calls to tag", NotificationManager.IMPORTANCE_DEFAULT));
    return new Notification.Builder(c, "calls");
  }

  /**
   * Used when the card cannot be drawn: a notification that a call waits; its tap shows the card.
   */
  static void notifyTag(Context c) {
    Notification n = note(c).setSmallIcon(android.R.drawable.sym_call_incoming)
      .setContentTitle("A call is waiting to be tagged").setContentText("Tap to tag it")
      .setContentIntent(showIntent(c, 1)).setAutoCancel(true).build();
    c.getSystemService(NotificationManager.class).notify(1, n);
  }

  /**
   * One alarm, at the earliest snooze time still ahead; none when no call is snoozed.
   */
  static void scheduleSnooze(Context c) {
    AlarmManager am = c.getSystemService(AlarmManager.class);
    long at = CallStore.nextSnooze(c);
    if (at > 0) am.set(AlarmManager.RTC_WAKEUP, at, showIntent(c, 0));
    else am.cancel(showIntent(c, 0));
  }
}
