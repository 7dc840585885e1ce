/*
 * Home screen data: an embedded video, titled rows of featured videos, rows tied to a category id,
 * and category tiles. toString prints each array element by element.
 */
package tv.tok.vp.model;

import java.util.Arrays;

public class Home {

    public static class FeaturedVideos {

        public String title;
        public Video[] video;
    }

    public static class CategoryVideos {

        public String title;
        public String categoryId;
        public Video[] video;
    }

    /**
     * Inside Home, this nested Category shadows tv.tok.vp.model.Category. It carries only the id,
     * title and cover.
     */
    public static class Category {

        public String categoryId;
        public String title;
        public String cover;
    }

    public EmbeddedVideo embeddedVideo;
    public FeaturedVideos[] featuredVideos;
    public CategoryVideos[] categoryVideos;
    public Category[] categories;

    @Override
    public String toString() {
        return "Home{" +
                "embeddedVideo=" + embeddedVideo +
                ", featuredVideos=" + Arrays.toString(featuredVideos) +
                ", categoryVideos=" + Arrays.toString(categoryVideos) +
                ", categories=" + Arrays.toString(categories) +
                '}';
    }
}
