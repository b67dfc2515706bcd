package app.ui;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.dao.ContentHashDao;

import java.util.ArrayList;

/**
 * Writes one lot of an import inside the caller's transaction: the new rows, the changed rows and
 * their content hashes. Kinds 0 and 4 are live channels, 1 and 3 films, 2 and 5 series (the first
 * of each pair comes from UpdateService, the second from UpdateServiceLogic).
 */
public final class BatchSaveTask implements Runnable {
    public final ArrayList inserts;
    public final AppDatabase database;
    public final ArrayList updates;
    public final ArrayList hashes;
    public final ContentHashDao contentHashDao;
    public final int kind;

    public BatchSaveTask(ArrayList inserts, AppDatabase database, ArrayList updates, ArrayList hashes, ContentHashDao contentHashDao, int kind) {
        this.inserts = inserts;
        this.database = database;
        this.updates = updates;
        this.hashes = hashes;
        this.contentHashDao = contentHashDao;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
            case 4:
                if (!inserts.isEmpty()) database.channelDao().insertAll(inserts);
                if (!updates.isEmpty()) database.channelDao().updateAll(updates);
                break;
            case 1:
            case 3:
                if (!inserts.isEmpty()) database.filmDao().insertAll(inserts);
                if (!updates.isEmpty()) database.filmDao().updateAll(updates);
                break;
            default:
                if (!inserts.isEmpty()) database.serieDao().insertAll(inserts);
                if (!updates.isEmpty()) database.serieDao().updateAll(updates);
                break;
        }
        // The hashes are written last, so a lot whose rows failed leaves no hash behind and is
        // seen as changed again on the next run.
        if (!hashes.isEmpty()) contentHashDao.insertAll(hashes);
    }
}
