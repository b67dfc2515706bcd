/*
 * Maps each grid position to at most one image URL: a film's poster or a series' cover. It then
 * builds the matching Glide request through the adapter's context, with the films screen's default
 * image options.
 */
package app.ui;

import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.SerieEntity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;

import java.util.Collections;
import java.util.List;

/** Tells Glide's preloader which poster each grid position shows, so posters ahead load early. */
public final class FilmPreloadProvider implements ListPreloader.PreloadModelProvider<String> {
    public final EntityList adapter;
    public final int kind;

    public FilmPreloadProvider(EntityList adapter, int kind) {
        this.adapter = adapter;
        this.kind = kind;
    }

    @Override
    public List<String> getPreloadItems(int position) {
        Object item = adapter.getItem(position);
        String url = null;
        // Items of any other type, and null items, leave the URL null, since instanceof is false
        // for null.
        if (item instanceof FilmEntity) {
            url = ((FilmEntity) item).posterUrl;
        } else if (item instanceof SerieEntity) {
            url = ((SerieEntity) item).cover;
        }
        // An empty list tells the preloader there is nothing to fetch for this position, so null
        // or empty URLs never reach Glide.
        return url == null || url.isEmpty() ? Collections.emptyList() : Collections.singletonList(url);
    }

    @Override
    public RequestBuilder<?> getPreloadRequestBuilder(String url) {
        return Glide.with(adapter.context).load(url).apply(FilmsActivity.defaultImageOptions());
    }
}
