package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.oscar.flix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The films browser: a group's films with their titles, choosing one opens its details; the series menu switches to series. */
@RunWith(RobolectricTestRunner.class)
public class FilmsActivityTest {

    private static FilmsActivity open() throws Exception {
        new VodFixture(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilmsActivity.class)
                .putExtra("initialContentType", "films");
        return Robolectric.buildActivity(FilmsActivity.class, intent).setup().get();
    }

    @Test
    public void showsGroupFilmsAndOpensDetails() throws Exception {
        FilmsActivity activity = open();
        RecyclerView grid = activity.findViewById(R.id.rvFilmThumbnails);
        VodFixture.await(() -> VodFixture.texts(grid).contains("Beta Film"));

        List<String> titles = VodFixture.texts(grid);
        assertTrue(titles.toString(), titles.contains("Alpha Film") && titles.contains("Beta Film"));

        for (int i = 0; i < grid.getChildCount(); i++) {
            if (VodFixture.texts(grid.getChildAt(i)).contains("Alpha Film")) grid.getChildAt(i).performClick();
        }
        VodFixture.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilmDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(101, next.getIntExtra("filmId", -1));
    }

    @Test
    public void seriesMenuShowsSeries() throws Exception {
        FilmsActivity activity = open();
        RecyclerView grid = activity.findViewById(R.id.rvFilmThumbnails);
        VodFixture.await(() -> VodFixture.texts(grid).contains("Beta Film"));

        activity.findViewById(R.id.menuSeriesClickable).performClick();
        VodFixture.await(() -> VodFixture.texts(grid).contains("Harbour Lights"));
        List<String> titles = VodFixture.texts(grid);
        assertTrue(titles.toString(), titles.contains("Harbour Lights") && !titles.contains("Beta Film"));
    }
}
