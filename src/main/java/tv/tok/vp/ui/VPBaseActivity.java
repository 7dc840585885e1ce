/*
 * Base activity that installs the layout passed by a subclass, puts a custom title and subtitle
 * view into the toolbar, and builds the options menu from a list of Action objects. setActions and
 * clearActions fill that list, and onCreateOptionsMenu turns it into menu items with ids 1000 +
 * index. onOptionsItemSelected maps those ids back to the list to run each action's handler. The
 * menu is only invalidated after onCreateOptionsMenu has run once. The class also keeps a single
 * loader dialog and runs the video-start flow: registration when needed, then an offer check, then
 * either a player screen or the subscription screen.
 */
package tv.tok.vp.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tv.tok.vp.Constants;
import tv.tok.vp.Globals;
import tv.tok.vp.R;
import tv.tok.vp.ga.GAClient;
import tv.tok.vp.model.Me;
import tv.tok.vp.model.Video;
import tv.tok.vp.remote.Callback;
import tv.tok.vp.remote.VPAPIClient;
import tv.tok.vp.remote.VPAPIException;
import tv.tok.vp.utils.APIUtils;
import tv.tok.vp.utils.ActionBarUtils;
import tv.tok.vp.utils.DrawableUtils;

/**
 * Subclasses pass their layout to the constructor. A zero layout skips setContentView and all
 * toolbar setup, which leaves every action bar field null.
 */
abstract class VPBaseActivity extends AppCompatActivity {

    private int mLayoutResId;

    /**
     * These stay null when the layout has no tokvp_toolbar. setActionTitleOnClickListener and
     * setActionCustomView use them without a null check, so call those two only when a toolbar
     * exists.
     */
    private ActionBar mActionBar;
    private View mActionTitleContainer;
    private TextView mActionTitleTextView;
    private TextView mActionSubTitleTextView;

    /**
     * Decides whether the home click is handled, and whether a menu with no actions is still
     * shown.
     */
    private boolean mBackEnabled;
    /**
     * The position of an action in this list gives both its order in the menu and its item id
     * minus 1000.
     */
    private final List<Action> mActions = new ArrayList<>();
    /**
     * When set, this handler takes the place of finish() for the back key and for the home button.
     */
    private ActionHandler mBackHandler;

    /**
     * Set by the first onCreateOptionsMenu. Changes made before that need no
     * invalidateOptionsMenu, because the menu is later built from mActions anyway.
     */
    private boolean mActionsLoaded;

    protected VPBaseActivity(int layoutResId) {
        mLayoutResId = layoutResId;
    }

    /**
     * Non-null while a loader from showLoader is up. hideLoader resets it so that the next
     * showLoader creates a new dialog.
     */
    private LoaderDialog mLoaderDialog = null;

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mLayoutResId != 0) {
            setContentView(mLayoutResId);
            // The toolbar is optional in subclass layouts, so everything below depends on finding
            // it.
            Toolbar toolbar = (Toolbar) findViewById(R.id.tokvp_toolbar);
            if (toolbar != null) {
                Drawable overflowIcon = APIUtils.getDrawable(this, R.drawable.tokvp_action_overflow);
                int overflowColor = APIUtils.getColor(this, R.color.tokvp_actionbar_fg_action_active);
                toolbar.setOverflowIcon(DrawableUtils.tint(overflowIcon, overflowColor));

                setSupportActionBar(toolbar);

                mActionBar = getSupportActionBar();
                assert mActionBar != null;

                mActionBar.setDisplayUseLogoEnabled(false);

                // Inflated with a null parent because setCustomView attaches it below; the lint
                // suppression on onCreate covers this.
                mActionTitleContainer = getLayoutInflater().inflate(R.layout.tokvp_view_actionbar_title, null);

                mActionTitleTextView = (TextView) mActionTitleContainer.findViewById(R.id.tokvp_toolbar_title);
                mActionSubTitleTextView = (TextView) mActionTitleContainer.findViewById(R.id.tokvp_toolbar_subtitle);

                mActionBar.setCustomView(mActionTitleContainer, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

                // The custom title container replaces the built-in title, so titles must go
                // through setActionTitle and setActionSubTitle.
                mActionBar.setDisplayShowCustomEnabled(true);
                mActionBar.setDisplayShowTitleEnabled(false);
            }
        }
    }

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        super.onPostCreate(savedInstanceState, persistentState);
    }

    @Override
    public void onBackPressed() {
        if (mBackHandler != null) {
            mBackHandler.onActionPerformed();
        } else {
            finish();
        }
    }

    /**
     * Does nothing, and leaves mBackEnabled unchanged, when there is no toolbar. Disabling only
     * clears the home-button flag.
     */
    protected void setBackEnabled(boolean enabled) {
        if (mActionBar != null) {
            if (enabled) {
                Drawable backDrawable = APIUtils.getDrawable(this, R.drawable.tokvp_action_back);
                int backColor = APIUtils.getColor(this, R.color.tokvp_actionbar_fg_action_active);

                mActionBar.setHomeButtonEnabled(true);
                mActionBar.setHomeActionContentDescription(R.string.tokvp_action_back);
                mActionBar.setDisplayHomeAsUpEnabled(true);
                mActionBar.setHomeAsUpIndicator(DrawableUtils.tint(backDrawable, backColor));
            } else {
                mActionBar.setHomeButtonEnabled(false);
            }

            mBackEnabled = enabled;
            // Rebuilding the menu lets onCreateOptionsMenu return the new mBackEnabled when there
            // are no actions.
            if (mActionsLoaded) {
                invalidateOptionsMenu();
            }
        }
    }

    protected void setBackHandler(ActionHandler handler) {
        mBackHandler = handler;
    }

    protected void setActionTitle(int resId) {
        if (mActionTitleTextView != null) {
            mActionTitleTextView.setText(resId);
        }
    }

    protected void setActionTitle(String title) {
        if (mActionTitleTextView != null) {
            mActionTitleTextView.setText(title);
        }
    }

    protected void setActionSubTitle(int resId){
        if (mActionSubTitleTextView != null) {
            // A zero resource id clears the subtitle and removes it from layout, so the title
            // takes the space alone.
            if (resId != 0) {
                mActionSubTitleTextView.setText(resId);
                mActionSubTitleTextView.setVisibility(View.VISIBLE);
            } else {
                mActionSubTitleTextView.setText("");
                mActionSubTitleTextView.setVisibility(View.GONE);
            }
        }

    }

    protected void setActionSubTitle(String title){
        if (mActionSubTitleTextView != null) {
            // A null or empty string hides the subtitle the same way as a zero resource id.
            if (!TextUtils.isEmpty(title)) {
                mActionSubTitleTextView.setText(title);
                mActionSubTitleTextView.setVisibility(View.VISIBLE);
            } else {
                mActionSubTitleTextView.setText("");
                mActionSubTitleTextView.setVisibility(View.GONE);
            }
        }
    }

    protected void setActionTitleOnClickListener(View.OnClickListener listener){
        mActionTitleContainer.setOnClickListener(listener);
    }

    /**
     * Passing null puts back the default title container built in onCreate.
     */
    protected void setActionCustomView(View view) {
        if (view == null) {
            mActionBar.setCustomView(mActionTitleContainer,
                    new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        } else {
            mActionBar.setCustomView(view,
                    new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Replaces the whole list. The menu is rebuilt only if the old list had items or the new one
     * has any, so going from empty to empty or null causes no invalidate.
     */
    protected void setActions(Action... actions) {
        boolean somethingChanged = false;
        if (mActions.size() > 0) {
            mActions.clear();
            somethingChanged = true;
        }

        if (actions != null && actions.length > 0) {
            Collections.addAll(mActions, actions);
            somethingChanged = true;
        }

        if (somethingChanged && mActionsLoaded) {
            invalidateOptionsMenu();
        }
    }

    /**
     * The same as the varargs form. The items are added into mActions, so later changes to the
     * caller's list do not change the menu.
     */
    protected void setActions(List<Action> actions) {
        boolean somethingChanged = false;
        if (mActions.size() > 0) {
            mActions.clear();
            somethingChanged = true;
        }

        if (actions != null && actions.size() > 0) {
            mActions.addAll(actions);
            somethingChanged = true;
        }

        if (somethingChanged && mActionsLoaded) {
            invalidateOptionsMenu();
        }
    }

    protected void showLoader() {
        showLoader(false, null);
    }

    /**
     * Ignored while a loader is already up, and the cancel settings of that call are ignored with
     * it. After a cancel, the field still holds the dismissed dialog, so hideLoader must run
     * before another showLoader will show anything.
     */
    protected void showLoader(boolean cancellable, final Runnable onCancel) {
        if (mLoaderDialog == null) {
            mLoaderDialog = new LoaderDialog(this);
            if (cancellable) {
                mLoaderDialog.setCancelable(true);
                mLoaderDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        if (onCancel != null) {
                            onCancel.run();
                        }
                    }
                });
            }
            mLoaderDialog.show();
        }
    }

    protected void hideLoader() {
        if (mLoaderDialog != null) {
            mLoaderDialog.dismiss();
            mLoaderDialog = null;
        }
    }

    /**
     * Rebuilds the menu only if something was actually removed.
     */
    protected void clearActions() {
        if (mActions.size() > 0) {
            mActions.clear();
            if (mActionsLoaded) {
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * With actions, each one becomes a menu item. For example, the third action gets id 1002 and
     * order 2, and shows on the bar only if it is primary. Without actions, the menu is displayed
     * only when back is enabled.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        mActionsLoaded = true;

        if (mActions.size() > 0) {
            Action action;
            MenuItem item;
            for (int i = 0; i < mActions.size(); ++i) {
                action = mActions.get(i);
                item = menu.add(0, 1000 + i, i, action.text);
                item.setShowAsAction(action.primary
                        ? MenuItem.SHOW_AS_ACTION_ALWAYS
                        : MenuItem.SHOW_AS_ACTION_NEVER);
                if (action.iconResId != 0) {
                    item.setIcon(action.iconResId);
                }
            }

            // Tinting runs after all items exist so that every icon added above gets the active
            // color.
            ActionBarUtils.tintAllIcons(menu,
                    APIUtils.getColor(this, R.color.tokvp_actionbar_fg_action_active));

            return true;
        }

        return mBackEnabled;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The home id is handled only when back is enabled; otherwise it falls through to the
        // action lookup.
        if (id == android.R.id.home && mBackEnabled) {
            onBackPressed();
            return true;
        } else if (mActions.size() > 0) {
            // Reverses the id scheme of onCreateOptionsMenu: id 1001 gives index 1. Ids outside
            // 0..size-1 are not consumed.
            final int index = id - 1000;
            if (index >= 0 && index < mActions.size()) {
                Action action = mActions.get(index);
                if (action.actionHandler != null) {
                    action.actionHandler.onActionPerformed();
                }
                // The click is consumed even when the action has no handler.
                return true;
            }
        }

        return false;
    }

    /**
     * Menu entry description: an iconResId of 0 means no icon, and primary chooses the bar over
     * the overflow.
     */
    public static class Action {
        private int iconResId;
        private String text;
        private boolean primary;
        private ActionHandler actionHandler;

        public Action(int iconResId, String text, boolean primary, ActionHandler actionHandler) {
            this.iconResId = iconResId;
            this.text = text;
            this.primary = primary;
            this.actionHandler = actionHandler;
        }
    }

    public interface ActionHandler {
        void onActionPerformed();
    }

    /**
     * An unregistered or missing user goes through registration first. A registered user goes
     * straight to the offer check, then to the player or to the subscription screen.
     */
    protected void startVideoFlow(final Video video) {
        Me me = Globals.getMe();

        if (me == null || !me.registered) {
            requestRegistrationAndShowVideo(video);
        } else {
            if (isOfferAvailable(video)) {
                showVideo(video);
            } else {
                requestSubscription(video);
            }
        }
    }

    /**
     * Chooses the player activity from videoType and passes only the video id. Any other type
     * starts nothing.
     */
    protected void showVideo(Video video) {
        switch (video.videoType) {
            case VOD:
                Intent videoIntent = new Intent(this, VPVodPlayerActivity.class);
                videoIntent.putExtra(Constants.VPIntentKey.VIDEO_ID, video.videoId);
                startActivity(videoIntent);
            break;
            case LIVE:
                videoIntent = new Intent(this, VPLivePlayerActivity.class);
                videoIntent.putExtra(Constants.VPIntentKey.VIDEO_ID, video.videoId);
                startActivity(videoIntent);
            break;
            case SMART_HIGHLIGHTS:
                videoIntent = new Intent(this, VPSmartHighlightsPlayerActivity.class);
                videoIntent.putExtra(Constants.VPIntentKey.VIDEO_ID, video.videoId);
                startActivity(videoIntent);
            break;
            default:
            break;
        }
    }

    private void requestSubscription(Video video) {
        Intent subscriptionIntent = new Intent(this, VPSubscriptionActivity.class);
        Bundle b = new Bundle();
        b.putStringArray(Constants.VPIntentKey.OFFERS, video.offers);
        b.putString(Constants.VPIntentKey.VIDEO_ID, video.videoId);
        b.putString(Constants.VPIntentKey.VIDEO_TYPE, video.videoType.name());
        // Bundle keys are unique, so this put replaces the name string stored under VIDEO_TYPE
        // just above, and the receiver finds the enum value.
        b.putSerializable(Constants.VPIntentKey.VIDEO_TYPE, video.videoType);
        subscriptionIntent.putExtras(b);
        startActivity(subscriptionIntent);
    }

    /**
     * False for a missing or unregistered user, true for a video with no offers, and false if the
     * user has no offers. Otherwise true if any offer of the video is among the user's offers; for
     * example, video {"a","b"} and user {"b"} gives true.
     */
    private boolean isOfferAvailable(Video video) {
        boolean isOfferAvailable = false;
        Me me = Globals.getMe();
        if (me != null && me.registered){
            if(video.offers == null || video.offers.length == 0){
                return true;
            } else {
                if (me.offers == null || me.offers.length == 0){
                    return false;
                }
                for(String offer: video.offers){
                    if (Arrays.asList(me.offers).contains(offer)){
                        isOfferAvailable = true;
                    }
                }
            }
        }

        return isOfferAvailable;
    }

    /**
     * Shows the loader while forceUserRegistration runs. Each callback hides it again. On success,
     * the offer check re-reads Globals.getMe(), and on failure a toast is shown. The "Proposed"
     * event is tracked right after the request is issued.
     */
    private void requestRegistrationAndShowVideo(final Video video) {
        showLoader();
        VPAPIClient.forceUserRegistration(this, new Callback<Void, VPAPIException>() {
            @Override public void onResponse(Void result) {
                GAClient.trackEvent(VPBaseActivity.this,
                        "Registration",
                        "Registration Completed");
                hideLoader();
                if (isOfferAvailable(video)) {
                    showVideo(video);
                } else {
                    requestSubscription(video);
                }
            }

            @Override public void onFailure(VPAPIException failure) {
                GAClient.trackEvent(VPBaseActivity.this,
                        "Registration",
                        "Registration Failed");

                hideLoader();
                Toast.makeText(VPBaseActivity.this,
                        R.string.tokvp_error_general_try_again,
                        Toast.LENGTH_LONG).show();
            }

            @Override public boolean onCancel() {
                GAClient.trackEvent(VPBaseActivity.this,
                        "Registration",
                        "Registration Cancelled");

                hideLoader();
                return true;
            }
        });
        GAClient.trackEvent(this,
                "Registration",
                "Registration Proposed");
    }

}
