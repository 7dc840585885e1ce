package tv.tok.vp.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import tv.tok.TokTv;
import tv.tok.vp.Constants;
import tv.tok.vp.R;
import tv.tok.vp.adapter.CategoryDetailAdapter;
import tv.tok.vp.ga.GAClient;
import tv.tok.vp.model.Category;
import tv.tok.vp.model.Season;
import tv.tok.vp.model.Video;
import tv.tok.vp.remote.Callback;
import tv.tok.vp.remote.VPAPIClient;
import tv.tok.vp.remote.VPAPIException;
import tv.tok.vp.ui.sharedviews.WebImageView;
import tv.tok.vp.utils.CoverUtils;

/**
 * Screen for one category: a 16:9 cover, an optional season picker and the list of the category's
 * videos. The category id and title come from the launching intent.
 */
public class VPCategoryActivity extends VPBaseActivity {
    private Category mCategory;
    /**
     * The spinner reports a selection once after its listener is attached, even without a user
     * tap. This flag swallows that first call so the season already on screen is not fetched
     * again.
     */
    private boolean isSetup = true;
    private Spinner mSeasonsSpinner;
    private String mCurrentSeason;
    private RecyclerView mVideoListContainer;
    private CategoryDetailAdapter mAdapter;

    public VPCategoryActivity() {
        super(R.layout.tokvp_activity_category);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBackEnabled(true);

        Intent intent = getIntent();
        String categoryId = intent.getStringExtra(Constants.VPIntentKey.CATEGORY_ID);
        String categoryTitle = intent.getStringExtra(Constants.VPIntentKey.CATEGORY_TITLE);
        setActionTitle(categoryTitle);

        // Request Category detail from API
        showLoader(true, new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
        // On failure the screen cannot be built, so it shows a toast and closes. On success the UI
        // is built before the loader is hidden.
        VPAPIClient.getCategory(this, categoryId, new Callback<Category, VPAPIException>() {
            @Override
            public void onResponse(Category cat) {
                setupUI(cat);
                hideLoader();
            }

            @Override
            public void onFailure(VPAPIException e) {
                Toast.makeText(VPCategoryActivity.this, R.string.tokvp_error_general_try_again,
                        Toast.LENGTH_LONG).show();
                finish();
            }
        });

        // Initialize the TokTv library for this activity which will show and position the TOK TV button
        TokTv.onActivityCreate(
                this,
                R.style.TOKVP_SocialButton_General,
                R.style.TOKVP_SocialOverlay_General,
                savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Ensure TOK TV button is visible on screen, in case it has been hidden previously (e.g. when
        // showing the player)
        TokTv.setButtonVisibility(true);

        // Inform the TokTv library this activity is returning to foreground
        TokTv.onActivityResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Inform the TokTv library this activity is leaving the foreground to background
        TokTv.onActivityPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Inform the TokTv library this activity is being destroyed and will no longer be used
        TokTv.onActivityDestroy(this);
    }

    @Override
    public void onBackPressed() {
        // Inform the TokTv library when user hits the back button so it has a chance to intercept it and
        // handle potential messages through the native back interaction
        if(!TokTv.onActivityBackPressed(this)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Inform the TokTv library of any activity results it may need to handle. Some functionality will not work unless this is done:
        if(!TokTv.onActivityResult(this, requestCode, resultCode, data)) {
            // TOK SDK has not processed this result, so you should process it yourself...
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Inform the TokTv library of events such as keyboard and orientation changes in order to
        // show/hide and position the TOK TV button accordingly
        TokTv.onActivityConfigurationChanged(this, newConfig);
    }

    /**
     * Builds the screen from the fetched category and records it as the shown season. Runs once,
     * from the category response.
     */
    private void setupUI(Category category) {
        GAClient.trackScreenView(this, "Category " + category.categoryId);
        mCategory = category;
        mCurrentSeason = mCategory.currentSeasonId;

        final WebImageView cover = (WebImageView) findViewById(R.id.tokvp_category_detail_cover);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // Multiply before dividing so integer division loses at most one pixel. For example, width
        // 1080 gives 9 * 1080 / 16 = 607 (607.5 truncated).
        int height = (9 * width) / 16; // 16:9 aspect ratio for category covers
        // The cover is requested at the full screen width in pixels, matching the size of the view
        // it fills.
        String url = CoverUtils.getUrl(mCategory.cover, width);

        cover.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        cover.setImageUrl(url);

        if (mCategory.hasSeasons) {
            // Set up Seasons elements
            findViewById(R.id.tokvp_category_seasons_container).setVisibility(View.VISIBLE);

            // Tapping the drop down arrow opens the seasons spinner
            final ImageView dropDownArrow = (ImageView) findViewById(R.id.tokvp_category_season_drop_down_img);
            dropDownArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSeasonsSpinner.performClick();
                }
            });

            // Seasons Spinner
            mSeasonsSpinner = (Spinner) findViewById(R.id.tokvp_category_season_spinner);

            // Titles keep the order of category.seasons, so a spinner position maps straight back
            // to mCategory.seasons[position] in the listener.
            String[] seasonsSpinnerArray = new String[category.seasons.length];
            for (int i = 0; i < category.seasons.length; i++) {
                seasonsSpinnerArray[i] = category.seasons[i].title;
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    R.layout.tokvp_spinner_unselected, seasonsSpinnerArray);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSeasonsSpinner.setAdapter(adapter);

            // Preselects the current season. There is no break, so the last matching id wins. If
            // no id matches, the spinner stays on its first entry.
            for (int i = 0; i < mCategory.seasons.length; i++) {
                if (mCategory.seasons[i].seasonId.equals(mCurrentSeason)) {
                    mSeasonsSpinner.setSelection(i);
                }
            }

            mSeasonsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (isSetup) {
                        isSetup = false;
                    } else {
                        final String seasonId = mCategory.seasons[position].seasonId;
                        // Picking the season that is already shown does nothing, so there is no
                        // request and no analytics event.
                        if (!mCurrentSeason.equals(seasonId)) {
                            GAClient.trackEvent(VPCategoryActivity.this, "Category " + mCategory.categoryId, "Launch Season", seasonId);
                            // A one-element array lets the cancel callback below flag this request
                            // from inside an anonymous class. Unlike the first load, cancelling
                            // here keeps the screen open.
                            final boolean[] cancelled = {false};
                            showLoader(true, new Runnable() {
                                @Override
                                public void run() {
                                    cancelled[0] = true;
                                }
                            });
                            VPAPIClient.getSeason(VPCategoryActivity.this, mCategory.categoryId, seasonId, new Callback<Season, VPAPIException>() {
                                @Override
                                public void onResponse(Season response) {
                                    // A response that arrives after the user cancelled is dropped,
                                    // so the list and mCurrentSeason stay as they were.
                                    if (!cancelled[0]) {
                                        hideLoader();
                                        // Refresh list
                                        mCurrentSeason = seasonId;
                                        refreshVideoList(response.videos);
                                    }
                                }

                                @Override
                                public void onFailure(VPAPIException error) {
                                    if (!cancelled[0]) {
                                        hideLoader();
                                        Toast.makeText(VPCategoryActivity.this, R.string.tokvp_error_general_try_again, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        // Videos list; another season's videos can be loaded into it later.
        mVideoListContainer = (RecyclerView) findViewById(R.id.tokvp_category_season_videos_container);
        // Uses the application context, so the layout manager holds no reference to this
        // activity.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        mVideoListContainer.setLayoutManager(layoutManager);
        mVideoListContainer.setItemAnimator(new DefaultItemAnimator());

        // The adapter is set only when the category carries at least one video. A null or empty
        // array leaves the container without an adapter.
        if (mCategory.videos != null && mCategory.videos.length > 0) {
            Video[] videos = mCategory.videos;
            mAdapter = new CategoryDetailAdapter(this, videos, new CategoryDetailAdapter.OnItemSelected() {
                @Override
                public void onVideoSelected(Video video) {
                    GAClient.trackEvent(VPCategoryActivity.this, "Category " + mCategory.categoryId, "Launch Video", video.videoId);
                    startVideoFlow(video);
                }
            });
            mVideoListContainer.setAdapter(mAdapter);
        }
    }

    /**
     * Swaps in a new adapter instead of updating the current one. Unlike the list built in
     * setupUI, picks from this list send no analytics event.
     */
    private void refreshVideoList(Video[] videos) {
        mAdapter = null;
        mAdapter = new CategoryDetailAdapter(this, videos, new CategoryDetailAdapter.OnItemSelected() {
            @Override
            public void onVideoSelected(Video video) {
                startVideoFlow(video);
            }
        });
        mVideoListContainer.setAdapter(mAdapter);
    }
}
