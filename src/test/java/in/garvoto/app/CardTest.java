/*
 * What every card test starts from: the server stand-in signed in to, an empty call log that the
 * test fills, and helpers that end a call the way the phone does and read or tap the card.
 */
package in.garvoto.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import in.garvoto.stub.Server;
import in.garvoto.stub.SignIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public abstract class CardTest {
  /** The phone's call log, newest row first. */
  public static class Log extends ContentProvider {
    static final List<Object[]> rows = new ArrayList<>();
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
      MatrixCursor m = new MatrixCursor(p);
      for (int i = rows.size() - 1; i >= 0; i--) m.addRow(rows.get(i));
      return m;
    }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  }

  Application app;
  Server server;

  @Before public void up() {
    app = RuntimeEnvironment.getApplication();
    Log.rows.clear();
    Robolectric.setupContentProvider(Log.class, CallLog.AUTHORITY);
    server = Server.start(0);
    SignIn.signIn(app, server.url(), "ravi-token");
  }

  @After public void down() {
    CallOverlay.close();
    settle();
    server.stop();
  }

  /** A call that ended: its row goes into the call log and the phone says it is idle. */
  void endCall(long id, String m, int type, int secs) {
    Log.rows.add(new Object[]{id, m, type, System.currentTimeMillis() - secs * 1000L, secs, null});
    app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
      .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
    settle();
  }

  /** Lets the background thread and the main looper run until both are quiet. */
  static void settle() {
    try {
      for (int i = 0; i < 4; i++) {
        shadowOf(Looper.getMainLooper()).idle();
        CallFlow.BG.submit(() -> {}).get();
      }
      shadowOf(Looper.getMainLooper()).idle();
    } catch (Exception e) { throw new RuntimeException(e); }
  }

  /** The card's window (a plain FrameLayout, unlike an activity's), or null when none is open. */
  View card() {
    for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews())
      if (v.getClass() == FrameLayout.class) return v;
    return null;
  }

  /** Every text on the card that shows, in order. */
  List<String> texts() {
    List<String> l = new ArrayList<>();
    collect(card(), l, null);
    return l;
  }

  /** The first showing text view whose text holds s, else the first whose hint does. */
  TextView find(String s) {
    List<TextView> l = new ArrayList<>();
    collect(card(), null, l);
    for (TextView t : l) if (t.getText().toString().contains(s)) return t;
    for (TextView t : l) if (String.valueOf(t.getHint()).contains(s)) return t;
    throw new AssertionError("no '" + s + "' on the card: " + texts());
  }

  void tap(String s) {
    find(s).performClick();
    settle();
  }

  private static void collect(View v, List<String> s, List<TextView> t) {
    if (v == null || v.getVisibility() != View.VISIBLE) return;
    if (v instanceof TextView) {
      if (s != null && ((TextView) v).getText().length() > 0) s.add(((TextView) v).getText().toString());
      if (t != null) t.add((TextView) v);
    }
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), s, t);
  }
}
