/*
 * Carries the input of a business-rule run: the model number, the rules to run as (id, number)
 * pairs, and a CommonParam holding the chosen member of each common dimension plus extra member
 * numbers. The typed getters all read CommonParam through id and number, so a member must be added
 * with addCommonParamPair before its getter returns anything but 0 or null. getModelId instead
 * queries the database on every call.
 */
package kd.fi.bcm.computing.bizrule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;

/** What a run of business rules gets: the model, the rules (id, number) and the common members it runs on. */
public class BizRuleExecParam implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String modelNum;
    /**
     * Final and created with the object, so members are only added, through addCommonParamPair or
     * getCommonParam.
     */
    private final CommonParam commonParam = new CommonParam();
    /**
     * Starts empty; setBizRuleList keeps the given list itself, so later changes to that list show
     * here.
     */
    private List<Pair<Long, String>> bizRuleList = new ArrayList<>();

    public BizRuleExecParam(String modelNum) {
        this.modelNum = modelNum;
    }

    public String getModelNum() {
        return modelNum;
    }

    /** The id of the model (bcm_model) with this number, 0 when there is none. */
    public long getModelId() {
        // Runs a query on each call; nothing is cached.
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("number", "=", modelNum).toArray());
        return model == null ? 0L : model.getLong("id");
    }

    public CommonParam getCommonParam() {
        return commonParam;
    }

    public void addCommonParamPair(String dimNumber, Long memberId, String memberNumber) {
        commonParam.addCommonParamPair(dimNumber, memberId, memberNumber);
    }

    public List<Pair<Long, String>> getBizRuleList() {
        return bizRuleList;
    }

    public void setBizRuleList(List<Pair<Long, String>> bizRuleList) {
        this.bizRuleList = bizRuleList;
    }

    private long id(String dim) {
        Pair<Long, String> p = commonParam.getDimMemberPair(dim);
        // 0 when the dimension was never added or was added with a null id; e.g.
        // addCommonParamPair(dim, null, "M") gives id 0 and number "M".
        return p == null || p.p1 == null ? 0L : p.p1;
    }

    private String number(String dim) {
        Pair<Long, String> p = commonParam.getDimMemberPair(dim);
        return p == null ? null : p.p2;
    }

    public long getEntityId() {
        return id(PresetConstant.ENTITY_DIM);
    }

    public String getEntityNumber() {
        return number(PresetConstant.ENTITY_DIM);
    }

    public long getScenarioId() {
        return id(PresetConstant.SCENE_DIM);
    }

    public String getScenarioNumber() {
        return number(PresetConstant.SCENE_DIM);
    }

    public long getFyId() {
        return id(PresetConstant.FY_DIM);
    }

    public String getFyNumber() {
        return number(PresetConstant.FY_DIM);
    }

    public long getPeriodId() {
        return id(PresetConstant.PERIOD_DIM);
    }

    public String getPeriodNumber() {
        return number(PresetConstant.PERIOD_DIM);
    }

    public long getCurrencyId() {
        return id(PresetConstant.CURRENCY_DIM);
    }

    public long getProcessId() {
        return id(PresetConstant.PROCESS_DIM);
    }

    public String getProcessNumber() {
        return number(PresetConstant.PROCESS_DIM);
    }

    /** The common members: dimension number -> (member id, member number), and extra member numbers per dimension. */
    public static class CommonParam implements Serializable {

        private static final long serialVersionUID = 1L;
        /**
         * Insertion-ordered maps keep toString in the order members were added; adding a dimension
         * again replaces its pair but keeps its place.
         */
        private final Map<String, Pair<Long, String>> params = new LinkedHashMap<>();
        private final Map<String, String[]> externalParams = new LinkedHashMap<>();

        public CommonParam addCommonParamPair(String dimNumber, Long memberId, String memberNumber) {
            // Returns this so calls can be chained; the wrapper in the outer class ignores it.
            params.put(dimNumber, Pair.onePair(memberId, memberNumber));
            return this;
        }

        public void addExternalCommParams(String dimNumber, String[] memberNumbers) {
            externalParams.put(dimNumber, memberNumbers);
        }

        public Pair<Long, String> getDimMemberPair(String dimNumber) {
            return params.get(dimNumber);
        }

        public Map<String, Pair<Long, String>> getParams() {
            return params;
        }

        public Map<String, String[]> getExternalParams() {
            return externalParams;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Pairs come first, then extras, each ending in ';'; e.g. D->(5, "M1") and
            // X->{"A","B"} give "D:M1;X:A,B;", and ids are not written.
            params.forEach((dim, p) -> sb.append(dim).append(':').append(p.p2).append(';'));
            externalParams.forEach((dim, m) -> sb.append(dim).append(':').append(String.join(",", m)).append(';'));
            return sb.toString();
        }
    }
}
