/*
 * Holds, for one page, where the scenario and change type dimensions are placed, their member
 * numbers, the scenario's change kind and the lock decision. It has only getters and setters and
 * no logic, so callers fill it and read it back. A new instance has needLock true and lockAll
 * false until a caller sets them.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.Map;

import kd.fi.bcm.common.enums.DChangeTypeEnum;
import kd.fi.bcm.common.enums.TemplateDimEnum;

/**
 * Where the page fixes the scenario and the change type, their members, the scenario's change
 * kind, and whether cells are locked: all of them, some of them, or none.
 */
public class SceneAndChangetypeModel {

    /**
     * Placement of the scenario dimension as a TemplateDimEnum; changetypeInWhere does the same
     * for the change type dimension.
     */
    private TemplateDimEnum sceneInWhere;
    private String sceneMemNum;
    /**
     * Change kind of the scenario member, kept apart from sceneMemNum, which holds its number.
     */
    private DChangeTypeEnum sceneMemenum;
    private TemplateDimEnum changetypeInWhere;
    private String changeTypeMemNum;
    private Map<String, String> sceneMem;
    /**
     * Defaults to true, so locking applies until a caller turns it off.
     */
    private boolean needLock = true;
    /**
     * Defaults to false; a caller sets it to true to lock every cell.
     */
    private boolean lockAll;

    public TemplateDimEnum getSceneInWhere() {
        return sceneInWhere;
    }

    public void setSceneInWhere(TemplateDimEnum sceneInWhere) {
        this.sceneInWhere = sceneInWhere;
    }

    public String getSceneMemNum() {
        return sceneMemNum;
    }

    public void setSceneMemNum(String sceneMemNum) {
        this.sceneMemNum = sceneMemNum;
    }

    public DChangeTypeEnum getSceneMemenum() {
        return sceneMemenum;
    }

    public void setSceneMemenum(DChangeTypeEnum sceneMemenum) {
        this.sceneMemenum = sceneMemenum;
    }

    public TemplateDimEnum getChangetypeInWhere() {
        return changetypeInWhere;
    }

    public void setChangetypeInWhere(TemplateDimEnum changetypeInWhere) {
        this.changetypeInWhere = changetypeInWhere;
    }

    public String getChangeTypeMemNum() {
        return changeTypeMemNum;
    }

    public void setChangeTypeMemNum(String changeTypeMemNum) {
        this.changeTypeMemNum = changeTypeMemNum;
    }

    public Map<String, String> getSceneMem() {
        return sceneMem;
    }

    public void setSceneMem(Map<String, String> sceneMem) {
        this.sceneMem = sceneMem;
    }

    public boolean isNeedLock() {
        return needLock;
    }

    public void setNeedLock(boolean needLock) {
        this.needLock = needLock;
    }

    public boolean isLockAll() {
        return lockAll;
    }

    public void setLockAll(boolean lockAll) {
        this.lockAll = lockAll;
    }
}
