/*
 * Holds one serializable debug line of a business rule: the message text and the level it is
 * reported at.
 */
package kd.fi.bcm.common.log;

import java.io.Serializable;

import kd.fi.bcm.common.enums.BizRuleDebugLogInfoEnum;

public class BizRuleDebugLogInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Level and text are set once by the constructor and are not checked for null.
     */
    private final BizRuleDebugLogInfoEnum level;
    private final String info;

    public BizRuleDebugLogInfo(BizRuleDebugLogInfoEnum level, String info) {
        this.level = level;
        this.info = info;
    }

    public BizRuleDebugLogInfoEnum getLevel() {
        return level;
    }

    public String getInfo() {
        return info;
    }
}
