/*
 * Holds the state that the steps of a data collection run share: ids, maps, a list, a message and
 * a result, all read and written through getters and setters. Every collection field starts empty,
 * and its getter returns the live instance, so a step that adds entries through a getter shares
 * them with later steps. A setter replaces the whole collection. getModelDy is the only method
 * that computes: it looks up the model number from modelid on each call.
 */
package kd.fi.bcm.business.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The state of a data collection run: the model and members it runs for, the collect rules and the
 * cells it writes per template and organisation ("temId!orgNum"), with members per "temId||orgNum".
 */
public class DataCollectModel {

    /**
     * Zero until set; getModelDy passes it to the member reader as it stands.
     */
    private long modelid;
    private long userId;
    private long fyid;
    private long periodid;
    private long scenarioid;
    /**
     * Empty HashMap at first; a setter given null makes its getter return null, so readers that
     * expect the default should not replace it with null.
     */
    private Map<String, SaveCommandInfo> temCmdInfos = new HashMap<>();
    private Map<String, CellSet> temCellSets = new HashMap<>();
    private Map<String, Map<String, String>> idMaps = new HashMap<>();
    /**
     * The two Long-keyed maps start empty like the others; nothing here ties their keys to the
     * other maps.
     */
    private Map<Long, List<String>> idRowCols = new HashMap<>();
    private Map<Long, List<String>> relation = new HashMap<>();
    private List<DynamicObject> list = new ArrayList<>();
    /**
     * Null until setDcs; unlike the collection fields it has no empty default, so readers must
     * check for null.
     */
    private DynamicObject[] dcs;
    /**
     * Null until setMsg is called.
     */
    private String msg;
    /**
     * Starts as an empty mutable map; callers put their results into the instance that getResult
     * returns.
     */
    private Map<String, Object> result = new HashMap<>();
    /**
     * False until setHasDim(true) is called.
     */
    private boolean hasDim;

    public long getModelid() {
        return modelid;
    }

    public void setModelid(long modelid) {
        this.modelid = modelid;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getFyid() {
        return fyid;
    }

    public void setFyid(long fyid) {
        this.fyid = fyid;
    }

    public long getPeriodid() {
        return periodid;
    }

    public void setPeriodid(long periodid) {
        this.periodid = periodid;
    }

    public long getScenarioid() {
        return scenarioid;
    }

    public void setScenarioid(long scenarioid) {
        this.scenarioid = scenarioid;
    }

    /** The number of the model's cube. */
    public String getModelDy() {
        // Looked up on every call rather than cached, so the result follows the latest setModelid;
        // with modelid still 0, the reader receives 0.
        return MemberReader.findModelNumberById(modelid);
    }

    public Map<String, SaveCommandInfo> getTemCmdInfos() {
        return temCmdInfos;
    }

    public void setTemCmdInfos(Map<String, SaveCommandInfo> temCmdInfos) {
        this.temCmdInfos = temCmdInfos;
    }

    public Map<String, CellSet> getTemCellSets() {
        return temCellSets;
    }

    public void setTemCellSets(Map<String, CellSet> temCellSets) {
        this.temCellSets = temCellSets;
    }

    public Map<String, Map<String, String>> getIdMaps() {
        return idMaps;
    }

    public void setIdMaps(Map<String, Map<String, String>> idMaps) {
        this.idMaps = idMaps;
    }

    public Map<Long, List<String>> getIdRowCols() {
        return idRowCols;
    }

    public void setIdRowCols(Map<Long, List<String>> idRowCols) {
        this.idRowCols = idRowCols;
    }

    public Map<Long, List<String>> getRelation() {
        return relation;
    }

    public void setRelation(Map<Long, List<String>> relation) {
        this.relation = relation;
    }

    public List<DynamicObject> getList() {
        return list;
    }

    public void setList(List<DynamicObject> list) {
        this.list = list;
    }

    public DynamicObject[] getDcs() {
        return dcs;
    }

    public void setDcs(DynamicObject[] dcs) {
        this.dcs = dcs;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Map<String, Object> getResult() {
        return result;
    }

    public void setResult(Map<String, Object> result) {
        this.result = result;
    }

    public boolean isHasDim() {
        return hasDim;
    }

    public void setHasDim(boolean hasDim) {
        this.hasDim = hasDim;
    }
}
