/*
 * Holds an optional video URL and a per-key text map; setLang overwrites any earlier value for the
 * same key.
 */
package torvito.backend.model;

import java.util.HashMap;
import java.util.Map;

public class LangItems {
    public String video;
    public Map<String, String> lang = new HashMap<>();

    public void setLang(String key, String value) {
        lang.put(key, value);
    }

    public void setVideo(String url) {
        video = url;
    }

}
