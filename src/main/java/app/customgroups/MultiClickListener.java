package app.customgroups;

import android.app.Dialog;
import android.view.View;

import com.albevo.wave_iptv.EpisodeEntity;
import com.albevo.wave_iptv.FilmDetailsActivity;

import app.ui.EpisodeAdapter;

/**
 * Click listener shared by many screens; kind picks the action. 13: an episode row plays its
 * episode; 15: the film screen's exit dialog confirms (the app closes); 16: the film screen's
 * trailer button plays the TMDB trailer.
 */
public final class MultiClickListener implements View.OnClickListener {
    public final Object target;
    public final Object payload;
    public final int kind;

    public MultiClickListener(Object target, Object payload, int kind) {
        this.target = target;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 13: {
                EpisodeAdapter adapter = (EpisodeAdapter) target;
                if (adapter.callback != null) adapter.callback.onEpisodeClick((EpisodeEntity) payload);
                break;
            }
            case 15: {
                ((Dialog) payload).dismiss();
                ((FilmDetailsActivity) target).finishAffinity();
                break;
            }
            case 16:
                ((FilmDetailsActivity) target).playTrailer((String) payload);
                break;
            default:
                break;
        }
    }
}
