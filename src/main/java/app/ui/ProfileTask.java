/*
 * Runs one of five jobs chosen by kind: applying a film group filter or adding an item to a group
 * in FilmsActivity (0 and 1), checking a parental PIN (2), storing a new PIN (3) and deleting a
 * user profile (any other kind, 4 from its constructor). The PIN jobs hand their result back by
 * posting to the store's Handler and the deletion job uses LiveData.postValue, which may be called
 * from any thread, so those three can run off the main thread. The fields change meaning per kind;
 * text holds either a String or a profile list, hence its Serializable type.
 */
package app.ui;

import android.os.Handler;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;

import com.oscar.flix.R;
import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.dao.ParentalCodeDao;
import com.albevo.wave_iptv.entity.GroupEntity;
import com.albevo.wave_iptv.entity.ParentalCodeEntity;
import com.albevo.wave_iptv.entity.UserEntity;
import com.albevo.wave_iptv.viewmodels.ProfileSelectionViewModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Set;

// Background and deferred tasks: film groups (0, 1), parental code check (2) and save (3), profile deletion (4)
public final class ProfileTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object payload;
    public final Serializable text;
    /**
     * Holds the user id for the PIN and deletion kinds, and the long argument passed to
     * applyGroupFilter for kinds 0 and 1.
     */
    public final long userId;

    /**
     * Deletion constructor: the list is the profile list posted back if the delete fails.
     */
    public ProfileTask(ProfileSelectionViewModel profileSelectionViewModel, long j, UserEntity userEntity, ArrayList arrayList) {
        this.kind = 4;
        this.owner = profileSelectionViewModel;
        this.userId = j;
        this.payload = userEntity;
        this.text = arrayList;
    }

    public ProfileTask(app.data.GroupCacheStore groupCacheStore, String str, androidx.fragment.app.g_2 callback, long j) {
        this.kind = 3;
        this.owner = groupCacheStore;
        this.text = str;
        this.payload = callback;
        this.userId = j;
    }

    /**
     * A null group makes kind 0 apply a filter instead of adding to a group.
     */
    public ProfileTask(FilmsActivity filmsActivity, GroupEntity groupEntity, long j, String str) {
        this.kind = 0;
        this.owner = filmsActivity;
        this.payload = groupEntity;
        this.userId = j;
        this.text = str;
    }

    public ProfileTask(Object obj, long j, String str, Object obj2, int i) {
        this.kind = i;
        this.owner = obj;
        this.userId = j;
        this.text = str;
        this.payload = obj2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Object obj = this.owner;
        Serializable serializable = this.text;
        Object obj2 = this.payload;
        long j = this.userId;
        switch (kind) {
            case 0:
                GroupEntity groupEntity = (GroupEntity) obj2;
                FilmsActivity filmsActivity = (FilmsActivity) obj;
                String str = (String) serializable;
                if (groupEntity == null) {
                    filmsActivity.applyGroupFilter(j, str, filmsActivity.contentType);
                    return;
                }
                DecelerateInterpolator interpolator = FilmsActivity.decelerateInterpolator;
                // The custom name wins when set; otherwise the group's original name is used.
                String customName = groupEntity.getCustomName() != null ? groupEntity.getCustomName() : groupEntity.getOriginalName();
                filmsActivity.addItemToGroup(groupEntity, true, null, new GroupLoadTask2(filmsActivity, groupEntity, customName, FilmsActivity.getTypeLabel(groupEntity.getType()), 1), new FilmsUiTask2(filmsActivity, 13));
                return;
            case 1:
                // Kind 1 takes the content type from payload instead of the activity's current
                // contentType.
                DecelerateInterpolator interpolator2 = FilmsActivity.decelerateInterpolator;
                ((FilmsActivity) obj).applyGroupFilter(j, (String) serializable, (String) obj2);
                return;
            case 2:
                app.data.GroupCacheStore groupCacheStore = (app.data.GroupCacheStore) obj;
                String str2 = (String) serializable;
                PinDialogState pinDialogState = (PinDialogState) obj2;
                ParentalCodeDao parentalCodeDao = (ParentalCodeDao) groupCacheStore.dao;
                app.data.PinCheckResult pinCheckResult;
                try {
                    ParentalCodeEntity parentalCodeEntity = parentalCodeDao.getByUserId(j);
                    // A missing entity or a blank stored PIN yields code 2 without counting an
                    // attempt; an inactive code yields 3.
                    if (parentalCodeEntity != null && parentalCodeEntity.getPinCode() != null && !parentalCodeEntity.getPinCode().trim().isEmpty()) {
                        if (!parentalCodeEntity.isActive()) {
                            pinCheckResult = new app.data.PinCheckResult(false, 3);
                        } else {
                            String pinCode = parentalCodeEntity.getPinCode();
                            // The stored code may be plain or hashed
                            boolean matches = pinCode.equals(str2);
                            // The plain comparison runs first; only when it fails is the input
                            // hashed, and the hashed form is compared ignoring case. A null hash
                            // never matches.
                            if (!matches) {
                                String hashedPin = app.data.GroupCacheStore.hashPin(str2);
                                matches = hashedPin != null && pinCode.equalsIgnoreCase(hashedPin);
                            }
                            if (matches) {
                                // A failure while updating the attempt counter does not change the
                                // outcome; it is swallowed so the check result is still reported.
                                try {
                                    parentalCodeDao.resetFailedAttempts(j);
                                } catch (Exception unused) {
                                }
                                pinCheckResult = new app.data.PinCheckResult(true, 1);
                            } else {
                                try {
                                    parentalCodeDao.incrementFailedAttempts(j);
                                } catch (Exception unused2) {
                                }
                                pinCheckResult = new app.data.PinCheckResult(false, 4);
                            }
                        }
                    } else {
                        pinCheckResult = new app.data.PinCheckResult(false, 2);
                    }
                } catch (Exception e) {
                    e.getMessage();
                    // A database error while reading the code reports code 5, so the dialog still
                    // receives a result.
                    pinCheckResult = new app.data.PinCheckResult(false, 5);
                }
                ((Handler) groupCacheStore.mainHandler).post(new DeferredTaskRunnable(pinDialogState, pinCheckResult, 14));
                return;
            case 3:
                app.data.GroupCacheStore groupCacheStore2 = (app.data.GroupCacheStore) obj;
                String str3 = (String) serializable;
                androidx.fragment.app.g_2 callback = (androidx.fragment.app.g_2) obj2;
                ParentalCodeDao parentalCodeDao2 = (ParentalCodeDao) groupCacheStore2.dao;
                android.os.Handler handler = (android.os.Handler) groupCacheStore2.mainHandler;
                try {
                    // Only the hashed PIN is stored; if hashing yields null, result 0 is posted
                    // and nothing is written.
                    String hashedPin2 = app.data.GroupCacheStore.hashPin(str3);
                    if (hashedPin2 == null) {
                        handler.post(new app.data.PinResultTask(callback, 0));
                        return;
                    }
                    // A user without a code gets a new active entity with zero failed attempts; an
                    // existing code is changed through updatePinCode.
                    if (parentalCodeDao2.getByUserId(j) == null) {
                        ParentalCodeEntity parentalCodeEntity = new ParentalCodeEntity();
                        parentalCodeEntity.setUserId(j);
                        parentalCodeEntity.setPinCode(hashedPin2);
                        parentalCodeEntity.setActive(true);
                        parentalCodeEntity.setFailedAttempts(0);
                        parentalCodeDao2.insert(parentalCodeEntity);
                    } else {
                        parentalCodeDao2.updatePinCode(j, hashedPin2);
                    }
                    handler.post(new app.data.PinResultTask(callback, 1));
                    return;
                } catch (Exception e) {
                    // Any exception is passed to the callback through the main Handler instead of
                    // propagating from the worker.
                    handler.post(new DeferredTaskRunnable(callback, e, 15));
                    return;
                }
            default:
                UserEntity userEntity = (UserEntity) obj2;
                ArrayList arrayList = (ArrayList) serializable;
                ProfileSelectionViewModel profileSelectionViewModel = (ProfileSelectionViewModel) obj;
                app.session.SessionManager2 sessionManager2 = profileSelectionViewModel.sessionManager;
                Set set = ProfileSelectionViewModel.deletingUserIds;
                try {
                    AppDatabase databaseHandle = AppDatabase.getInstance(profileSelectionViewModel.getAppContext());
                    // Playlists owned by the user and the user row are deleted in one transaction,
                    // so a failure leaves both in place.
                    databaseHandle.runInTransaction(() -> {
                        databaseHandle.playlistDao().deleteByUserOwner(j);
                        databaseHandle.userDao().deleteById(j);
                    });
                    // The session is cleared only when the deleted profile is the session's
                    // current user; the clearing itself runs on the session's executor.
                    if (sessionManager2.getUserId() == userEntity.getUserId()) {
                        Log.w("ProfileSelectionVM", "L'utilisateur actif a été supprimé. Effacement de la session.");
                        Log.i("SessionManager", "Effacement de la session active");
                        sessionManager2.executor.execute(new DispatchRunnable(sessionManager2, 23));
                    }
                    // When no users remain, noProfilesLeft is posted as true for observers to
                    // react.
                    if (profileSelectionViewModel.userDao.countUsers() <= 0) {
                        profileSelectionViewModel.noProfilesLeft.postValue(Boolean.TRUE);
                        return;
                    }
                    return;
                } catch (Exception e2) {
                    Log.e("ProfileSelectionVM", "Erreur lors de la suppression du profil", e2);
                    // On failure the list passed to the constructor is posted back as the
                    // profiles, along with an error message.
                    profileSelectionViewModel.profiles.postValue(arrayList);
                    profileSelectionViewModel.errorMessage.postValue(profileSelectionViewModel.getString(R.string.profile_selection_error_delete_profile));
                    return;
                } finally {
                    // The id is removed from deletingUserIds on success and failure alike, so the
                    // profile is no longer marked as being deleted.
                    set.remove(Long.valueOf(j));
                }
        }
    }
}
