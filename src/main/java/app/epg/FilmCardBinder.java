package app.epg;

import android.content.Context;

import app.ui.EntityList;
import app.ui.FilmsScreenCallback;

import java.util.ArrayList;

/** Card list of films and series (the history's list); it draws its cards like the poster grid. */
public class FilmCardBinder extends EntityList {
    public FilmCardBinder(Context context, FilmsScreenCallback screenCallback, ArrayList items, int kind) {
        super(context, screenCallback, items, kind);
    }
}
