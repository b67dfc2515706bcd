package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Xtream client against the provider stand-in: login, categories and streams of a kind. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ApiCredentialsTest {
    private ProviderStandIn provider;

    @Before
    public void startProvider() throws Exception {
        provider = new ProviderStandIn("stubs/provider/data");
    }

    @After
    public void stopProvider() {
        provider.close();
    }

    @Test
    public void logsInWithGoodCredentialsOnly() throws Exception {
        JSONObject login = new ApiCredentials(provider.url, "demo", "secret").authenticate().get();
        assertEquals(1, login.getJSONObject("user_info").getInt("auth"));
        try {
            new ApiCredentials(provider.url, "demo", "wrong").authenticate().get();
            fail("bad password accepted");
        } catch (ExecutionException expected) {
        }
    }

    @Test
    public void readsCategoriesAndStreamsOfAKind() throws Exception {
        ApiCredentials api = new ApiCredentials(provider.url + "/", "demo", "secret");
        JSONArray categories = api.fetchVodCategories().get();
        assertEquals(2, categories.length());
        assertEquals("Action", categories.getJSONObject(0).getString("category_name"));
        List<JSONObject> films = new ArrayList<>();
        api.streamVodStreams((batch, number, total) -> {
            for (Object o : batch) films.add((JSONObject) o);
        });
        assertEquals(2, films.size());
        assertEquals("The Long Chase", films.get(0).getString("name"));
    }
}
