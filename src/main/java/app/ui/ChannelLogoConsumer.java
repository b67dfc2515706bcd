/*
 * Binds the result of a channel lookup into one search-result row. In mode 0 the consumer receives
 * a channel and sets up the row's image, title and rating view. For the rating view it may start a
 * background load, which runs on the IO scheduler and reports back on the main thread through two
 * LogoLoadCallback2 instances, one for success and one for failure. The subscription is stored in
 * the adapter's disposables. In any other mode the consumer receives a Throwable and resets the
 * row to its fallback state.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import android.graphics.drawable.Drawable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import com.oscar.flix.R;
import com.albevo.wave_iptv.ChaineTVEntity;

public final class ChannelLogoConsumer implements Consumer {
    public final int mode;
    public final SearchResultsAdapter presenter;
    public final ContentViewHolder itemHolder;

    public ChannelLogoConsumer(SearchResultsAdapter presenter, ContentViewHolder itemHolder, int mode) {
        this.mode = mode;
        this.presenter = presenter;
        this.itemHolder = itemHolder;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.mode) {
            case 0:
                ChaineTVEntity channel = (ChaineTVEntity) obj;
                SearchResultsAdapter presenter = this.presenter;
                presenter.getClass();
                // A null or empty URL skips Glide and shows the placeholder at once. A Glide load
                // that fails also ends on the placeholder, through error().
                if (channel.streamUrl != null && !channel.streamUrl.isEmpty()) {
                    RequestBuilder<Drawable> requestBuilder = Glide.with(presenter.context).load(channel.streamUrl).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
                    requestBuilder.getClass();
                    requestBuilder.centerCrop().error(R.drawable.placeholder).into(this.itemHolder.posterImage);
                } else {
                    this.itemHolder.posterImage.setImageResource(R.drawable.placeholder);
                }
                ContentViewHolder holder = this.itemHolder;
                TextView programTitle = holder.countText;
                Context ctx = presenter.context;
                // The title and rating views may be missing from the layout, so each one is
                // null-checked before use.
                if (programTitle != null) {
                    String title = channel.getDisplayName();
                    // Both a null and an empty display name fall back to the unknown-channel
                    // string.
                    if (title == null || title.isEmpty()) {
                        title = ctx.getString(R.string.text_chaine_inconnue);
                    }
                    programTitle.setText(title);
                }
                View rating = holder.ratingText;
                // The rating view is shown and loaded only for a playlistId that is non-null and
                // greater than 0. For example, 0 or null hides it.
                if (channel.playlistId != null && channel.playlistId.longValue() > 0 && rating != null) {
                    rating.setVisibility(View.VISIBLE);
                    ChannelLogoLoader loader = new ChannelLogoLoader(presenter, channel, 1);
                    // fromCallable runs the loader on an IO thread. observeOn moves both callbacks
                    // back to the main thread, where they can touch the views.
                    Single backgroundSource = Single.fromCallable(loader).subscribeOn(Schedulers.io());
                    Scheduler mainScheduler = AndroidSchedulers.mainThread();
                    Disposable disposable = backgroundSource.observeOn(mainScheduler).subscribe(new LogoLoadCallback2(presenter, holder, channel, 0), new LogoLoadCallback2(presenter, holder, channel, 1));
                    // The subscription is kept in the adapter's disposables collection instead of
                    // being dropped.
                    presenter.disposables.add(disposable);
                } else if (rating != null) {
                    rating.setVisibility(View.GONE);
                }
                break;
            default:
                // The error path uses the Throwable only through this cast. The row gets the same
                // fallbacks as a missing channel, and the rating view is hidden.
                Throwable error = (Throwable) obj;
                SearchResultsAdapter presenter_error = this.presenter;
                presenter_error.getClass();
                ContentViewHolder holder_error = this.itemHolder;
                TextView programTitle_error = holder_error.countText;
                if (programTitle_error != null) {
                    programTitle_error.setText(presenter_error.context.getString(R.string.text_chaine_inconnue));
                }
                ImageView posterImage = holder_error.posterImage;
                if (posterImage != null) {
                    posterImage.setImageResource(R.drawable.placeholder);
                }
                View rating_error = holder_error.ratingText;
                if (rating_error != null) {
                    rating_error.setVisibility(View.GONE);
                }
                break;
        }
    }
}
