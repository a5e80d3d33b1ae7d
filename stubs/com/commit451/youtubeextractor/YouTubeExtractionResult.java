// Working replacement of the video-link library's result: the streams a video-info server listed,
// one a line as <quality>=<url>, by quality.
package com.commit451.youtubeextractor;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class YouTubeExtractionResult {

    private final Map<String, Uri> streams = new HashMap<>();

    YouTubeExtractionResult(String info) {
        for (String line : info.split("\n")) {
            int equals = line.indexOf('=');
            if (equals > 0) {
                streams.put(line.substring(0, equals).trim(), Uri.parse(line.substring(equals + 1).trim()));
            }
        }
    }

    public Uri getSd240VideoUri() {
        return streams.get("240p");
    }

    public Uri getSd360VideoUri() {
        return streams.get("360p");
    }

    public Uri getHd720VideoUri() {
        return streams.get("720p");
    }

    public Uri getHd1080VideoUri() {
        return streams.get("1080p");
    }

    public Uri getBestAvailableQualityVideoUri() {
        for (String quality : new String[]{"1080p", "720p", "360p", "240p"}) {
            if (streams.containsKey(quality)) {
                return streams.get(quality);
            }
        }
        return null;
    }
}
