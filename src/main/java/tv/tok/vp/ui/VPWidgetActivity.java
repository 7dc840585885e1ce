/*
 * Converts launch extras into a Video and hands it to startVideoFlow. It never shows playback
 * itself.
 */
package tv.tok.vp.ui;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import tv.tok.vp.Constants;
import tv.tok.vp.R;
import tv.tok.vp.model.Video;

//Builds a Video from the intent extras, starts the video flow and finishes.
public class VPWidgetActivity extends VPBaseActivity {
	
	protected static final String LOG_TAG = "TOKVP.VPWidgetActivity";

	public VPWidgetActivity() {
		super(R.layout.tokvp_activity_widget);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    Bundle extras = getIntent().getExtras();

	    if (extras != null){
	    	String[] videoOffers = extras.getStringArray(Constants.VPIntentKey.OFFERS);
	    	String videoId = extras.getString(Constants.VPIntentKey.VIDEO_ID);
	    	// The type is read untyped and cast, so a value of another type throws
	    	// ClassCastException. Missing keys leave fields null.
	    	Video.Type videoType = (Video.Type)extras.get(Constants.VPIntentKey.VIDEO_TYPE);

	    	Video video = new Video();
	    	video.videoId = videoId;
	    	video.videoType = videoType;
	    	video.offers = videoOffers;
	    	startVideoFlow(video);
	    }
	    else {
			Toast.makeText(this, R.string.tokvp_error, Toast.LENGTH_LONG).show();
			Log.w(LOG_TAG, "invalid WidgetActivity on failure onCreate params not available");
	    }
	    
	    // This runs on both paths, so the activity closes after starting the flow or after the
	    // error toast.
	    finish();
	}	

}
