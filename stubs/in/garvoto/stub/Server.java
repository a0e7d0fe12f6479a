// A stand-in for the business's server, for tests and the example: serves the call-card contract from server.json.
package in.garvoto.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/** Keeps what it is sent (calls, leads, complaints, order notes, team messages); one request at a time. */
public final class Server {
  static final String FILE = "stubs/in/garvoto/stub/server.json";
  public final JSONObject data;  // the data file; tests may change it
  public final JSONArray calls = new JSONArray();  // calls taken, with id and by
  public final JSONArray sent = new JSONArray();  // team messages sent in server mode
  public final Map<Integer, byte[]> recordings = new HashMap<>();
  private final Map<String, JSONObject> byRef = new HashMap<>();  // token|ref -> first answer
  private final HttpServer http;
  private int code;  // status of the answer being built

  private Server(int port) throws Exception {
    data = new JSONObject(Files.readString(Path.of(FILE)));
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/", this::handle);
  }

  /** Binds 127.0.0.1 on port (0: any free one) and starts. */
  public static Server start(int port) {
    try {
      Server s = new Server(port);
      s.http.start();
      return s;
    } catch (Exception e) { throw new RuntimeException(e); }
  }

  public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

  public void stop() { http.stop(0); }

  public static void main(String[] a) throws Exception {
    Server s = start(a.length > 0 ? Integer.parseInt(a[0]) : 8080);
    System.out.println("Stand-in server at " + s.url());
    Thread.currentThread().join();
  }

  private synchronized void handle(HttpExchange x) throws java.io.IOException {
    String p = x.getRequestURI().getPath(), mt = x.getRequestMethod();
    JSONObject r;
    code = 200;
    try {
      byte[] in = x.getRequestBody().readAllBytes();
      String h = x.getRequestHeaders().getFirst("Authorization");
      JSONObject st = h != null && h.startsWith("Bearer ") ? find("staff", "token", h.substring(7).trim()) : null;
      boolean get = mt.equals("GET"), post = mt.equals("POST");
      if (st == null) r = err(401, "Please sign in again");
      else if (get && p.equals("/mapi/v1/calls/who")) r = who(last10(param(x, "m")));
      else if (get && p.equals("/mapi/v1/calls/setup"))
        r = ok().put("team_mode", data.optString("team_mode", "server")).put("team", list(data, "team"));
      else if (post && p.equals("/mapi/v1/calls"))
        r = save(new JSONObject(new String(in, UTF_8)), st);
      else if (post && p.matches("/mapi/v1/calls/\\d{1,9}/recording")) r = rec(Integer.parseInt(p.split("/")[4]), in);
      else r = err(404, "Not found");
    } catch (JSONException e) {
      r = err(400, "Bad request: " + e.getMessage());
    } catch (Exception e) {
      r = err(500, String.valueOf(e));
    }
    System.out.println(mt + " " + x.getRequestURI() + " -> " + code + " " + r);
    byte[] out = r.toString().getBytes(UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    x.sendResponseHeaders(code, out.length);
    try (OutputStream o = x.getResponseBody()) { o.write(out); }
  }

  // Staff, then customer, then lead, then supplier, then new; each adds its own part.
  private JSONObject who(String d) throws JSONException {
    JSONObject r = ok(), s = find("staff", "m", d), c = find("customers", "m", d),
      l = find("leads", "m", d), su = find("suppliers", "m", d);
    Object name = JSONObject.NULL;
    String kind = s != null ? "staff" : c != null ? "customer" : l != null ? "lead" : su != null ? "supplier" : "new";
    if (s != null) r.put("staff", new JSONObject().put("name", name = s.get("name")));
    else if (c != null) {
      JSONArray open = new JSONArray(), recent = new JSONArray(), os = list(c, "orders");
      for (int i = os.length() - 1; i >= 0; i--) {  // listed oldest first
        JSONObject o = os.getJSONObject(i), v = new JSONObject();
        for (String k : new String[]{"id", "number", "title", "state"}) v.put(k, o.opt(k));
        if (!o.optString("state").matches("(?i)delivered|closed")) open.put(v);
        if (recent.length() < 5) recent.put(v);
      }
      r.put("customer", new JSONObject().put("balance", c.optDouble("balance", 0))
        .put("open_orders", open).put("recent_orders", recent));
      name = c.get("name");
    } else if (l != null) name = nv(l.opt("name"));
    else if (su != null) r.put("supplier", new JSONObject().put("name", name = su.get("name")));
    if (l != null && s == null)
      r.put("lead", new JSONObject().put("stage_label", l.optString("stage", "New")).put("need", nv(l.opt("need"))));
    JSONObject last = null;  // newest call from this number
    for (int i = 0; i < calls.length() && !d.isEmpty(); i++) {
      JSONObject k = calls.getJSONObject(i);
      if (d.equals(last10(k.optString("mobile"))) && (last == null || k.optLong("at") >= last.optLong("at"))) last = k;
    }
    if (last != null) r.put("last_call", new JSONObject()
      .put("topic_label", topics().optString(last.optString("topic"), last.optString("topic"))).put("by", nv(last.opt("by"))));
    return r.put("kind", kind).put("name", name);
  }

  private JSONObject save(JSONObject b, JSONObject st) throws JSONException {
    String key = st.optString("token") + "|" + b.optString("ref");
    if (byRef.containsKey(key)) return byRef.get(key);  // the same call again
    String d = last10(b.optString("mobile")), t = b.optString("topic"), note = b.optString("note").trim(),
      by = st.optString("name");
    if (!topics().has(t)) return err(400, "Unknown topic: " + t);
    JSONObject w = who(d), cu = find("customers", "m", d), o = null, l, lb = b.optJSONObject("lead");
    int oid = b.optInt("order_id");
    if (b.has("order_id")) {
      JSONArray os = cu == null ? new JSONArray() : list(cu, "orders");
      for (int i = 0; i < os.length(); i++) if (os.getJSONObject(i).optInt("id") == oid) o = os.getJSONObject(i);
      if (o == null) return err(400, "Order " + b.opt("order_id") + " is not this caller's");
    }
    int id = calls.length() + 1;
    calls.put(new JSONObject(b.toString()).put("id", id).put("by", by));
    JSONObject r = ok().put("id", id).put("new_lead", false);
    if (t.equals("enquiry") && w.optString("kind").equals("new") && !d.isEmpty()) {
      list(data, "leads").put(new JSONObject().put("m", d).put("name", nv(lb == null ? null : lb.opt("name")))
        .put("next_at", nv(lb == null ? null : lb.opt("next_at"))).put("stage", "New")
        .put("need", note.isEmpty() ? JSONObject.NULL : note));
      r.put("new_lead", true);
    } else if (t.equals("enquiry") && lb != null && lb.has("next_at") && (l = find("leads", "m", d)) != null) {
      l.put("next_at", lb.get("next_at"));  // follow-up of an existing lead
    }
    if (o != null && !note.isEmpty()) list(o, "notes").put(new JSONObject().put("call_id", id).put("by", by).put("text", note));
    if (t.equals("complaint")) {
      JSONArray cs = list(data, "complaints");
      JSONObject cm = new JSONObject().put("id", cs.length() + 1).put("m", d).put("call_id", id)
        .put("cmp_kind", b.optString("cmp_kind", "other")).put("note", note).put("state", "Open");
      if (o != null) cm.put("order_id", oid);
      cs.put(cm);
      r.put("complaint_id", cm.getInt("id"));
    }
    if (b.optBoolean("team")) {  // who called, the topic, the note and who took the call
      String nm = w.isNull("name") ? lb == null ? "" : lb.optString("name") : w.optString("name");
      r.put("team", team("📞 " + (nm.isEmpty() ? d : nm + " (" + d + ")") + " · " + topics().optString(t)
        + (note.isEmpty() ? "" : "\n" + note) + "\n— " + by, id));
    }
    byRef.put(key, r);
    return r;
  }

  // Phone mode: the text and the numbers of the members that are on; server mode: kept in sent.
  private JSONObject team(String text, int id) throws JSONException {
    String mode = data.optString("team_mode", "server");
    JSONArray to = new JSONArray(), tm = list(data, "team");
    for (int i = 0; i < tm.length(); i++) if (tm.getJSONObject(i).optBoolean("on")) to.put(tm.getJSONObject(i).optString("m"));
    JSONObject r = new JSONObject().put("mode", mode).put("ok", to.length() > 0);
    if (to.length() == 0) return r.put("error", "No team member is on");
    if (mode.equals("phone")) return r.put("text", text).put("to", to);
    sent.put(new JSONObject().put("call_id", id).put("text", text).put("to", to));
    return r.put("text", text);
  }

  private JSONObject rec(int id, byte[] in) {
    if (id < 1 || id > calls.length()) return err(404, "No call " + id);  // ids are 1, 2, 3…
    if (in.length == 0) return err(400, "Empty recording");
    recordings.put(id, in);
    return ok();
  }

  // First entry of data[list] with field k equal to v (m: last 10 digits); Won/Lost leads are closed.
  private JSONObject find(String list, String k, String v) throws JSONException {
    JSONArray a = list(data, list);
    for (int i = 0; i < a.length() && !v.isEmpty(); i++) {
      JSONObject o = a.getJSONObject(i);
      String f = k.equals("m") ? last10(o.optString(k)) : o.optString(k);
      if (f.equals(v) && !(list.equals("leads") && o.optString("stage").matches("Won|Lost"))) return o;
    }
    return null;
  }

  private static JSONArray list(JSONObject o, String k) throws JSONException {
    JSONArray a = o.optJSONArray(k);
    if (a == null) o.put(k, a = new JSONArray());
    return a;
  }

  private JSONObject topics() { return data.has("topics") ? data.optJSONObject("topics") : new JSONObject(); }

  private static String param(HttpExchange x, String k) {
    String q = x.getRequestURI().getRawQuery();
    if (q != null) for (String kv : q.split("&"))
      if (kv.startsWith(k + "=")) return URLDecoder.decode(kv.substring(k.length() + 1), UTF_8);
    return "";
  }

  static String last10(String m) {
    String d = m.replaceAll("\\D", "");
    return d.length() > 10 ? d.substring(d.length() - 10) : d;
  }

  private static Object nv(Object o) { return o == null ? JSONObject.NULL : o; }

  private static JSONObject ok() { return new JSONObject(Map.of("ok", true)); }

  private JSONObject err(int c, String e) {
    code = c;
    return new JSONObject(Map.of("ok", false, "error", e));
  }
}
