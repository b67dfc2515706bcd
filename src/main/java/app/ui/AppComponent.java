package app.ui;

import javax.inject.Provider;

/** What callers reach on the application's component: the OpenSubtitles repository (ra.RepositoryRef). */
public interface AppComponent {
    Provider<Object> getSubtitleRepositoryProvider();
}
