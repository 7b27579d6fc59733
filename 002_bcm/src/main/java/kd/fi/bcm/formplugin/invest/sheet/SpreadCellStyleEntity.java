/*
 * Collects style properties for one fixed rectangular block of a spread control in a map, then
 * sends them to the client in a single set-cell-style call. The block is a start row and column
 * plus row and column counts, and only the style map changes. The style setters just record keys;
 * nothing reaches the client until doBuildCellsStyle sends and then empties the map. This lets the
 * same object send a further style batch for the block.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.SetCellStyleMethod;

/** A block of cells of the spread and the style to give it (font, back colour, border), sent to the client at once. */
public class SpreadCellStyleEntity {
    private final IClientViewProxy proxy;
    private final String spreadKey;
    private final int rowStart;
    private final int colStart;
    private final int rowSpan;
    private final int colSpan;
    /**
     * Holds style keys until the next send; a later setter for the same key overwrites the earlier
     * value.
     */
    private final Map<String, Object> style = new HashMap<>(8);

    public SpreadCellStyleEntity(IClientViewProxy proxy, String spreadKey, int rowStart, int colStart, int rowSpan, int colSpan) {
        this.proxy = proxy;
        this.spreadKey = spreadKey;
        this.rowStart = rowStart;
        this.colStart = colStart;
        this.rowSpan = rowSpan;
        this.colSpan = colSpan;
    }

    public int getRowStart() {
        return rowStart;
    }

    public int getColStart() {
        return colStart;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public int getColSpan() {
        return colSpan;
    }

    public void setFont(String font) {
        style.put("font", font);
    }

    public void setCellBackColor(String color) {
        style.put(SetCellStyleMethod.BACKCOLOR.k(), color);
    }

    public void setBorder(String color, String borderStyle) {
        // The border flag is true here, whereas setAreaBorder stores "outline" under the same key.
        style.put(SetCellStyleMethod.BORDER.k(), true);
        style.put(SetCellStyleMethod.BORDERCOLOR.k(), color);
        style.put(SetCellStyleMethod.BORDERSTYLE.k(), borderStyle);
    }

    /** Draws the outer border of the whole block at once. */
    public void setAreaBorder(String color, String borderStyle) {
        style.put(SetCellStyleMethod.BORDER.k(), "outline");
        style.put(SetCellStyleMethod.BORDERCOLOR.k(), color);
        style.put(SetCellStyleMethod.BORDERSTYLE.k(), borderStyle);
        // Sends at once, so any style set earlier goes out together with the outline and is then
        // cleared.
        doBuildCellsStyle();
    }

    /** Sends the style set so far for the block, then starts a new one. */
    public void doBuildCellsStyle() {
        // Nothing is sent for an empty block (rowSpan or colSpan 0) or when no style was set since
        // the last send, and the map is then left as it is.
        if (rowSpan <= 0 || colSpan <= 0 || style.isEmpty()) {
            return;
        }
        Map<String, Object> range = new HashMap<>(4);
        range.put(SetCellStyleMethod.R.k(), rowStart);
        range.put(SetCellStyleMethod.C.k(), colStart);
        range.put(SetCellStyleMethod.RC.k(), rowSpan);
        range.put(SetCellStyleMethod.CC.k(), colSpan);
        List<Map<String, Object>> ranges = new ArrayList<>(1);
        ranges.add(range);
        Map<String, Object> features = new HashMap<>(2);
        features.put(SetCellStyleMethod.RANGE.k(), ranges);
        // A copy is sent, so clearing style afterwards cannot empty the map handed to the client
        // call.
        features.put(SetCellStyleMethod.STYLE.k(), new HashMap<>(style));
        List<Map<String, Object>> list = new ArrayList<>(1);
        list.add(features);
        SpreadClientInvoker.invokeSetCellStyleMethod(proxy, spreadKey, list);
        style.clear();
    }

    public void clearCellsStyle() {
        SearchHelper.clearCellsStyle(proxy, spreadKey, rowStart, colStart, rowSpan, colSpan);
    }
}
