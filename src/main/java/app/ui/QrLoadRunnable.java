/*
 * Handles a URL read from a QR code on the M3U loading screen. Mode 0 only reports a failed scan
 * with a long toast containing the URL. Any other mode checks that the URL is not empty, switches
 * the screen to its loading state, stores a new M3UAuthTask in the activity's loadTask and runs it
 * with one ImportRequest. Xtream URLs are first split into server, username and password, while
 * other URLs are imported as plain M3U.
 */
package app.ui;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.parsing.ParseResult;
import app.ui.xtream.XtreamUrlParser;
import com.oscar.flix.R;
import com.albevo.wave_iptv.M3ULoadingActivity;

public final class QrLoadRunnable implements Runnable {

    public final int mode;
    public final M3ULoadingActivity activity;
    public final String url;

    public QrLoadRunnable(M3ULoadingActivity m3ULoadingActivity, String string, int i) {
        this.mode = i;
        this.activity = m3ULoadingActivity;
        this.url = string;
    }

    @Override
    public final void run() {
        String str = this.url;
        switch (mode) {
            case 0:
                Object[] objArr = {str};
                Context baseActivity = this.activity;
                // Duration 1 is Toast.LENGTH_LONG, and the URL is formatted into the error
                // message.
                Toast.makeText(baseActivity, baseActivity.getString(R.string.error_qr_code_failed, objArr), 1).show();
                break;
            default:
                M3ULoadingActivity context = this.activity;
                if (!str.isEmpty()) {
                    Log.d("FadeMove", "Starting loading from QR URL: ".concat(str));
                    // This hides the main card and shows the loading modal.
                    context.findViewById(R.id.mainCard).setVisibility(View.GONE);
                    context.findViewById(R.id.loadingModal).setVisibility(View.VISIBLE);
                    context.eventTracker.trackStart("qr");
                    ProgressBar progressBar = (ProgressBar) context.findViewById(R.id.progressBar);
                    TextView textView = (TextView) context.findViewById(R.id.loadingMessage);
                    if (context.loadingOverlay != null) {
                        context.loadingOverlay.setVisibility(View.VISIBLE);
                        // ProgressHider is queued on the overlay, so it runs after the overlay has
                        // been made visible.
                        context.loadingOverlay.post(new ProgressHider(context, 6));
                    }
                    // A new task replaces the activity's loadTask reference each time a QR URL is
                    // loaded.
                    context.loadTask = new M3UAuthTask(
                            context, context.repository, context.playlistManager, progressBar, textView, context, context.options);
                    String str2;
                    String m3uOrXtreamUrl;
                    String string2;
                    String str3;
                    String str4;
                    String str5;
                    if (XtreamUrlParser.isXtreamUrl(str)) {
                        ParseResult parseResult = XtreamUrlParser.parse(str);
                        if (parseResult.success) {
                            // On success, the parsed URL replaces the scanned one, and the display
                            // name is the ID prefix string formatted with the username.
                            str2 = parseResult.getUrl();
                            string2 = context.getString(R.string.text_id_type);
                            Object[] objArr2 = new Object[1];
                            str4 = (String) parseResult.username;
                            objArr2[0] = str4;
                            String string3 = context.getString(R.string.text_id_prefix, objArr2);
                            str5 = (String) parseResult.password;
                            str3 = (String) parseResult.server;
                            m3uOrXtreamUrl = string3;
                        } else {
                            Log.e("FadeMove", "QR: Erreur de parsing URL Xtream: " + ((String) parseResult.error));
                            // On a parse error, the method returns before the task runs, leaving
                            // the loading views as set above; UiTaskRunner receives the parse
                            // result on the UI thread.
                            context.runOnUiThread(new UiTaskRunner(context, parseResult, 5));
                            return;
                        }
                    } else {
                        // URL M3U normale
                        m3uOrXtreamUrl = str;
                        // A plain M3U URL also serves as the playlist name, and the three
                        // credentials stay null.
                        string2 = context.getString(R.string.text_m3u_type);
                        str2 = str;
                        String name = null;
                        Log.i("FadeMove", "QR: URL M3U normale détectée. Traitement en mode M3U.");
                        str3 = name;
                        str4 = name;
                        str5 = name;
                    }
                    long targetPlaylistId = context.targetPlaylistId;
                    // -1 means no target playlist was set, so the import goes to the playlist
                    // manager's current playlist.
                    if (targetPlaylistId == -1L) {
                        targetPlaylistId = context.playlistManager.getCurrentPlaylistId();
                    }
                    // Passes the name, type label, URL, username, password and server, in that
                    // order.
                    ImportRequest request = new ImportRequest(m3uOrXtreamUrl, string2, str2, str4, str5, str3);
                    request.playlistId = targetPlaylistId;
                    context.loadTask.execute(new ImportRequest[]{request});
                    return;
                }
                // An empty URL records an empty_url error for the qr source and tells the user
                // with a long toast.
                context.eventTracker.trackError("qr", "empty_url", "Received empty URL from QR code");
                Toast.makeText(context, R.string.error_invalid_qr_data, 1).show();
                break;
        }
    }
}
