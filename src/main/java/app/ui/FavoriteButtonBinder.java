/*
 * Receives a favourite flag for one film or series and brings its button in line with it. A true
 * flag shows the filled star and the remove label; false shows the empty star and the add label.
 * The container is then enabled and given a click listener that carries the flag just shown, so
 * the next click acts on that state. The kind chosen at construction fixes which adapter type the
 * holder is cast to, which entity type is expected and which dispatch code the listener gets.
 */
package app.ui;

import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oscar.flix.R;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.SerieEntity;

import java.util.function.Consumer;

/**
 * Styles a favourite button from the favourite state it receives (star icon and
 * label) and binds the click listener that toggles the favourite of a film or a
 * series. Kinds 0 and 1 belong to an {@link EntityList}, the others to a
 * {@code ga.FilmCardBinder}.
 */
public final class FavoriteButtonBinder implements Consumer {

	public final int kind;

	public final Object extra;

	public final ImageView starIcon;

	public final LinearLayout container;

	public final TextView label;

	/**
	 * Cast to FilmEntity for kinds 0 and 2 and to SerieEntity for the others. An entity that does
	 * not match its kind throws ClassCastException on accept.
	 */
	public final Parcelable entity;

	/**
	 * Cast to EntityList for kinds 0 and 1 and to app.epg.FilmCardBinder otherwise; its context
	 * supplies the label strings.
	 */
	public final androidx.recyclerview.widget.RecyclerView.Adapter holder;

    public FavoriteButtonBinder(androidx.recyclerview.widget.RecyclerView.Adapter holder, ImageView starIcon, TextView label, LinearLayout container, Parcelable entity, Object extra, int kind) {
        this.kind = kind;
        this.holder = holder;
        this.starIcon = starIcon;
        this.label = label;
        this.container = container;
        this.entity = entity;
        this.extra = extra;
    }

    @Override
    public final void accept(Object result) {
        switch (this.kind) {
        case 0: {
            // The result must be a non-null Boolean, since unboxing a null throws
            // NullPointerException.
            if (((Boolean)result).booleanValue()) {
                starIcon.setImageResource(R.drawable.ic_star_filled);
                label.setText((CharSequence)((EntityList)this.holder).context.getString((int)R.string.text_retirer_des_favoris));
            } else {
                starIcon.setImageResource(R.drawable.ic_star_empty);
                label.setText((CharSequence)((EntityList)this.holder).context.getString((int)R.string.text_ajouter_aux_favoris));
            }
            container.setEnabled(true);
            // Dispatch code 1 pairs with an EntityList film. The listener receives the flag as it
            // was when the button was rendered.
            container.setOnClickListener(new app.customgroups.DispatchClickListener(1, (EntityList)this.holder, (Boolean)result, (FilmEntity)entity, extra));
            break;
        }
        case 1: {
            if (((Boolean)result).booleanValue()) {
                starIcon.setImageResource(R.drawable.ic_star_filled);
                label.setText((CharSequence)((EntityList)this.holder).context.getString((int)R.string.text_retirer_des_favoris));
            } else {
                starIcon.setImageResource(R.drawable.ic_star_empty);
                label.setText((CharSequence)((EntityList)this.holder).context.getString((int)R.string.text_ajouter_aux_favoris));
            }
            container.setEnabled(true);
            // Code 2 is the EntityList series case.
            container.setOnClickListener(new app.customgroups.DispatchClickListener(2, (EntityList)this.holder, (Boolean)result, (SerieEntity)entity, extra));
            break;
        }
        case 2: {
            if (((Boolean)result).booleanValue()) {
                starIcon.setImageResource(R.drawable.ic_star_filled);
                label.setText((CharSequence)((app.epg.FilmCardBinder)this.holder).context.getString((int)R.string.text_retirer_des_favoris));
            } else {
                starIcon.setImageResource(R.drawable.ic_star_empty);
                label.setText((CharSequence)((app.epg.FilmCardBinder)this.holder).context.getString((int)R.string.text_ajouter_aux_favoris));
            }
            container.setEnabled(true);
            // Code 8 is the FilmCardBinder film case.
            container.setOnClickListener(new app.customgroups.DispatchClickListener(8, (app.epg.FilmCardBinder)this.holder, (Boolean)result, (FilmEntity)entity, extra));
            break;
        }
        default: {
            if (((Boolean)result).booleanValue()) {
                starIcon.setImageResource(R.drawable.ic_star_filled);
                label.setText((CharSequence)((app.epg.FilmCardBinder)this.holder).context.getString((int)R.string.text_retirer_des_favoris));
            } else {
                starIcon.setImageResource(R.drawable.ic_star_empty);
                label.setText((CharSequence)((app.epg.FilmCardBinder)this.holder).context.getString((int)R.string.text_ajouter_aux_favoris));
            }
            container.setEnabled(true);
            // Code 7 is the FilmCardBinder series case. Every kind enables the container only
            // after the icon and label are set.
            container.setOnClickListener(new app.customgroups.DispatchClickListener(7, (app.epg.FilmCardBinder)this.holder, (Boolean)result, (SerieEntity)entity, extra));
            break;
        }
    }
}
}
