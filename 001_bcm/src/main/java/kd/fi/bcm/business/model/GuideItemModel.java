/*
 * Packs the settings of one guide step into a map under fixed keys at construction, and
 * getGuideItemData returns that map to the caller. Two keys differ from their argument names:
 * titleSize is stored as titleFontSize and contentSize as contentFontSize.
 */
package kd.fi.bcm.business.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A step of the novice guide: picture, title, text, and the control of the page it points at.
 */
public class GuideItemModel {

    /**
     * A HashMap, so key order is not kept; the getter returns this live instance, so changes a
     * caller makes stay in the step.
     */
    private final Map<String, Object> data = new HashMap<>();

    public GuideItemModel(String img, String title, String content, String index, int titleSize, int contentSize,
                          String pageId, String controlKey, int direction, String moreUrl, int width, int height, int offset) {
        data.put("img", img);
        data.put("title", title);
        data.put("content", content);
        data.put("index", index);
        data.put("titleFontSize", titleSize);
        data.put("contentFontSize", contentSize);
        data.put("pageId", pageId);
        data.put("controlKey", controlKey);
        data.put("direction", direction);
        data.put("moreUrl", moreUrl);
        data.put("width", width);
        data.put("height", height);
        data.put("offset", offset);
    }

    public Map<String, Object> getGuideItemData() {
        return data;
    }
}
