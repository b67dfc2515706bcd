package com.albevo.wave_iptv.viewmodels;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.dao.UserDao;
import com.albevo.wave_iptv.entity.UserEntity;
import com.oscar.flix.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * State of AddEditProfileActivity: the name and avatar being edited, their errors, the edited
 * user (null when creating), and the one-shot outcomes (profile updated, new user id). Loading,
 * saving and deleting run on the executor through tasks.ViewModelTask.
 */
public class AddEditProfileViewModel extends AndroidViewModel {
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final UserDao userDao;

    public final MutableLiveData<Boolean> isEditMode = new MutableLiveData<>(Boolean.FALSE);
    public final MutableLiveData<String> profileName = new MutableLiveData<>();
    public final MutableLiveData<List<Integer>> avatars = new MutableLiveData<>();
    /** The avatar's drawable resource id. */
    public final MutableLiveData<Integer> selectedAvatar = new MutableLiveData<>();
    public final MutableLiveData<String> nameError = new MutableLiveData<>();
    /** Messages shown as a toast: a missing avatar or a failed save. */
    public final MutableLiveData<String> avatarError = new MutableLiveData<>();
    public final MutableLiveData<UserEntity> currentUser = new MutableLiveData<>();
    public final MutableLiveData<Void> profileUpdated = new MutableLiveData<>();
    public final MutableLiveData<Long> newUserId = new MutableLiveData<>();

    public AddEditProfileViewModel(Application application) {
        super(application);
        userDao = AppDatabase.getInstance(application).userDao();
        // The same avatars, in the same order, as the first profile setup of the onboarding.
        avatars.setValue(new ArrayList<>(Arrays.asList(R.drawable.profil6, R.drawable.profil8, R.drawable.profil9,
                R.drawable.profil10, R.drawable.profil11, R.drawable.profil12, R.drawable.profil13, R.drawable.profil14,
                R.drawable.profil15, R.drawable.profil16, R.drawable.profil17, R.drawable.profil18, R.drawable.profil20,
                R.drawable.profil21, R.drawable.profil22, R.drawable.profil23, R.drawable.profil1, R.drawable.profil2,
                R.drawable.profil3, R.drawable.profil4, R.drawable.profil5)));
    }

    @Override
    protected void onCleared() {
        executor.shutdown();
    }
}
