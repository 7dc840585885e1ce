package tv.tok.vp.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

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

    private static boolean shows(RecyclerView list, int videos) {
        return list.getAdapter() != null && list.getAdapter().getItemCount() == videos && list.getChildCount() > 0;
    }

    private static String firstTitle(RecyclerView list) {
        return ((TextView) list.getChildAt(0).findViewById(R.id.tokvp_category_detail_item_title)).getText().toString();
    }

    @Test
    public void aCategoryShowsItsCurrentSeasonAndLoadsAnother() throws Exception {
        server = TestSupport.startPlatform();
        // the extras the home screen's "see all" puts
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VPCategoryActivity.class);
        intent.putExtra("tokvp_intentkey_category_title", "Sport");
        intent.putExtra("tokvp_intentkey_category_id", "cat-sport");
        VPCategoryActivity category = Robolectric.buildActivity(VPCategoryActivity.class, intent).setup().get();
        RecyclerView list = category.findViewById(R.id.tokvp_category_season_videos_container);
        TestSupport.waitFor("the season's videos", () -> shows(list, 3));
        assertEquals("Match of the week", firstTitle(list));
        assertEquals(View.VISIBLE, category.findViewById(R.id.tokvp_category_seasons_container).getVisibility());
        Spinner seasons = category.findViewById(R.id.tokvp_category_season_spinner);
        assertEquals("Season 2026", seasons.getSelectedItem());

        seasons.setSelection(0);
        TestSupport.waitFor("the other season's videos", () -> shows(list, 2));
        assertEquals("Evening news", firstTitle(list));
    }
}
