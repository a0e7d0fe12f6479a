/*
 * A see-through activity that listens once for the spoken note, in the language passed as the
 * lang extra, and hands the best match back to the card through CallOverlay.speechDone. The card
 * itself is an overlay window, which cannot host the recogniser's lifecycle.
 */
package in.garvoto.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

public class SpeechActivity extends Activity implements RecognitionListener {
  private SpeechRecognizer sr;
  /**
   * Set once the card has been told, so it is told only once.
   */
  private boolean done;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    if (!SpeechRecognizer.isRecognitionAvailable(this)) {
      end(null, "This phone has no speech-to-text. Please type the note.");
      return;
    }
    String lang = getIntent().getStringExtra("lang");
    sr = SpeechRecognizer.createSpeechRecognizer(this);
    sr.setRecognitionListener(this);
    sr.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
      .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
      .putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang != null ? lang : "hi-IN")
      .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1));
  }

  /**
   * Left without a result (Home, another app): the card comes back as it was.
   */
  @Override protected void onPause() {
    super.onPause();
    end(null, null);
  }

  private void end(String picked, String error) {
    if (done) return;
    done = true;
    CallOverlay.speechDone(picked, error);
    if (sr != null) { sr.destroy(); sr = null; }
    finish();
  }

  @Override public void onResults(Bundle r) {
    ArrayList<String> l = r == null ? null : r.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    if (l == null || l.isEmpty() || l.get(0).trim().isEmpty()) end(null, "Didn't catch that. Tap 🎤 and speak again.");
    else end(l.get(0).trim(), null);
  }

  @Override public void onError(int e) {
    end(null, e == SpeechRecognizer.ERROR_NO_MATCH || e == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
      ? "Didn't catch that. Tap 🎤 and speak again."
      : e == SpeechRecognizer.ERROR_NETWORK || e == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
      ? "Speech-to-text needs internet. Please type the note."
      : e == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS
      ? "Allow the microphone: GarvoTo → Settings → Call popup → Microphone."
      : "Speech-to-text did not work. Please type the note.");
  }

  @Override public void onReadyForSpeech(Bundle b) {}
  @Override public void onBeginningOfSpeech() {}
  @Override public void onRmsChanged(float v) {}
  @Override public void onBufferReceived(byte[] b) {}
  @Override public void onEndOfSpeech() {}
  @Override public void onPartialResults(Bundle b) {}
  @Override public void onEvent(int t, Bundle b) {}
}
