/*
 * Holds the views of one content row and drives its favorite star. The fields start null and are
 * filled from outside, so each use checks the view it needs. loadByType picks a favorite lookup
 * from the content type string and hands FavoriteRepository an AuthSuccessHandler built from this
 * holder and a per-type number. setFavorite sets the star image from a boolean and makes the star
 * visible.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oscar.flix.R;

public final class ContentViewHolder extends RecyclerView.ViewHolder {
    public TextView actionText;
    public LinearLayout actionsLayout;
    public ImageView arrowIcon;
    public ViewGroup container;
    public TextView countText;
    public TextView durationText;
    public TextView extraText;
    public View overlayView;
    public ImageView playIcon;
    public ProgressBar progressBar;
    public HorizontalScrollView scrollView;
    public TextView yearText;
    public ImageView badgeIcon;
    public LinearLayout infoLayout;
    public TextView titleText;
    public ImageView posterImage;
    /**
     * May stay null for layouts without a star; both methods below check it before use.
     */
    public ImageView favoriteIcon;
    public ImageView bookmarkIcon;
    public ImageView moreIcon;
    public TextView subtitleText;
    public TextView ratingText;
    public TextView metaText1;
    public TextView metaText2;
    public TextView metaText3;
    public TextView metaText4;
    public TextView infoText;
    public LinearLayout genreLayout;
    public TextView genreText;

    public ContentViewHolder(View view) {
        super(view);
    }

    /**
     * true selects the filled yellow star and false the empty one.
     */
    public final void setFavorite(boolean favorite) {
        ImageView imageView = this.favoriteIcon;
        if (imageView != null) {
            imageView.setImageResource(favorite ? R.drawable.ic_star_filled_yellow : R.drawable.ic_star_empty);
            // An unknown type may have hidden the icon on an earlier bind of this recycled holder.
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Calling equals on the literals means a null type never throws; it falls to the final branch,
     * which hides the star. The handler numbers are 0 for film, 1 for serie and 2 for channel.
     */
    public final void loadByType(int contentId, String type) {
        if ("film".equals(type)) {
            FavoriteRepository.getInstance(this.itemView.getContext()).loadFilmFavorite(contentId, new AuthSuccessHandler(this, 0));
            return;
        }
        if ("serie".equals(type)) {
            FavoriteRepository.getInstance(this.itemView.getContext()).loadSeriesFavorite(contentId, new AuthSuccessHandler(this, 1));
        } else if ("channel".equals(type)) {
            FavoriteRepository repository = FavoriteRepository.getInstance(this.itemView.getContext());
            AuthSuccessHandler authSuccessHandler = new AuthSuccessHandler(this, 2);
            // Channels use no direct repository method here. A LoadCallback carrying the id and
            // handler is wrapped in a UiTask with code 9 and run on the repository's executor.
            repository.executor.execute(new UiTask(repository, new LoadCallback(repository, contentId, authSuccessHandler, 2), 9));
        } else {
            ImageView imageView = this.favoriteIcon;
            if (imageView != null) {
                imageView.setVisibility(View.GONE);
            }
        }
    }
}
