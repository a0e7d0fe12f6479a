/*
 * JSON over HTTP to the business's server, at the address and with the token that sign-in wrote
 * into the app's preferences (server, token). Runs on the caller's thread: call it from BG.
 */
package in.garvoto.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

final class PjNet {
  private PjNet() {}

  /**
   * The server's JSON answer as it is; {ok:false, offline:true} when it cannot be reached;
   * {ok:false, error} for anything else.
   */
  static JSONObject call(Context c, String method, String path, JSONObject body) {
    return send(c, method, path, body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8),
      "application/json; charset=utf-8");
  }

  /**
   * The same with raw bytes of the given type as the body.
   */
  static JSONObject send(Context c, String method, String path, byte[] data, String type) {
    String server = CallStore.sp(c).getString("server", ""), token = CallStore.sp(c).getString("token", "");
    HttpURLConnection h = null;
    try {
      h = (HttpURLConnection) new URL(server + path).openConnection();
      h.setConnectTimeout(10_000); h.setReadTimeout(30_000);
      h.setRequestMethod(method);
      h.setRequestProperty("Accept", "application/json");
      h.setRequestProperty("Authorization", "Bearer " + token);
      if (data != null) {
        h.setDoOutput(true);
        h.setRequestProperty("Content-Type", type);
        try (OutputStream o = h.getOutputStream()) { o.write(data); }
      }
      int code = h.getResponseCode();
      InputStream in = code >= 400 ? h.getErrorStream() : h.getInputStream();
      String s = "";
      if (in != null) try (InputStream i = in) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = i.read(buf)) > 0; ) b.write(buf, 0, n);
        s = b.toString("UTF-8");
      }
      try { return new JSONObject(s); }
      catch (Exception e) { return error("The server answered " + code + " without data."); }
    } catch (MalformedURLException e) {
      return error("Not signed in to the server.");
    } catch (IOException e) {
      return new JSONObject(Map.of("ok", false, "offline", true));
    } catch (Exception e) {
      return error("Could not reach the server: " + e.getMessage());
    } finally { if (h != null) h.disconnect(); }
  }

  static JSONObject error(String s) { return new JSONObject(Map.of("ok", false, "error", s)); }
}
