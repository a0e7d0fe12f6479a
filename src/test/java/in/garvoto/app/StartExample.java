/*
 * The start: the phone's part when a call ends, and no more. It starts the server stand-in, signs
 * in, puts one call from the number given as -Dnumber into the call log, sends the phone's idle
 * broadcast, prints the texts of the card that opens (after the lookup) and saves a picture of it
 * as target/card.png. -Dtap="text,text,…" then taps those texts in turn, as a user would.
 * Run by name (README); left out of the test run.
 */
package in.garvoto.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartExample extends CardTest {
  @Test public void callEnds() throws Exception {
    endCall(1, System.getProperty("number", "9876500001"), 1, 95);
    System.out.println("--- the card ---");
    for (String s : texts()) System.out.println(s);
    View v = card();
    int w = app.getResources().getDisplayMetrics().widthPixels, h = app.getResources().getDisplayMetrics().heightPixels;
    v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
    v.layout(0, 0, w, h);
    Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    v.draw(new Canvas(b));
    try (FileOutputStream o = new FileOutputStream("target/card.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    System.out.println("--- picture: target/card.png ---");
    for (String t : System.getProperty("tap", "").split(",")) {
      if (t.isBlank()) continue;
      tap(t.trim());
      System.out.println("tapped " + t.trim() + (ShadowToast.getTextOfLatestToast() != null ? " · toast: " + ShadowToast.getTextOfLatestToast() : ""));
    }
    if (server.calls.length() > 0) System.out.println("--- the server took ---\n" + server.calls.toString(2));
  }
}
