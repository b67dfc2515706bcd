/*
 * Takes speech recognition callbacks for GlobalSearchActivity and turns a final result into a
 * search. The search input is shown, its query text is set, and the search is started directly.
 */
package androidx.leanback.widget;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.widget.Toast;

import com.albevo.wave_iptv.GlobalSearchActivity;
import com.oscar.flix.R;

import java.util.ArrayList;

/** Voice search of the global search screen (kind 1): the recognised words are searched. */
public final class VoiceSearchListener implements RecognitionListener {
    public final GlobalSearchActivity activity;
    public final int kind;

    public VoiceSearchListener(GlobalSearchActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onResults(Bundle results) {
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (matches == null || matches.isEmpty()) {
            return;
        }
        // Only the first match is used, trimmed of surrounding spaces.
        String query = matches.get(0).trim();
        activity.showSearchInput();
        // Passing false sets the text without submitting it, so the search is started once, by the
        // next line.
        activity.searchView.setQuery(query, false);
        activity.startSearch(query);
    }

    @Override
    public void onError(int error) {
        // No match and a speech timeout end silently, as nothing usable was said; any other error
        // shows a toast.
        if (error != SpeechRecognizer.ERROR_NO_MATCH && error != SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
            Toast.makeText(activity, activity.getString(R.string.toast_voice_search_not_available), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The remaining callbacks do nothing; only final results and errors are acted on.
     */
    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
