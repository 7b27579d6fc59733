/*
 * Maps an entity member, a process code and a currency code to the organization number and
 * currency number the data should be read under, and builds per-organization, per-process currency
 * lookups. The two transOrgAndCurbyOrgId overloads find the member in the model's entity tree and
 * hand it to getTransOrgAndCurbyOrgId. That method picks a currency from the input, the member or
 * its parent, and gets the organization from getOrgNumber. getCurrencyTableByOrgIdAndProNum joins
 * the EC and PC currency maps, choosing between them per process with isPCByProcess. The only
 * shared state is the two fixed process-code lists.
 */
package kd.fi.bcm.business.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

import org.apache.commons.collections.CollectionUtils;

public class TransMemberUtil {

    /**
     * Process codes treated as PC processes; p_CList holds the same codes except Rpt, IRpt and
     * RAdj.
     */
    private static final List<String> pcProList = Collections.unmodifiableList(Arrays.asList("CCTotal", "CCADJ", "CC",
            "EJE", "PRPT", "CADJ", "ARPT", "ADJ", "Rpt", "IRpt", "RAdj", "TARPT", "TADJ", "TRpt", "EIT", "ECF", "EICA", "EOE", "EOther"));
    /**
     * Process codes for which getOrgNumber swaps the organization through OrgRelaMembSupplier and
     * isSpecialEntity returns true.
     */
    private static final List<String> p_CList = Collections.unmodifiableList(Arrays.asList("CCTotal", "CCADJ", "CC",
            "EJE", "PRPT", "CADJ", "ARPT", "ADJ", "TARPT", "TADJ", "TRpt", "EIT", "ECF", "EICA", "EOE", "EOther"));

    /**
     * 根据组织Id获取报告单位和币种，根据这两个值取对应维度值
     *
     * @param modelId
     * @param orgId
     * @param bpNum
     * @param curNum
     * @param fyearId
     * @param periodId
     * @return key报告单位 val币种
     */
    public static Pair<String, String> transOrgAndCurbyOrgId(long modelId, long orgId, String bpNum, String curNum, long fyearId, long periodId) {

        // The member is read by id from the model's entity member tree and passed on with the same
        // model id.
        IDNumberTreeNode numberTreeNode = MemberReader.findMemberById(modelId, "bcm_entitymembertree", orgId);

        return getTransOrgAndCurbyOrgId(numberTreeNode, modelId, bpNum, curNum);
    }

    /**
     * 根据组织Id获取报告单位和币种，根据这两个值取对应维度值
     *
     * @param modelNum
     * @param orgId
     * @param bpNum
     * @param curNum
     * @param fyearId
     * @param periodId
     * @return key报告单位 val币种
     */
    public static Pair<String, String> transOrgAndCurbyOrgId(String modelNum, long orgId, String bpNum, String curNum, long fyearId, long periodId) {

        // Only the model number is given here, so the model id is taken from the member that was
        // found.
        IDNumberTreeNode numberTreeNode = MemberReader.findMemberById(modelNum, "bcm_entitymembertree", orgId);
        long modelId = numberTreeNode.getModelId();
        return getTransOrgAndCurbyOrgId(numberTreeNode, modelId, bpNum, curNum);

    }

    /**
     * Returns Pair(organization number, currency number), choosing by the member's place in the
     * tree and then by currency code; for example, a member under a non-Entity parent with curNum
     * "PC" and bpNum "ADJ" gets its parent's currency, and since ADJ is in p_CList its
     * organization comes from OrgRelaMembSupplier.
     */
    public static Pair<String, String> getTransOrgAndCurbyOrgId(IDNumberTreeNode numberTreeNode, long modelId, String bpNum,
                                                                String curNum) {
        String tagCurNum = null;
        String tagOrgNum = null;

        String orgNumber = numberTreeNode.getNumber();

        // A root member keeps its own number, and its currency is swapped for its own currency
        // only when CurrencyTool.isTransCurrency accepts curNum.
        if (numberTreeNode.getParent() == null) {//单位、金额类型都取原值 币种流程外
            tagCurNum = CurrencyTool.isTransCurrency(curNum) ? numberTreeNode.getCurrency() : curNum;
            tagOrgNum = orgNumber;
        } else if ("Entity".equals(numberTreeNode.getParent().getNumber())) {//EC(上级组织) 币种转组织币种
            tagCurNum = !"DC".equals(curNum) && !"EC".equals(curNum) && !"PC".equals(curNum) ? curNum : numberTreeNode.getCurrency();
            tagOrgNum = getOrgNumber(bpNum, numberTreeNode, modelId);
        } else if ("DC".equals(curNum)) {
            // DC under a PC-type process (from pcProList) is read in the parent's currency with
            // the mapped organization; any other process keeps the member's own currency and
            // number.
            if (pcProList.contains(bpNum)) {//PC(整合法人币种)
                tagCurNum = numberTreeNode.getParent().getCurrency();
                tagOrgNum = getOrgNumber(bpNum, numberTreeNode, modelId);
            } else {//货币类型为DC值不变
                tagCurNum = numberTreeNode.getCurrency();
                tagOrgNum = orgNumber;
            }
        } else if ("EC".equals(curNum)) {
            tagCurNum = numberTreeNode.getCurrency();
            tagOrgNum = getOrgNumber(bpNum, numberTreeNode, modelId);
        } else if ("PC".equals(curNum)) {
            tagCurNum = numberTreeNode.getParent().getCurrency();
            tagOrgNum = getOrgNumber(bpNum, numberTreeNode, modelId);
        } else {
            tagCurNum = curNum;
            tagOrgNum = getOrgNumber(bpNum, numberTreeNode, modelId);
        }
        return new Pair<>(tagOrgNum, tagCurNum);
    }

    /**
     * 根据组织Id获取所要返回的组织，... 后的跟D,整个跟组织
     * @param bpNum
     * @param numberTreeNode
     * @param modelId
     * @return
     */
    public static String getOrgNumber(String bpNum, IDNumberTreeNode numberTreeNode, long modelId) {
        String tagOrgNum = null;
        String orgNumber = numberTreeNode.getNumber();
        // A code outside p_CList keeps the member's own number, so "Rpt", though a PC process,
        // never changes the organization.
        if (!p_CList.contains(bpNum)) {
            tagOrgNum = orgNumber;
        } else {
            // The supplier is built from the member's id, number and model, and whatever it
            // returns for that number becomes the result.
            OrgRelaMembSupplier supplier = new OrgRelaMembSupplier(numberTreeNode.getId(), orgNumber, modelId);
            tagOrgNum = supplier.access(orgNumber);
        }
        return tagOrgNum;
    }
    

    /**
     * 获取组织/流程表、组织/币种表
     *
     * @param orgIdSet
     * @param proNumSet
     * @param modelId
     * @return
     */
    public static Table<Long, String, String> getCurrencyTableByOrgIdAndProNum(Set<Long> orgIdSet, Set<String> proNumSet, long modelId) {
        // Rows are organization ids, columns are process codes, and values are currency numbers.
        Table<Long, String, String> orgProCurrencyTable = HashBasedTable.create();
        // A null or empty process set returns an empty table without reading any members.
        if (CollectionUtils.isNotEmpty(proNumSet)) {
            //获取EC币种表
            Map<Long, String> orgECCurrencyMap = getOrgECCurrencyByOrgId(orgIdSet,modelId);
            //获取PC币种表
            Map<Long, String> orgPCCurrencyMap = getOrgPCCurrencyByOrgId(orgIdSet, modelId);

            for (String proNum : proNumSet) {
                //依据流程判断是否为PC流程
                if(isPCByProcess(proNum)){
                    for (Map.Entry<Long, String> entry : orgPCCurrencyMap.entrySet()) {
                        Long orgId = entry.getKey();
                        // Null currencies are skipped because Guava tables reject null values.
                        if(orgPCCurrencyMap.get(orgId) != null){
                            orgProCurrencyTable.put(orgId,proNum,entry.getValue());
                        }
                    }
                }else{ //EC币种表
                    for (Map.Entry<Long, String> entry : orgECCurrencyMap.entrySet()) {
                        Long orgId = entry.getKey();
                        String value = entry.getValue();
                        if (value != null) {
                            orgProCurrencyTable.put(orgId, proNum, value);
                        }
                    }
                }
            }
        }
        return orgProCurrencyTable;
    }

    /**
     * 获取EC币种
     * @param orgIdSet
     * @return
     */
    public static Map<Long, String> getOrgECCurrencyByOrgId(Set<Long> orgIdSet, long modelId) {
        // Keys are the ids of the members found, and a null or empty id set gives an empty map.
        Map<Long, String> result = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(orgIdSet)) {
            for (Long orgId : orgIdSet) {
                IDNumberTreeNode numberTreeNode = MemberReader.findMemberById(modelId, "bcm_entitymembertree", orgId);
                result.put(numberTreeNode.getId(), numberTreeNode.getCurrency());
            }
        }
        return result;
    }

    /**
     * 获取PC币种
     * @param orgIdSet
     * @return
     */
    public static Map<Long, String> getOrgPCCurrencyByOrgId(Set<Long> orgIdSet, long modelId) {
        Map<Long, String> result = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(orgIdSet)) {
            for (Long orgId : orgIdSet) {
                IDNumberTreeNode numberTreeNode = MemberReader.findMemberById(modelId, "bcm_entitymembertree", orgId);
                IDNumberTreeNode parent = numberTreeNode.getParent();
                // A root member has no parent currency, so its own currency is used instead.
                if(parent!=null){
                    result.put(numberTreeNode.getId(), parent.getCurrency());//取父（上级组织）币种
                }else {
                    result.put(numberTreeNode.getId(), numberTreeNode.getCurrency());
                }

            }
        }
        return result;
    }

    /**
     * 依据流程判断是否为PC流程
     * @param proNum
     * @return
     */
    public static boolean isPCByProcess(String proNum) {

        // A null or empty process code gives false.
        if(StringUtils.isNotEmpty(proNum)){
            return pcProList.contains(proNum);
        }
        return false;
    }

    /**
     * 依据流程判断是否为各法人流程，各法人比单体多一个本位币
     * @param proNum
     * @return
     */
    public static boolean isSpecialEntity(String proNum) {

        // Same check as isPCByProcess but against p_CList, so Rpt, IRpt and RAdj give false here.
        if(StringUtils.isNotEmpty(proNum)){
            return p_CList.contains(proNum);
        }
        return false;
    }
}
