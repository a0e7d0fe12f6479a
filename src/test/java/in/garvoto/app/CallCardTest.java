/*
 * The card's own jobs, from the phone's call-ended broadcast on: the card opens, Personal, Ignore,
 * Snooze, Just keep / Back and the test card; and the CallStore rules they rest on.
 */
package in.garvoto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test starts from CardTest's setup: an empty call log, a signed-in server and no card open,
 * and CardTest closes any card afterwards.
 */
public class CallCardTest extends CardTest {
  @Test public void callEndOpensItsCard() {
    endCall(1, "9000012345", 1, 65);
    // Type 1 is incoming and type 3 is missed. The two numbers differ, so CallStore.add keeps them
    // as two waiting calls instead of merging them.
    endCall(2, "9000054321", 3, 0);
    // The phone can say idle twice for one call.
    app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
      .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
    settle();
    List<String> t = texts();
    assertEquals("1 more waiting", t.get(1));
    assertEquals("90000 12345", t.get(2));
    // 65 seconds shows as 1m 5s, so the card still shows the first call even though the second
    // ended later.
    assertTrue(t.get(3), t.get(3).startsWith("Incoming · 1m 5s · "));
    // The extra IDLE saw row 2 again, which is no newer than the stored "seen" id, so takeLast
    // added nothing and the count stays 2.
    assertEquals(2, CallStore.pending(app));
  }

  @Test public void personalDropsTheCallAndSendsNothing() {
    endCall(1, "9000012345", 1, 30);
    tap("Personal");
    assertEquals("Personal call — nothing saved", ShadowToast.getTextOfLatestToast());
    assertNull(card());
    assertEquals(0, CallStore.pending(app));
    // An empty server.calls shows that Personal made no POST to /mapi/v1/calls.
    assertEquals(0, server.calls.length());
  }

  @Test public void ignoredNumberIsNeverAskedAgain() {
    endCall(1, "9000012345", 1, 30);
    // "+91 90000 12345" keeps 919000012345 once its non-digits are stripped, and its last 10
    // digits are 9000012345, so it merges into call 1. That leaves two waiting calls.
    endCall(2, "+91 90000 12345", 3, 0);
    endCall(3, "9000054321", 1, 10);
    // The first tap only asks for confirmation, so nothing is removed yet.
    tap("Ignore this number");
    assertEquals(2, CallStore.pending(app));
    tap("Tap again to never ask for 90000 12345");
    assertTrue(texts().contains("90000 54321"));
    assertEquals(1, CallStore.pending(app));
    CallOverlay.close();
    // "09000012345" also keys to 9000012345, which is now ignored, so add returns null and no card
    // opens.
    endCall(4, "09000012345", 1, 5);
    assertNull(card());
    assertEquals(1, CallStore.pending(app));
  }

  @Test public void snoozedCallComesBackThroughTheAlarm() {
    endCall(1, "9000012345", 1, 30);
    long now = System.currentTimeMillis();
    tap("Snooze");
    tap("30 min");
    assertNull(card());
    ShadowAlarmManager.ScheduledAlarm a = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    // The 5 s tolerance covers the time that passed between reading now and the tap.
    assertEquals(now + 30 * 60_000, a.getTriggerAtMs(), 5_000);
    Intent alarm = shadowOf(a.operation).getSavedIntent();
    app.sendBroadcast(alarm);
    settle();
    // The alarm's SHOW arrives while the call is still snoozed, so nextForPopup skips it and no
    // card opens.
    assertNull(card());
    // The alarm's time has come.
    CallStore.snooze(app, "1", System.currentTimeMillis() - 1);
    app.sendBroadcast(alarm);
    settle();
    assertTrue(texts().contains("90000 12345"));
  }

  @Test public void keepAndBackLeaveTheCallWaiting() {
    endCall(1, "9000012345", 1, 30);
    tap("Snooze");
    tap("Just keep in list");
    assertNull(card());
    CallOverlay.show(app);
    settle();
    card().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    settle();
    assertNull(card());
    assertEquals(1, CallStore.pending(app));
  }

  @Test public void testCardStoresAndSendsNothing() {
    CallOverlay.showTest(app);
    settle();
    assertTrue(texts().contains("Test call"));
    tap("Payment");
    tap("Save");
    assertEquals("Test card works — nothing was saved", ShadowToast.getTextOfLatestToast());
    CallOverlay.showTest(app);
    settle();
    tap("Snooze");
    tap("10 min");
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Test card — a real call would come back at "));
    assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    CallOverlay.showTest(app);
    settle();
    tap("Ignore this number");
    tap("Tap again");
    assertNull(card());
    // The test card's Ignore must not put this number on the ignored list.
    assertFalse(CallStore.ignored(app, "9000000000"));
    assertEquals(0, CallStore.pending(app));
    assertEquals(0, server.calls.length());
  }

  @Test public void storeMergesOrdersAndSnoozes() throws Exception {
    long now = System.currentTimeMillis();
    CallStore.add(app, "1", "9000012345", 1, now - 9000, 30, null);
    // "+919000012345" matches call 1's key, so add returns "1", not "2". The merge sets n to 2,
    // dir to "out" (type 2), secs to 12 and at to now-1000, and leaves "Asha" unstored.
    assertEquals("1", CallStore.add(app, "2", "+919000012345", 2, now - 1000, 12, "Asha"));
    JSONObject o = CallStore.get(app, "1");
    assertEquals(2, o.getInt("n"));
    assertEquals("out", o.getString("dir"));
    assertEquals(12, o.getInt("secs"));
    CallStore.add(app, "3", "9000054321", 3, now - 5000, 0, null);
    // The merge moved call 1's time to now-1000, so call 3 at now-5000 is now the oldest.
    assertEquals("3", CallStore.nextForPopup(app).getString("ref"));
    assertTrue(CallStore.snooze(app, "3", now + 60_000));
    // An unknown ref gives false and stores nothing.
    assertFalse(CallStore.snooze(app, "9", now + 60_000));
    assertEquals("1", CallStore.nextForPopup(app).getString("ref"));
    // A call saved offline is not merged into, nor asked about.
    CallStore.put(app, o.put("out", new JSONObject()));
    // add skips call 1 because it has "out", so this call is stored apart under its own ref 4.
    assertEquals("4", CallStore.add(app, "4", "9000012345", 1, now, 5, null));
    assertEquals("4", CallStore.nextForPopup(app).getString("ref"));
    CallStore.ignore(app, "9000012345");
    assertNull(CallStore.add(app, "5", "9000012345", 1, now, 5, null));
    assertEquals(1, CallStore.outbox(app).size());
    // Call 4 went with the ignore, and call 1 has "out" and so stays in the outbox. Call 3 is
    // snoozed, but pending counts it all the same.
    assertEquals(1, CallStore.pending(app));
  }
}
