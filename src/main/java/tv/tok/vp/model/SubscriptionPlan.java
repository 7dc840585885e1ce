/*
 * Plain data holder for one subscription plan; toString wraps each field in quotes and prints a
 * null field as null.
 */
package tv.tok.vp.model;

public class SubscriptionPlan {

    public String id;

    public String offer;

    public String period;

    public String type;

    public String sku;

    public String cover;

    public String title;

    public String description;

    @Override
    public String toString() {
        return "SubscriptionPlan{" +
                "id='" + id + '\'' +
                ", offer='" + offer + '\'' +
                ", period='" + period + '\'' +
                ", type='" + type + '\'' +
                ", sku='" + sku + '\'' +
                ", cover='" + cover + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
