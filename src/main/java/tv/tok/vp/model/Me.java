/*
 * Plain data holder for the user delivered by the getMe call, with a toString for logging.
 */
package tv.tok.vp.model;

import java.util.Arrays;

public class Me {

    public String id;

    public String display;

    public String first;

    public String last;

    public String nick;

    public String avatar;

    public boolean registered;

    /**
     * The user's active offers, as listed in active_offers.
     */
    public String[] offers;

    /**
     * Arrays.toString prints a null offers array as null and lists the offers in order otherwise.
     */
    @Override
    public String toString() {
        return "Me{" +
                "id='" + id + '\'' +
                ", display='" + display + '\'' +
                ", first='" + first + '\'' +
                ", last='" + last + '\'' +
                ", nick='" + nick + '\'' +
                ", avatar='" + avatar + '\'' +
                ", registered=" + registered +
                ", offers=" + Arrays.toString(offers) +
                '}';
    }
}
