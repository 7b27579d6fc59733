/*
 * Holds one conversion path for an adjustment entry: the converting entity, the source and target
 * currency ids, and a map from dimension number to member id. The service fills it entry by entry,
 * then uses it to look up dimension members for rate resolution and to build the entity and
 * currency text shown in conversion error messages.
 */
package kd.fi.bcm.business.adjust.convert;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 折算路径维度信息
 *
 */
public class AdjustConvertPathNode {

    private Long cvtOrg;
    private Long srcCurrency;
    private Long tarCurrency;
    /**
     * Keyed by dimension number; putting a number again replaces its member id, so a reused
     * instance keeps any key that the next entry does not overwrite.
     */
    private final Map<String, Long> dimComb = new HashMap<>(16);

    public Long getCvtOrg() {
        return cvtOrg;
    }

    public void setCvtOrg(Long cvtOrg) {
        this.cvtOrg = cvtOrg;
    }

    public Long getSrcCurrency() {
        return srcCurrency;
    }

    public void setSrcCurrency(Long srcCurrency) {
        this.srcCurrency = srcCurrency;
    }

    public Long getTarCurrency() {
        return tarCurrency;
    }

    public void setTarCurrency(Long tarCurrency) {
        this.tarCurrency = tarCurrency;
    }

    public void setDimComb(String dimNum, Long memId) {
        dimComb.put(dimNum, memId);
    }

    public Map<String, Long> getDimComb() {
        return dimComb;
    }

    /**
     * Resolves the member entity from the dimension number and takes the member id from dimComb,
     * so a dimension that was never set passes a null id to the lookup.
     */
    public IDNumberTreeNode queryDimMemNode(Long modelId, String dimNum) {
        return MemberReader.findMemberById(modelId, DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum), dimComb.get(dimNum));
    }

    public String getShowMsg(Long modelId) {

        // Builds text such as "E01(CNY->USD)" from the entity number and the source and target
        // currency numbers.
        IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(modelId, cvtOrg);
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode srcCurrencyNode = MemberReader.findCurrencyMemberById(modelNum, srcCurrency);
        IDNumberTreeNode tarCurrencyNode = MemberReader.findCurrencyMemberById(modelNum, tarCurrency);
        StringBuilder sb = new StringBuilder();
        sb.append(entityMember.getNumber()).append("(").append(srcCurrencyNode.getNumber()).append("->").append(tarCurrencyNode.getNumber()).append(")");

        return sb.toString();

    }
}
