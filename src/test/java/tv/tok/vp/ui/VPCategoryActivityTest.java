/*
 * Opens the category screen with the extras the home screen passes for Sport, and checks the
 * videos of its seasons against the local platform server. One test loads the season the spinner
 * starts on and then the season at index 0. The other first empties a season's video list in the
 * served catalog and checks that choosing another season still loads.
 */
package tv.tok.vp.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.api.ApiServer;
import tv.tok.vp.R;
import tv.tok.vp.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class VPCategoryActivityTest {

    private ApiServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Needs an adapter, the expected item count and at least one laid-out child, so firstTitle can
     * read child 0 once this holds.
     */
    private static boolean shows(RecyclerView list, int videos) {
        return list.getAdapter() != null && list.getAdapter().getItemCount() == videos && list.getChildCount() > 0;
    }

    private static String firstTitle(RecyclerView list) {
        return ((TextView) list.getChildAt(0).findViewById(R.id.tokvp_category_detail_item_title)).getText().toString();
    }

    /** Opens the Sport category with the extras the home screen's "see all" puts. */
    private static VPCategoryActivity openSport() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VPCategoryActivity.class);
        intent.putExtra("tokvp_intentkey_category_title", "Sport");
        intent.putExtra("tokvp_intentkey_category_id", "cat-sport");
        return Robolectric.buildActivity(VPCategoryActivity.class, intent).setup().get();
    }

    @Test
    public void aCategoryShowsItsCurrentSeasonAndLoadsAnother() throws Exception {
        server = TestSupport.startPlatform();
        VPCategoryActivity category = openSport();
        RecyclerView list = category.findViewById(R.id.tokvp_category_season_videos_container);
        TestSupport.waitFor("the season's videos", () -> shows(list, 3));
        assertEquals("Match of the week", firstTitle(list));
        assertEquals(View.VISIBLE, category.findViewById(R.id.tokvp_category_seasons_container).getVisibility());
        Spinner seasons = category.findViewById(R.id.tokvp_category_season_spinner);
        assertEquals("Season 2026", seasons.getSelectedItem());

        // Index 0 is the other season; the list then reloads with two videos.
        seasons.setSelection(0);
        TestSupport.waitFor("the other season's videos", () -> shows(list, 2));
        assertEquals("Evening news", firstTitle(list));
    }

    @Test
    public void aCurrentSeasonWithoutVideosStillLetsAnotherSeasonLoad() throws Exception {
        server = TestSupport.startPlatform();
        // Edits the served catalog in place through the server's private mCatalog field, before
        // the activity opens. The first category's second season is then served with no videos.
        Field catalog = ApiServer.class.getDeclaredField("mCatalog");
        catalog.setAccessible(true);
        ((JSONObject) catalog.get(server)).getJSONArray("categories").getJSONObject(0)
                .getJSONArray("seasons").getJSONObject(1).put("videos", new JSONArray());
        VPCategoryActivity category = openSport();
        Spinner seasons = category.findViewById(R.id.tokvp_category_season_spinner);
        // Only the spinner is waited on here. An empty season lays out no list children, so
        // shows() could not hold.
        TestSupport.waitFor("the seasons", () -> "Season 2026".equals(seasons.getSelectedItem()));

        seasons.setSelection(0);
        RecyclerView list = category.findViewById(R.id.tokvp_category_season_videos_container);
        TestSupport.waitFor("the other season's videos", () -> shows(list, 2));
    }
}
