/*
 * Tests the Xtream API client against a provider server that ProviderStandIn runs as a separate
 * process, started fresh for each test from the data directory it is given. Each test builds an
 * ApiCredentials from the server's URL and an account. It then calls the client's future-returning
 * or callback methods and checks the JSON they yield. The before and after methods pair up, so
 * each test's server process is destroyed when that test ends.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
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
        // authenticate() returns a future, and get() blocks until the login answer arrives; an
        // auth value of 1 in user_info marks a successful login.
        JSONObject login = new ApiCredentials(provider.url, "demo", "secret").authenticate().get();
        assertEquals(1, login.getJSONObject("user_info").getInt("auth"));
        try {
            // A refused login makes the future fail, and get() rethrows that failure wrapped in an
            // ExecutionException; reaching fail() means the wrong password was accepted.
            new ApiCredentials(provider.url, "demo", "wrong").authenticate().get();
            fail("bad password accepted");
        } catch (ExecutionException expected) {
        }
    }

    @Test
    public void logsInWithAPasswordThatHoldsQueryCharacters() throws Exception {
        Path data = Files.createTempDirectory("provider");
        // The password holds &, + and #, which carry meaning in a URL query, so this login
        // succeeds only if the client sends them encoded.
        Files.writeString(data.resolve("account.properties"), "username=demo\npassword=p&ss+1#\nstatus=Active\n");
        try (ProviderStandIn other = new ProviderStandIn(data.toString())) {
            JSONObject login = new ApiCredentials(other.url, "demo", "p&ss+1#").authenticate().get();
            assertEquals(1, login.getJSONObject("user_info").getInt("auth"));
        }
    }

    @Test
    public void readsCategoriesAndStreamsOfEachKind() throws Exception {
        // The base URL ends in a slash here, so the client is also checked with that form of URL.
        ApiCredentials api = new ApiCredentials(provider.url + "/", "demo", "secret");
        assertFirst(api.fetchLiveCategories().get(), 2, "category_name", "News");
        assertFirst(api.fetchVodCategories().get(), 2, "category_name", "Action");
        assertFirst(api.fetchSeriesCategories().get(), 1, "category_name", "Drama");
        List<Object> live = new ArrayList<>(), films = new ArrayList<>(), series = new ArrayList<>();
        // The assertions follow without any waiting, so each streaming call must have handed all
        // its batches to the callback before it returns.
        api.streamLiveStreams((batch, number, total) -> live.addAll(batch));
        api.streamVodStreams((batch, number, total) -> films.addAll(batch));
        api.streamSeries((batch, number, total) -> series.addAll(batch));
        assertFirst(new JSONArray(live), 3, "name", "Demo News");
        assertFirst(new JSONArray(films), 2, "name", "The Long Chase");
        assertFirst(new JSONArray(series), 1, "name", "Harbour Lights");
    }

    /**
     * Checks the array's length first, then the given field of its first element.
     */
    private static void assertFirst(JSONArray items, int count, String key, String value) throws Exception {
        assertEquals(count, items.length());
        assertEquals(value, items.getJSONObject(0).getString(key));
    }
}
