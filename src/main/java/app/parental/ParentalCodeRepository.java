package app.parental;

import android.content.Context;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.dao.ParentalCodeDao;

import app.session.SessionManager2;

/**
 * The parental PIN of the active profile: its DAO and the user and playlist it belongs to.
 */
public final class ParentalCodeRepository {
    public final ParentalCodeDao dao;
    public final long userId;
    public final long playlistId;

    public ParentalCodeRepository(Context context) {
        this.dao = AppDatabase.getInstance(context).parentalCodeDao();
        SessionManager2 session = SessionManager2.getInstance(context);
        this.userId = session.getUserId();
        this.playlistId = session.getPlaylistId();
    }
}
