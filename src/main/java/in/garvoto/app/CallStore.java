/*
 * The calls that wait to be tagged, kept as one JSON array in the app's preferences, oldest first.
 * A call is {ref, m, dir, at, secs, n, missed, cname, name, snooze, out}: ref is the call-log row
 * id, snooze the time before which it is not asked about, out the body of a save made offline.
 * Numbers are compared on their last 10 digits, so +91 98... and 098... are one caller.
 */
package in.garvoto.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

final class CallStore {
  private CallStore() {}

  /**
   * The app's preferences: the waiting calls (calls), the ignored numbers (ignored), the sign-in
   * (server, token), the recording switch (rec) and the card's setup copy.
   */
  static SharedPreferences sp(Context c) {
    return c.getApplicationContext().getSharedPreferences("garvoto", Context.MODE_PRIVATE);
  }

  /**
   * The last 10 digits of a number, used to match calls and ignored numbers.
   */
  static String key(String m) {
    String d = m == null ? "" : m.replaceAll("\\D", "");
    return d.length() > 10 ? d.substring(d.length() - 10) : d;
  }

  private static JSONArray all(Context c) {
    try { return new JSONArray(sp(c).getString("calls", "[]")); } catch (Exception e) { return new JSONArray(); }
  }

  private static void save(Context c, JSONArray a) { sp(c).edit().putString("calls", a.toString()).commit(); }

  /**
   * Stores a call that just ended and returns the ref it is kept under, or null for an ignored
   * number. A call from a number that already waits untagged is merged into that call: one more in
   * n, and the newest direction, time and length. type is the call log's TYPE.
   */
  static synchronized String add(Context c, String ref, String m, int type, long at, int secs, String cname) {
    if (ignored(c, m)) return null;
    String dir = type == 1 ? "in" : type == 2 ? "out" : type == 3 ? "missed" : "rejected";
    JSONArray a = all(c);
    try {
      for (int i = 0; i < a.length(); i++) {
        JSONObject o = a.getJSONObject(i);
        if (o.has("out") || !key(o.optString("m")).equals(key(m))) continue;
        o.put("n", o.optInt("n", 1) + 1).put("dir", dir).put("at", at).put("secs", secs)
          .put("missed", o.optBoolean("missed") || type == 3);
        save(c, a);
        return o.optString("ref");
      }
      JSONObject o = new JSONObject().put("ref", ref).put("m", m).put("dir", dir).put("at", at)
        .put("secs", secs).put("n", 1).put("missed", type == 3);
      if (cname != null && !cname.isEmpty()) o.put("cname", cname);
      a.put(o);
      save(c, a);
      return ref;
    } catch (Exception e) { return null; }
  }

  /**
   * Where the call with this ref stands in a, or -1.
   */
  private static int find(JSONArray a, String ref) {
    for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i).optString("ref").equals(ref)) return i;
    return -1;
  }

  static synchronized JSONObject get(Context c, String ref) {
    JSONArray a = all(c);
    int i = find(a, ref);
    return i < 0 ? null : a.optJSONObject(i);
  }

  /**
   * Writes the call back over the stored one with the same ref; a call no longer stored is
   * dropped, so a card closed meanwhile does not bring it back.
   */
  static synchronized void put(Context c, JSONObject it) {
    JSONArray a = all(c);
    int i = find(a, it.optString("ref"));
    if (i < 0) return;
    try { a.put(i, it); } catch (Exception e) { return; }
    save(c, a);
  }

  static synchronized void remove(Context c, String ref) {
    JSONArray a = all(c);
    int i = find(a, ref);
    if (i >= 0) { a.remove(i); save(c, a); }
  }

  /**
   * The calls saved offline, each with its body under out, for CallFlow to send.
   */
  static synchronized java.util.List<JSONObject> outbox(Context c) {
    java.util.List<JSONObject> l = new java.util.ArrayList<>();
    JSONArray a = all(c);
    for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i).has("out")) l.add(a.optJSONObject(i));
    return l;
  }

  /**
   * How many calls wait to be tagged, the one on the card included.
   */
  static synchronized int pending(Context c) {
    JSONArray a = all(c);
    int n = 0;
    for (int i = 0; i < a.length(); i++) if (!a.optJSONObject(i).has("out")) n++;
    return n;
  }

  /**
   * The oldest waiting call that is not snoozed past now, or null.
   */
  static synchronized JSONObject nextForPopup(Context c) {
    JSONArray a = all(c);
    long now = System.currentTimeMillis();
    JSONObject best = null;
    for (int i = 0; i < a.length(); i++) {
      JSONObject o = a.optJSONObject(i);
      if (o.has("out") || o.optLong("snooze") > now) continue;
      if (best == null || o.optLong("at") < best.optLong("at")) best = o;
    }
    return best;
  }

  /**
   * Keeps the call off the card until at; false when the ref is not stored.
   */
  static synchronized boolean snooze(Context c, String ref, long at) {
    JSONObject o = get(c, ref);
    if (o == null) return false;
    try { o.put("snooze", at); } catch (Exception e) { return false; }
    put(c, o);
    return true;
  }

  /**
   * The earliest snooze time still ahead among the waiting calls, or 0 when there is none.
   */
  static synchronized long nextSnooze(Context c) {
    JSONArray a = all(c);
    long now = System.currentTimeMillis(), at = 0;
    for (int i = 0; i < a.length(); i++) {
      JSONObject o = a.optJSONObject(i);
      long s = o.optLong("snooze");
      if (!o.has("out") && s > now && (at == 0 || s < at)) at = s;
    }
    return at;
  }

  /**
   * Never asks about this number again: it joins the ignored list and its waiting calls go.
   * Calls already saved offline from it are still sent.
   */
  static synchronized void ignore(Context c, String m) {
    String k = key(m);
    java.util.Set<String> ig = new java.util.HashSet<>(sp(c).getStringSet("ignored", new java.util.HashSet<>()));
    ig.add(k);
    sp(c).edit().putStringSet("ignored", ig).commit();
    JSONArray a = all(c);
    for (int i = a.length() - 1; i >= 0; i--) {
      JSONObject o = a.optJSONObject(i);
      if (!o.has("out") && key(o.optString("m")).equals(k)) a.remove(i);
    }
    save(c, a);
  }

  static boolean ignored(Context c, String m) {
    return sp(c).getStringSet("ignored", java.util.Collections.emptySet()).contains(key(m));
  }
}
