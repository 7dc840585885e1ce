/*
 * Plain holder for an offer string and a validity flag, with a readable toString.
 */
package tv.tok.vp.model;

public class ClaimPlan {

    public String offer;

    public boolean valid;

    @Override
    public String toString() {
        return "ClaimPlan{" +
                "offer='" + offer + '\'' +
                ", valid=" + valid +
                '}';
    }
}
