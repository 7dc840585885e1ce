/*
 * Plain data for a category: its metadata, the seasons offered when hasSeasons is set, the
 * selected season id, and its videos.
 */
package tv.tok.vp.model;

public class Category {

    public static class Season {
        public String seasonId;
        public String title;
    }

    // Metadata
    public String categoryId;
    public String title;
    public String cover;
    public boolean hasSeasons;

    // Seasons
    public Season[] seasons;

    // For categories with seasons
    public String currentSeasonId;

    // Videos
    public Video[] videos;
}
