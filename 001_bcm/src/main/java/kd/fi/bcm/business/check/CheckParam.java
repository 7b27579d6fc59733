/*
 * Holds the filters for one check run: model, scenario, year, period, entity and currency as
 * id/text pairs, template ids, intercompany numbers, elimination type, two flags and the creation
 * type. The constructor stores them all and starts an empty property map, which put and get then
 * use to carry extra values by key for the rest of the run.
 */
package kd.fi.bcm.business.check;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;

/**
 * 检查参数
 */
public class CheckParam implements Serializable {

    private static final long serialVersionUID = -7249420468980083313L;

    /**
     * 模型
     */
    private Pair<Long, String> model;

    /**
     * 组织过滤条件
     */
    private Pair<Long, String> entity;

    /**
     * 场景过滤条件
     */
    private Pair<Long, String> scene;
    /**
     *
     * 年过滤条件
     */
    private Pair<Long, String> year;
    /**
     * 期间过滤条件
     */
    private Pair<Long, String> period;
    /**
     * 币别过滤条件
     */
    private Pair<Long, String> currency;

    /**
     * 检查模板过滤条件
     */
    private Pair<Long[], String> checkTmpl;

    /**
     * 内部交易方
     */
    private String[] icNumbers;
    /**
     * 抵销类型
     */
    private String elimType;

    /**
     * 是否包含合并调整
     */
    private boolean isIncludeAdj;

    /**
     * 是否生成抵销分录
     */
    private boolean isGenerateElim;

    /**
     * 属性
     */
    private Map<String, Object> property;

    /**
     * 创建方式
     */
    private CheckCreateTypeEnum createTypeEnum;

    /**
     * Scene, year and period come before entity and currency here, unlike the field order; all
     * five share the Pair<Long, String> type, so arguments passed in the wrong order still
     * compile.
     */
    public CheckParam(Pair<Long, String> model, Pair<Long, String> scene, Pair<Long, String> year,
                      Pair<Long, String> period, Pair<Long, String> entity, Pair<Long, String> currency,
                      boolean isIncludeAdj, boolean isGenerateElim, String[] icNumbers, String elimType,
                      Pair<Long[], String> checkTmpl,CheckCreateTypeEnum createTypeEnum) {
        super();
        this.model = model;
        this.scene = scene;
        this.year = year;
        this.period = period;
        this.entity = entity;
        this.currency = currency;
        this.isIncludeAdj = isIncludeAdj;
        this.isGenerateElim = isGenerateElim;
        this.icNumbers = icNumbers;
        this.elimType = elimType;
        this.checkTmpl = checkTmpl;
        // The map is always created here, so put and get never work on a null map.
        this.property = new HashMap<>();
        this.createTypeEnum = createTypeEnum;
    }

    public boolean isIncludeAdj() {
        return isIncludeAdj;
    }

    public Pair<Long, String> getEntity() {
        return entity;
    }

    /**
     * Entity and intercompany numbers are the only filters with setters, so they are the only ones
     * that can change after construction.
     */
    public void setEntity(Pair<Long, String> entity) {
        this.entity = entity;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public Pair<Long, String> getScene() {
        return scene;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    public Pair<Long[], String> getCheckTmpl() {
        return checkTmpl;
    }

    public String getElimType() {
        return elimType;
    }

    public boolean isGenerateElim() {
        return isGenerateElim;
    }

    public void put(String key, Object value) {
        property.put(key, value);
    }

    /**
     * The cast is unchecked: an absent key gives null, and a wrong type argument fails only where
     * the caller assigns the result, with a ClassCastException.
     */
    @SuppressWarnings({"unchecked"})
    public <T> T get(String key) {
        return (T) property.get(key);
    }

    public String[] getIcNumbers() {
        return icNumbers;
    }

    public void setIcNumbers(String[] icNumbers) {
        this.icNumbers = icNumbers;
    }

    public CheckCreateTypeEnum getCreateTypeEnum() {
        return createTypeEnum;
    }
}
