/*
 * Holds the event fields on top of GATrackable's common ones and converts them to and from the
 * JSON kept in GAClient's queue. The kind written into that JSON is what lets GAClient.fromJSON
 * rebuild the entry as a GAEvent.
 */
package tv.tok.vp.ga;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event hit: category, action and the optional label and value. Any of them may be null, and a
 * null is left out of the JSON and read back as null.
 */
class GAEvent extends GATrackable {

    /**
     * Written into every event's JSON and compared against by GAClient.fromJSON.
     */
    static final String KIND = "event";

    private String category;
    private String action;
    private String label;
    private Long value;

    String getCategory() {
        return category;
    }

    void setCategory(String category) {
        this.category = category;
    }

    String getAction() {
        return action;
    }

    void setAction(String action) {
        this.action = action;
    }

    String getLabel() {
        return label;
    }

    void setLabel(String label) {
        this.label = label;
    }

    Long getValue() {
        return value;
    }

    void setValue(Long value) {
        this.value = value;
    }

    @Override
    public JSONObject toJSON() {
        try {
            final JSONObject json = super.toJSON();
            json.put("kind", KIND);
            json.put("category", category);
            json.put("action", action);
            json.put("label", label);
            json.put("value", value);
            return json;
        } catch (Throwable t) {
            throw new RuntimeException("unexpected exception", t);
        }
    }

    @Override
    public GAEvent fromJSON(JSONObject json) throws JSONException {
        super.fromJSON(json);
        // Each field is guarded with isNull, so an absent key and a JSON null both read back as
        // null instead of throwing.
        this.category = json.isNull("category") ? null : json.getString("category");
        this.action = json.isNull("action") ? null : json.getString("action");
        this.label = json.isNull("label") ? null : json.getString("label");
        this.value = json.isNull("value") ? null : json.getLong("value");
        return this;
    }
}
