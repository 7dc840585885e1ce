/*
 * One season of a category, identified by category and season ids, with its title and videos.
 * toString prints every video through Video.toString.
 */
package tv.tok.vp.model;

import java.util.Arrays;

public class Season {

    public String categoryId;

    public String title;

    public String seasonId;

    public Video[] videos;

    @Override
    public String toString() {
        return "Season{" +
                "categoryId='" + categoryId + '\'' +
                ", title='" + title + '\'' +
                ", seasonId='" + seasonId + '\'' +
                ", videos=" + Arrays.toString(videos) +
                '}';
    }
}
