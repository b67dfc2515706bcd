package app.ui;

import androidx.lifecycle.MutableLiveData;

/** Tells the screens showing watch history that it changed (films and series separately). */
public final class HistoryRefreshCoordinator {
    private static HistoryRefreshCoordinator instance;

    public final MutableLiveData<Boolean> filmHistoryRefresh = new MutableLiveData<>();
    public final MutableLiveData<Boolean> serieHistoryRefresh = new MutableLiveData<>();

    public static synchronized HistoryRefreshCoordinator getInstance() {
        if (instance == null) {
            instance = new HistoryRefreshCoordinator();
        }
        return instance;
    }
}
