/*
 * Cover image and list of subscription plans. The fields are public, and the getters and setters
 * read and write those same fields, so both routes are equivalent.
 */
package tv.tok.vp.model;

import java.util.Arrays;

public class Subscriptions {

    public String cover;

    public SubscriptionPlan[] plans;

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public SubscriptionPlan[] getPlans() {
        return plans;
    }

    public void setPlans(SubscriptionPlan[] plans) {
        this.plans = plans;
    }

    @Override
    public String toString() {
        return "Subscriptions{" +
                "cover='" + cover + '\'' +
                ", plans=" + Arrays.toString(plans) +
                '}';
    }
}
