/*
 * The jobs that run on the phone itself: the spoken note, sending the call's recording, the tag
 * notification when the card can't be drawn, and the foreground service while a card is open.
 */
package in.garvoto.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Covers the microphone note, the recording upload, the tag notification and the foreground
 * service, on the same setup as CallCardTest.
 */
public class PhoneJobsTest extends CardTest {
  /** A window manager that refuses the overlay until allowed, as without the overlay permission. */
  @Implements(className = "android.view.WindowManagerImpl", isInAndroidSdk = false)
  public static class NoOverlay extends ShadowWindowManagerImpl {
    /**
     * Static, so its value carries from one test to the next. Each test that uses this shadow sets
     * it first.
     */
    static boolean allowed;
    @Override @Implementation public void addView(View v, ViewGroup.LayoutParams p) {
      // It throws the same exception type the system gives for an overlay window the app may not
      // add.
      if (!allowed) throw new WindowManager.BadTokenException("permission denied for window type 2038");
      super.addView(v, p);
    }
  }

  /** 🎤 as the user taps it, then the speech screen that it opens. */
  SpeechActivity speak() {
    tap("🎤");
    Intent i = shadowOf(app).getNextStartedActivity();
    // The card is only hidden while the speech screen is open, and stays in the window manager.
    assertEquals(View.INVISIBLE, card().getVisibility());
    SpeechActivity a = Robolectric.buildActivity(SpeechActivity.class, i).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return a;
  }

  @Test public void spokenWordsAreAddedToTheNote() {
    endCall(1, "9876500002", 1, 30);
    // With the microphone denied, the card shows the message itself and no activity starts.
    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
    tap("🎤");
    assertTrue(texts().contains("Allow the microphone: GarvoTo → Settings → Call popup → Microphone."));
    assertNull(shadowOf(app).getNextStartedActivity());
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // No recognition service is registered yet, so SpeechActivity.onCreate ends at once with the
    // "no speech-to-text" message and the card shows again.
    speak();
    settle();
    assertEquals(View.VISIBLE, card().getVisibility());
    assertTrue(texts().toString(), texts().contains("This phone has no speech-to-text. Please type the note."));
    ResolveInfo ri = new ResolveInfo();
    ri.serviceInfo = new ServiceInfo();
    ri.serviceInfo.packageName = "com.google.android.tts";
    ri.serviceInfo.name = "Recogniser";
    // Registering a service for RecognitionService's interface makes isRecognitionAvailable true
    // for the next try.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), ri);
    tap("हिंदी");
    find("Note").setText("Wants 500 cards");
    SpeechActivity a = speak();
    // The tap on the language label changes the extra passed, from the card's first language to
    // en-IN.
    assertEquals("en-IN", a.getIntent().getStringExtra("lang"));
    Bundle b = new Bundle();
    b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("by Friday")));
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(b);
    settle();
    assertTrue(a.isFinishing());
    // The recognised words are joined to the typed note with one space.
    assertEquals("Wants 500 cards by Friday", find("Note").getText().toString());
    speak();
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    settle();
    assertTrue(texts().contains("Didn't catch that. Tap 🎤 and speak again."));
    // A failed listen shows a message and leaves the note as it was.
    assertEquals("Wants 500 cards by Friday", find("Note").getText().toString());
  }

  @Test public void recordingOfThisCallIsSent() throws Exception {
    CallStore.sp(app).edit().putBoolean("rec", true).commit();
    shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
    File dir = new File(Environment.getExternalStorageDirectory(), "Recordings/Call");
    dir.mkdirs();
    // The old file's name holds the number, but its time, an hour back, is before the call's
    // start, so find skips it. The other file fits in time, but its digits lack 9876500002.
    File old = new File(dir, "Call_9876500002_old.m4a"), other = new File(dir, "Call_8800011111.m4a");
    Files.write(old.toPath(), "an older call".getBytes());
    old.setLastModified(System.currentTimeMillis() - 3_600_000);
    Files.write(other.toPath(), "another number".getBytes());
    // Once the space is stripped, this name's digits hold 9876500002, and it was written after the
    // call's start (now minus 30 s), so it is the file sent.
    Files.write(new File(dir, "Call_98765 00002_now.m4a").toPath(), "this call".getBytes());
    endCall(1, "9876500002", 1, 30);
    tap("Payment");
    tap("Send the call recording");
    tap("Save");
    assertEquals("Call recording sent", ShadowToast.getTextOfLatestToast());
    assertArrayEquals("this call".getBytes(), server.recordings.get(1));
    endCall(2, "8800011111", 3, 0);
    assertFalse(texts().contains("Send the call recording (from this phone)"));
    tap("Personal");
    // Its last digit differs from the file's, so no name matches and find returns null. The error
    // comes back in the toast.
    endCall(3, "9876500001", 1, 40);
    tap("Payment");
    tap("Send the call recording");
    tap("Save");
    assertEquals("Recording: no recording of this call found on the phone", ShadowToast.getTextOfLatestToast());
    assertEquals(1, server.recordings.size());
  }

  @Test @Config(shadows = NoOverlay.class)
  public void cardThatCannotShowLeavesANotification() throws Exception {
    NoOverlay.allowed = false;
    // addView throws, so the card cannot be drawn and a notification is left in its place.
    endCall(1, "9876500002", 1, 30);
    assertNull(card());
    Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    assertEquals("A call is waiting to be tagged", n.extras.getString(Notification.EXTRA_TITLE));
    NoOverlay.allowed = true;
    // The tap's intent is the SHOW broadcast, which reopens the card now that the overlay is
    // allowed.
    n.contentIntent.send();
    settle();
    assertTrue(texts().contains("Gupta Traders"));
  }

  @Test public void serviceRunsWhileTheCardIsOpen() {
    endCall(1, "9876500002", 1, 30);
    // The service starts only once the card has stayed up, so the main looper is run a second
    // ahead.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(CallOverlayService.class.getName(), started.getComponent().getClassName());
    CallOverlayService s = Robolectric.buildService(CallOverlayService.class, started).create().startCommand(0, 1).get();
    assertNotNull(shadowOf(s).getLastForegroundNotification());
    tap("Personal");
    // Closing the card with Personal stops the service.
    assertEquals(CallOverlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }
}
