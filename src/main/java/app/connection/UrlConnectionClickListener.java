package app.connection;

import android.view.View;

import com.oscar.flix.R;
import com.albevo.wave_iptv.onboarding.slides.UrlConnectionFragment;

/**
 * Click listener for the URL connection fragment.
 *
 * <ul>
 *   <li>type 0: no action</li>
 *   <li>other: submit with URL validation and m3u check</li>
 * </ul>
 */
public final class UrlConnectionClickListener implements View.OnClickListener {
    public final UrlConnectionFragment f;
    public final int type;

    public UrlConnectionClickListener(UrlConnectionFragment fragment, int type) {
        this.f = fragment;
        this.type = type;
    }

    @Override
    public void onClick(View v) {
        switch (type) {
            case 0:
                break;
            default: {
                String url = f.urlInput.getText().toString().trim();
                if (url.isEmpty()) {
                    f.urlInput.setError(f.getString(R.string.error_url_required));
                    f.urlInput.requestFocus();
                } else if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    f.urlInput.setError(f.getString(R.string.error_url_invalid_format));
                    f.urlInput.requestFocus();
                } else if (!url.toLowerCase().contains(".m3u")) {
                    // Only a warning: the URL is still accepted
                    f.urlInput.setError(f.getString(R.string.warning_url_not_m3u));
                    f.connectionListener.onConnectionSelected("url");
                } else {
                    // Reached when ".m3u" appears anywhere in the text, compared in lower case;
                    // for example, "list.M3U8" passes without the warning.
                    f.connectionListener.onConnectionSelected("url");
                }
                break;
            }
        }
    }
}
