/*
 * Holds one float base point's settings and resolves each display setting against the area's
 * PositionInfo. The getters that take a PositionInfo use the base point's own value only when its
 * config setting is something other than TOTAL and that value is set. Otherwise they take the
 * area's value. The display pattern getter then falls back to the base point's own value and
 * finally to a default. getDataArea combines the area's range with the float range to give the
 * part where data floats.
 */
package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * A float base point of an area: the range that floats ("B5:B5") and its direction (1 along columns,
 * 2 along rows), its dimension lines, fixed members and own settings; a setting left unset, or a base
 * point configured as a whole (TOTAL) area, follows the area's setting.
 */
public class BasePointInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private String dynaRange;
    /**
     * Kept as given to the constructor. PositionInfo.adjustRange moves only dynaRange through its
     * setter.
     */
    private String originalDynaRange;
    /**
     * Only the value 1 is tested. getDataArea treats every other value as the row direction.
     */
    private int direct;
    private List<BasePointInnerLineInfo> basePointInnerLineInfo = new ArrayList<>();
    /**
     * A linked map keeps the integer keys in insertion order. It has no setter, so callers fill
     * the map the getter returns.
     */
    private Map<Integer, List<IDimMember>> fixMemberPosition = new LinkedHashMap<>();
    private List<Map<String, Object>> topSettingOrder = new ArrayList<>();
    private PositionInfo.FloatConfigSetting floatConfigSetting;
    private PositionInfo.FloatMemDisplayPattern floatMemDisplayPattern;
    private Boolean showFloatMember;
    private Boolean showFolatNullOrZero;
    private Boolean showFolatText;

    public BasePointInfo(String dynaRange, int direct) {
        this.dynaRange = dynaRange;
        this.originalDynaRange = dynaRange;
        this.direct = direct;
    }

    public String getDynaRange() {
        return dynaRange;
    }

    public void setDynaRange(String dynaRange) {
        this.dynaRange = dynaRange;
    }

    public String getOriginalDynaRange() {
        return originalDynaRange;
    }

    public void setOriginalDynaRange(String originalDynaRange) {
        this.originalDynaRange = originalDynaRange;
    }

    public int getDirect() {
        return direct;
    }

    public boolean isDirectHoriz() {
        return direct == 1;
    }

    public List<BasePointInnerLineInfo> getBasePointInnerLineInfo() {
        return basePointInnerLineInfo;
    }

    public void addBasePointInnerLineInfo(BasePointInnerLineInfo info) {
        basePointInnerLineInfo.add(info);
    }

    public Map<Integer, List<IDimMember>> getFixMemberPosition() {
        return fixMemberPosition;
    }

    public List<Map<String, Object>> getTopSettingOrder() {
        return topSettingOrder;
    }

    public void setTopSettingOrder(List<Map<String, Object>> topSettingOrder) {
        this.topSettingOrder = topSettingOrder;
    }

    /** The data part of the area for this base point: the area's range widened by the float range along its direction. */
    public RangeModel getDataArea(PositionInfo ps) {
        RangeModel area = ps.getRange();
        // A single address such as "B5" is doubled to "B5:B5" so that RangeModel always gets a
        // pair.
        RangeModel dyna = new RangeModel(dynaRange.contains(":") ? dynaRange : dynaRange + ":" + dynaRange);
        // Horizontal takes its columns from the float range and its rows from the area, so area
        // B3:F9 with float D5 gives D3:D9. Otherwise it takes the rows from the float range and
        // the columns from the area, giving B5:F5.
        if (isDirectHoriz()) {
            return new RangeModel(dyna.getX_start(), dyna.getX_end(), area.getY_start(), area.getY_end());
        }
        return new RangeModel(area.getX_start(), area.getX_end(), dyna.getY_start(), dyna.getY_end());
    }

    private boolean followsArea(PositionInfo ps) {
        // A base point follows the area when its own config setting is unset or TOTAL.
        return ps != null && (floatConfigSetting == null || floatConfigSetting == PositionInfo.FloatConfigSetting.TOTAL);
    }

    /** The base point's own float config setting; as a whole (TOTAL) when none is set. */
    public PositionInfo.FloatConfigSetting getFloatConfigSetting() {
        return floatConfigSetting == null ? PositionInfo.FloatConfigSetting.TOTAL : floatConfigSetting;
    }

    /**
     * Unlike followsArea, an own TOTAL is returned as it is. Only an unset value falls back to the
     * area, whose getter already turns unset into TOTAL.
     */
    public PositionInfo.FloatConfigSetting getFloatConfigSetting(PositionInfo ps) {
        if (floatConfigSetting != null) {
            return floatConfigSetting;
        }
        return ps.getFloatConfigSetting() == null ? PositionInfo.FloatConfigSetting.TOTAL : ps.getFloatConfigSetting();
    }

    public void setFloatConfigSetting(PositionInfo.FloatConfigSetting floatConfigSetting) {
        this.floatConfigSetting = floatConfigSetting;
    }

    public PositionInfo.FloatMemDisplayPattern getFloatMemDisplayPattern() {
        return floatMemDisplayPattern;
    }

    /** The pattern that applies here; by number when neither the base point nor the area sets one. */
    public PositionInfo.FloatMemDisplayPattern getFloatMemDisplayPattern(PositionInfo ps) {
        // With config PART and its own pattern NAME, the result is NAME. With config unset, the
        // area's pattern is used if set, else NAME. When neither side sets a pattern, the result
        // is NUMBER.
        PositionInfo.FloatMemDisplayPattern p = followsArea(ps) || floatMemDisplayPattern == null ? ps.getFloatMemDisplayPattern() : floatMemDisplayPattern;
        if (p == null) {
            p = floatMemDisplayPattern;
        }
        return p == null ? PositionInfo.FloatMemDisplayPattern.NUMBER : p;
    }

    public void setFloatMemDisplayPattern(PositionInfo.FloatMemDisplayPattern floatMemDisplayPattern) {
        this.floatMemDisplayPattern = floatMemDisplayPattern;
    }

    public Boolean getShowFloatMember() {
        return showFloatMember;
    }

    public boolean getShowFloatMember(PositionInfo ps) {
        // The area's getter turns unset into FALSE, so the result is false unless the side that
        // applies holds TRUE.
        Boolean v = followsArea(ps) || showFloatMember == null ? ps.getShowFloatMember() : showFloatMember;
        return Boolean.TRUE.equals(v);
    }

    public void setShowFloatMember(Boolean showFloatMember) {
        this.showFloatMember = showFloatMember;
    }

    public Boolean getShowFolatNullOrZero() {
        return showFolatNullOrZero;
    }

    public void setShowFolatNullOrZero(Boolean showFolatNullOrZero) {
        this.showFolatNullOrZero = showFolatNullOrZero;
    }

    public boolean getShowFloatNullOrZero(PositionInfo ps, boolean defaultValue) {
        // When the base point's own value is unset, the area's value is used even though the base
        // point does not follow the area. defaultValue applies only when the chosen side is also
        // unset.
        Boolean v = followsArea(ps) || showFolatNullOrZero == null ? ps.getShowFolatNullOrZero() : showFolatNullOrZero;
        return v == null ? defaultValue : v;
    }

    public Boolean getShowFolatText() {
        return showFolatText;
    }

    public void setShowFolatText(Boolean showFolatText) {
        this.showFolatText = showFolatText;
    }

    public boolean getShowFloatText(PositionInfo ps, boolean defaultValue) {
        // Resolves the same way as the null-or-zero setting, with defaultValue used when the
        // chosen side is unset.
        Boolean v = followsArea(ps) || showFolatText == null ? ps.getShowFolatText() : showFolatText;
        return v == null ? defaultValue : v;
    }
}
