/*
 * Batch callback that feeds each incoming batch of items to UpdateService, importing series in
 * mode 0 and films in any other mode. The maps, sets, lists and int arrays it holds are passed to
 * every call, so state kept in them carries from one batch to the next. A batch is skipped when
 * shouldContinueUpdate is false. A false result from the import stops processing by throwing.
 */
package app.ui;

import app.net.BatchCallback;

import com.albevo.wave_iptv.UpdateService;
import com.albevo.wave_iptv.dao.ContentHashDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public final class UpdateProcessor implements BatchCallback {
    public final int mode;
    public final UpdateService service;
    public final Map mapByKey;
    public final HashMap existingByKey;
    public final HashMap idsByKey;
    public final ArrayList listOne;
    public final ArrayList listTwo;
    public final ArrayList listThree;
    public final int[] intsOne;
    public final int[] intsTwo;
    public final int[] intsThree;
    public final int[] intsFour;
    public final UpdateService originalService;
    public final int limit;
    public final HashSet setOne;
    public final HashSet setTwo;
    public final HashSet setThree;
    public final ContentHashDao contentHashDao;

    /**
     * The argument order differs from the field order: existingMap goes to existingByKey and
     * contentMap goes to mapByKey.
     */
    public UpdateProcessor(UpdateService service, HashMap existingMap, Map contentMap, HashMap idMap, HashSet hashSetOne, HashSet hashSetTwo, HashSet hashSetThree, ArrayList listOne, ArrayList listTwo, ArrayList listThree, int[] widthHint, int[] offset, int[] limit, int[] state, int limitValue, ContentHashDao hashDao, UpdateService originalService, int mode) {
        this.mode = mode;
        this.service = service;
        this.existingByKey = existingMap;
        this.mapByKey = contentMap;
        this.idsByKey = idMap;
        this.setOne = hashSetOne;
        this.setTwo = hashSetTwo;
        this.setThree = hashSetThree;
        this.listOne = listOne;
        this.listTwo = listTwo;
        this.listThree = listThree;
        this.intsOne = widthHint;
        this.intsTwo = offset;
        this.intsThree = limit;
        this.intsFour = state;
        this.limit = limitValue;
        this.contentHashDao = hashDao;
        this.originalService = originalService;
    }

    @Override // app.net.BatchCallback
    public final void onBatch(ArrayList items, int startPosition, int endPosition) {
        switch (this.mode) {
            case 0:
                // When updating should stop, the batch returns without importing or throwing.
                if (this.service.shouldContinueUpdate()) {
                    try {
                        // The position argument is the larger of endPosition and intsFour[0]; 500
                        // and 650 give 650, so it never falls behind the value held in the shared
                        // array. service supplies the database and the playlist and user ids,
                        // while originalService is passed on as a separate argument.
                        if (!this.service.importSeries(items, this.existingByKey, this.mapByKey, this.idsByKey, this.setOne, this.setTwo, this.setThree, this.listOne, this.listTwo, this.listThree, this.intsOne, this.intsTwo, this.intsThree, this.intsFour, Math.max(endPosition, this.intsFour[0]), this.limit, this.service.database, this.contentHashDao, this.originalService, this.service.playlistId, this.service.userId)) {
                            // A false return means the import stopped. Throwing ends this callback
                            // with an exception instead of a normal return.
                            throw new RuntimeException("Processing interrupted");
                        }
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
                break;
            default:
                if (this.service.shouldContinueUpdate()) {
                    try {
                        // Same flow as mode 0, but calling importFilms.
                        if (!this.service.importFilms(items, this.existingByKey, this.mapByKey, this.idsByKey, this.setOne, this.setTwo, this.setThree, this.listOne, this.listTwo, this.listThree, this.intsOne, this.intsTwo, this.intsThree, this.intsFour, Math.max(endPosition, this.intsFour[0]), this.limit, this.service.database, this.contentHashDao, this.originalService, this.service.playlistId, this.service.userId)) {
                            throw new RuntimeException("Processing interrupted");
                        }
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
                break;
        }
    }
}
