package net.mivorio.dev260045.app472728;

/**
 * The status of a SHOUTcast v1 server, as given by its /7.html page.
 */
final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(new int[6], "");

    public final int currentListeners;
    /** STREAMSTATUS: non-zero while a source is streaming. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    private ShoutcastInfo(int[] values, String songTitle) {
        currentListeners = values[0];
        status = values[1];
        peakListeners = values[2];
        maxListeners = values[3];
        uniqueListeners = values[4];
        bitrate = values[5];
        this.songTitle = songTitle;
    }

    /** The "no information" result; callers compare it by identity. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Parses a /7.html body such as {@code <html><body>2,1,5,32,3,128,Song, Title</body></html>}.
     * The fields are CURRENTLISTENERS, STREAMSTATUS, PEAKLISTENERS, MAXLISTENERS, UNIQUELISTENERS,
     * BITRATE and SONGTITLE; the title may hold commas, so the text splits into at most 7 fields.
     * Returns null when html is not such a page.
     */
    static ShoutcastInfo parse(String html) {
        if (html == null) {
            return null;
        }
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < values.length; i++) {
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastInfo(values, fields[6].trim());
    }

    /** The current song, or "" when there is none. */
    String getSongTitle() {
        return songTitle;
    }
}
