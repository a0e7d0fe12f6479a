/*
 * Sends the phone's own recording of a call. The phone's recorder writes an audio file into one of
 * the usual call-recording folders when the call ends; the file of this call is the one written
 * between the call's start and shortly after its end whose name holds the number or the contact
 * name. Its bytes go to POST /mapi/v1/calls/{id}/recording.
 */
package in.garvoto.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.json.JSONObject;

final class CallRec {
  private CallRec() {}

  /**
   * Folders under external storage where phones keep call recordings.
   */
  static final String[] DIRS = {"Recordings/Call", "Recordings/Call recordings", "Recordings", "Call",
    "CallRecordings", "Sounds/CallRecordings", "MIUI/sound_recorder/call_rec", "Music/Recordings/Call Recordings",
    "Record/Call", "PhoneRecord", "Recorder"};
  static final String[] AUDIO = {".m4a", ".mp3", ".amr", ".aac", ".3gp", ".wav", ".ogg", ".opus"};
  /**
   * How long after the call's end the recorder may still be writing the file.
   */
  static final long LATE_MS = 2 * 60_000;

  /**
   * The user's switch for sending recordings.
   */
  static boolean on(Context c) { return CallStore.sp(c).getBoolean("rec", false); }

  /**
   * Whether the app may read audio files: READ_MEDIA_AUDIO from Android 13, storage before.
   */
  static boolean allowed(Context c) {
    return c.checkSelfPermission(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? android.Manifest.permission.READ_MEDIA_AUDIO
      : android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Finds the recording of the call that started at at and lasted secs, and uploads it to the
   * saved call id. {ok:true} or {ok:false, error}.
   */
  static JSONObject send(Context c, int id, long at, int secs, String m, String cname) {
    File f = find(at, secs, m, cname);
    if (f == null) return PjNet.error("no recording of this call found on the phone");
    try {
      return PjNet.send(c, "POST", "/mapi/v1/calls/" + id + "/recording", Files.readAllBytes(f.toPath()),
        "application/octet-stream");
    } catch (Exception e) { return PjNet.error("could not read " + f.getName()); }
  }

  /**
   * The newest audio file in the recording folders written during the call or just after it
   * whose name holds the number's last digits or the contact name; null when there is none.
   */
  static File find(long at, int secs, String m, String cname) {
    String digits = CallStore.key(m), name = cname == null ? "" : cname.toLowerCase(Locale.ROOT).trim();
    long end = at + secs * 1000L + LATE_MS;
    File best = null;
    for (String d : DIRS) {
      File[] fs = new File(Environment.getExternalStorageDirectory(), d).listFiles();
      if (fs == null) continue;
      for (File f : fs) {
        String n = f.getName().toLowerCase(Locale.ROOT);
        long t = f.lastModified();
        if (!f.isFile() || t < at || t > end || !audio(n)) continue;
        if (!(digits.length() > 0 && n.replaceAll("\\D", "").contains(digits) || !name.isEmpty() && n.contains(name))) continue;
        if (best == null || t > best.lastModified()) best = f;
      }
    }
    return best;
  }

  private static boolean audio(String n) {
    for (String x : AUDIO) if (n.endsWith(x)) return true;
    return false;
  }
}
