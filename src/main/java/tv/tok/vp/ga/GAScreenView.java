/*
 * Adds the screen name to GATrackable's fields and tags the JSON with its own kind, which is how
 * GAClient tells a queued screen view from an event.
 */
package tv.tok.vp.ga;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A screen view hit, named by its screen.
 */
class GAScreenView extends GATrackable {

    static final String KIND = "screenview";

    private String screenName;

    String getScreenName() {
        return screenName;
    }

    void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    @Override
    public JSONObject toJSON() {
        try {
            final JSONObject json = super.toJSON();
            json.put("kind", KIND);
            json.put("screenName", screenName);
            return json;
        } catch (Throwable t) {
            throw new RuntimeException("unexpected exception", t);
        }
    }

    @Override
    public GAScreenView fromJSON(JSONObject json) throws JSONException {
        super.fromJSON(json);
        // There is no isNull guard here: a missing screenName throws JSONException, and GAClient
        // then drops the hit.
        this.screenName = json.getString("screenName");
        return this;
    }
}
