/*
 * A Video that also carries highlight, play and player entries, each with its own HLS stream.
 */
package tv.tok.vp.model;

public class SmartHighLights extends Video {

    public static class Highlight {

        public String id;
        public String name;
        public String streamHls;
        /**
         * Named with an underscore because default is a reserved word in Java.
         */
        public boolean _default;
    }

    public static class Play {

        public String id;
        public String name;
        public String duration;
        public String streamHls;
    }

    public static class Player {

        public String id;
        public String name;
        public String picture;
        public String duration;
        public String streamHls;
    }

    public Highlight[] highlights;
    public Play[] plays;
    public Player[] players;
}
