/*
 * Copies adjustment documents into a target organization, scene, year and period chosen in the
 * copy settings, building on the base copy operation. The constructor loads the target org and
 * scene records once. An extra validator checks write permission on the target org, removes entry
 * rows whose org is not an unmerged descendant of the target, and rejects leaf targets for
 * processes other than ERAdj and RAdj. The overridden hooks then rewrite the header's common
 * members and header fields and rebuild the entries. Related-process (merge) documents are pinned
 * to the target org; all others go to the default single org of the scheme.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustCopySetParam;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.MergeControlHelper;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * description: 跨组织复制调整单
 */
public class AdjustSkipOrgCopyOperaiton extends AdjustCopyOperation {

    private final AdjustCopySetParam copySetting;
    /**
     * Target org from bcm_entitymembertree; its id, number, longnumber and isleaf are read by
     * validation, header rewriting, entry building and currency resolution.
     */
    private final DynamicObject tarOrgNode;

    public AdjustSkipOrgCopyOperaiton(Long modelId, List<Long> pkids, AdjustCopySetParam copySetting) {
        super(modelId, copySetting.getTarScene(), copySetting.getTarYear(), copySetting.getTarPeriod(), pkids, true);
        this.copySetting = copySetting;
        this.tarOrgNode = BusinessDataServiceHelper.loadSingle(copySetting.getTarOrg(), "bcm_entitymembertree");
        // Replaces the inherited tarScene with the full scene record, whose id is later read for
        // cancel-merge lookup and written into headers and entries.
        this.tarScene = BusinessDataServiceHelper.loadSingle(copySetting.getTarScene(), "bcm_scenemembertree");
    }

    @Override
    protected void onAddValidators(AdjustValidatorExecute e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {

            // Stays null for model owners, which switches off the per-org permission check in
            // validateSingle.
            Set<Long> writePermissionIds;

            @Override
            protected void beforeValidate() {
                super.beforeValidate();
                // 校验组织权限
                boolean isModelOwner = MemberPermHelper.getLimitedModelListByUser().contains(getModelId());
                // Only non-owners load write permissions on the Entity dimension of the model.
                if (!isModelOwner) {
                    writePermissionIds = MemberPermHelper.getWritePermissionIds("bcm_entitymembertree",
                            getSctx().getDimensionByNumber("Entity").getId(), getModelId());
                }
            }

            @Override
            protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
                // A permission failure adds the error and returns, so row filtering and the leaf
                // check are skipped for this document.
                if (writePermissionIds != null && !writePermissionIds.contains(tarOrgNode.getLong("id"))) {
                    addErrorMessage(adjust, String.format(ResManager.loadKDString("组织%s无权或者只读，不可复制。", "AdjustSkipOrgCopyOperaiton_1", "fi-bcm-business"), tarOrgNode.getString("number")));
                    return;
                }
                StringBuilder sb = new StringBuilder();
                String processNum = adjust.getString("process");
                // For related processes, rows are removed in place when their entity number is not
                // among the unmerged descendants of the target. Only rows flagged
                // isdefaultcurrency add text to the message.
                if (OrgRelaProcessMembPool.isRelaProcess(processNum)) {
                    adjustDataList.removeIf(adjustData -> {
                        if (!queryTarOrgChildren().containsKey(adjustData.getString("entity.number"))) {
                            if (adjustData.getBoolean("isdefaultcurrency")) {
                                sb.append(ResManager.loadKDString("分组号%1$s序号%2$s的分录已被剔除，原因为当前合并节点不包含有效的该行组织(%3$s)或者不参与合并。",
                                        "AdjustSkipOrgCopyOperaiton_2", "fi-bcm-business", adjustData.getString("groupnum"),
                                        adjustData.getString("dseq"), adjustData.getString("entity.number")));
                            }
                            return true;
                        } else {
                            return false;
                        }
                    });
                }
                // A leaf target is accepted only for ERAdj and RAdj. Any other process adds an
                // error here, after filtering has already run.
                if (tarOrgNode.getBoolean("isleaf") && !"ERAdj".equals(processNum) && !"RAdj".equals(processNum)) {
                    addErrorMessage(adjust, ResManager.loadKDString("明细组织不可复制抵销类的分录。", "AdjustSkipOrgCopyOperaiton_3", "fi-bcm-business"));
                }
                // 对未合并明细组织消息进行输出
                if (WatchLoggerUtil.isDebug() && sb.length() > 0) {
                    addWarningMessage(adjust, sb.toString());
                }
            }

            @Override
            protected String getValidatorKey() {
                return "CheckAdjustSkipOrgCopyOperaiton";
            }
        });
    }

    /**
     * 过滤掉未合并的组织，key:number
     */
    private Map<String, DynamicObject> queryTarOrgChildren() {
        // Built once and reused through ThreadCache under the fixed key "queryTarOrgChildren". The
        // map holds the target node itself and its descendants in the copy scheme, with version
        // filtering applied and cancelled-merge branches left out.
        return (Map<String, DynamicObject>) ThreadCache.get("queryTarOrgChildren", () -> {
            QFBuilder qf = new QFBuilder("model", "=", getModelId());
            qf.and("cslscheme", "=", copySetting.getCsl());
            // The LIKE prefix also matches siblings that only share the leading text. For example,
            // target "G!A1" also matches "G!A10"; the removeIf below keeps only the exact path or
            // paths starting with "G!A1!".
            qf.and("longnumber", "like", tarOrgNode.getString("longnumber") + "%");
            List<DynamicObject> children = new ArrayList<>(BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree",
                    "longnumber,id,number,parent.number", qf.toArray()).values());
            String tarLongNumber = tarOrgNode.getString("longnumber");
            children.removeIf(c -> !c.getString("longnumber").equals(tarLongNumber)
                    && !c.getString("longnumber").startsWith(tarLongNumber + "!"));
            // 过滤版本
            EntityVersioningUtil.filterVersionOrgTree(children, getModelId(), tarYear.getLong("id"), tarPeriod.getLong("id"));

            Map<String, DynamicObject> result = new HashMap<>(children.size());
            // Cancel-merge data for the target scene, year and period, keyed by child number, with
            // the parent number in each pair's p2.
            Map<String, Collection<Pair<String, String>>> noMergeMap = MergeControlHelper.getCancelMergeDataByModel(getModelId(),
                    tarScene.getLong("id"),
                    tarYear.getLong("id"),
                    tarPeriod.getLong("id")).asMap();

            for (DynamicObject dyna : children) {
                // A node whose path contains a cancelled parent-child link is skipped. Its
                // descendants share that path prefix, so the whole branch drops out.
                if (checkNoMergeFromPath(noMergeMap, dyna.getString("longnumber"))) {
                    continue;
                }
                result.put(dyna.getString("number"), dyna);
            }

            return result;
        });
    }

    /**
     * 查询单体默认的分录组织
     */
    private DynamicObject queryDefaultMergeDy() {
        // Loads the org directly under "Entity" in the copy scheme, cached per thread under
        // "defBelongOrgDy". It is used as the header and common-member org for non-merge
        // processes.
        return (DynamicObject) ThreadCache.get("defBelongOrgDy", () -> {
            QFBuilder qf = new QFBuilder("parent.number", "=", "Entity");
            qf.and("cslscheme", "=", copySetting.getCsl());
            return BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree", "number,id", qf.toArray());
        });
    }

    /**
     * 根据路径，判断组织批量的父级是否有被取消合并
     * @param longnumber
     */
    public static boolean checkNoMergeFromPath(Map<String, Collection<Pair<String, String>>> noMergeMap, String longnumber) {
        // The path splits on "!", and each adjacent parent-child pair is checked starting from
        // path[1], so the path[0] to path[1] link is never tested. For example, "Entity!G!A!B"
        // checks A under G and B under A; paths with fewer than three segments always return
        // false.
        String[] path = longnumber.split("!");
        for (int i = 1; i < path.length - 1; i++) {
            String num = path[i + 1];
            String pNum = path[i];
            if (noMergeMap.containsKey(num) && noMergeMap.get(num).stream().anyMatch(p -> p.p2.equals(pNum))) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void dealAdjustDimension(DynamicObject oldElim, DynamicObject newElim) {
        super.dealAdjustDimension(oldElim, newElim);
        DynamicObjectCollection commembentry = newElim.getDynamicObjectCollection("commembentry");
        for (DynamicObject commemb : commembentry) {
            // Clearing the id makes each common-member row a new row instead of one tied to the
            // source document.
            commemb.set("id", null);
            // The entity common member points to the target org for related processes and to the
            // default single org otherwise, matching the header set in dealElimOtherProperities.
            if (DimTypesEnum.ENTITY.getNumber().equals(commemb.getString("comdimension.number"))) {
                if (OrgRelaProcessMembPool.isRelaProcess(oldElim.getString("process"))) {
                    commemb.set("commembid", tarOrgNode.getLong("id"));
                } else {
                    commemb.set("commembid", queryDefaultMergeDy().getLong("id"));
                }
            }
        }
    }

    @Override
    protected void dealElimOtherProperities(DynamicObject adjustDy, DynamicObject newElim) {
        super.dealElimOtherProperities(adjustDy, newElim);
        String processNum = adjustDy.getString("process");
        // Related processes keep the target org in the header; other processes are moved to the
        // default single org.
        if (OrgRelaProcessMembPool.isRelaProcess(processNum)) {
            replaceMergeAdjustHead(newElim);
        } else {
            replaceSingleAdjustHead(newElim);
        }
    }

    private void replaceMergeAdjustHead(DynamicObject newElim) {
        newElim.set("belongorg", tarOrgNode);
        newElim.set("entity", tarOrgNode);
        // The before-conversion currency is replaced only for multi-currency headers when a new
        // input currency was chosen. DC and EC are resolved against the target org.
        if (newElim.getBoolean("multiplecurrency") && copySetting.getNewInputCurrency() != null) {
            newElim.set("cvtbeforecurrency", parseRealCurrency(newElim.getString("process"), copySetting.getNewInputCurrency()));
        }
        newElim.set("year", tarYear);
        newElim.set("period", tarPeriod);
        // Without a target catalog, the templatecatalog value copied from the source is kept.
        if (copySetting.getTarCalLog() != null) {
            newElim.set("templatecatalog", BusinessDataServiceHelper.loadSingleFromCache(copySetting.getTarCalLog(),
                    "bcm_templatecatalog"));
        }
    }

    private void replaceSingleAdjustHead(DynamicObject newElim) {
        // Both calls hit the thread cache, so the default org is queried once.
        newElim.set("belongorg", queryDefaultMergeDy());
        newElim.set("entity", queryDefaultMergeDy());
        newElim.set("scenario", tarScene);
        newElim.set("year", tarYear);
        newElim.set("period", tarPeriod);
        if (copySetting.getTarCalLog() != null) {
            newElim.set("templatecatalog", BusinessDataServiceHelper.loadSingleFromCache(copySetting.getTarCalLog(),
                    "bcm_templatecatalog"));
        }
    }

    @Override
    protected List<DynamicObject> buildNewElimEntries(DynamicObject oldElim, DynamicObject newElim, List<DynamicObject> adjustDataList) {
        // Only rows flagged isdefaultcurrency are cloned. Other-currency rows are not copied; when
        // conversion is needed they are regenerated from each clone. Each clone gets a new global
        // id, the new header, and the target scene, year and period.
        List<DynamicObject> newEntries = new ArrayList<>(adjustDataList.size());
        CloneUtils cloneUtils = new CloneUtils(true, true);
        DynamicObject entryClone = null;
        boolean isLink = isLinkAdjust(oldElim);
        for (DynamicObject adjustData : adjustDataList) {
            if (adjustData.getBoolean("isdefaultcurrency")) {
                entryClone = (DynamicObject) cloneUtils.clone(adjustData.getDataEntityType(), adjustData);
                entryClone.set("id", GlobalIdUtil.genGlobalLongId());
                entryClone.set("adjust", newElim);
                entryClone.set("scenario", tarScene);
                entryClone.set("year", tarYear);
                entryClone.set("period", tarPeriod);
                if (this.manJourMem != null && (isAutoAdjust(newElim) || isLink)) {
                    entryClone.set("audittrail", manJourMem);
                    entryClone.set("checkrecordentry", 0);
                }
                // Link-sourced rows in a non-link document get source 4. Every other row gets
                // source 3 and also sets the header source to SOURCE.
                if (!isLink && EntrySourceEnum.getLinkList().contains(adjustData.getInt("entrysource"))) {
                    // 非链接调整单中来自链接的分录，来源置为4；其余分录来源置为3，并更新表头来源
                    entryClone.set("entrysource", 4);
                } else {
                    entryClone.set("entrysource", 3);
                    newElim.set("entrysource", ElimHeaderSourceEnum.SOURCE.getValue());
                }
                entryClone.set("ischanged", '0');
                // Merge rows keep their own org but remapped by number to the record found under
                // the target; non-merge rows all take the target org.
                if (OrgRelaProcessMembPool.isRelaProcess(newElim.getString("process"))) {
                    entryClone.set("merge", tarOrgNode);
                    entryClone.set("entity", queryTarOrgChildren().get(entryClone.getString("entity.number")));
                } else {
                    entryClone.set("entity", tarOrgNode);
                }
                // The first currency common member of the header, or null if none, is resolved
                // through parseRealCurrency for the row currency.
                Long defaultCurr = newElim.getDynamicObjectCollection("commembentry").stream().filter(p -> DimTypesEnum.CURRENCY.getNumber().equals(p.getString("comdimension.number")))
                        .findFirst().map(curr -> curr.getLong("commembid")).orElse(null);
                entryClone.set("currency", parseRealCurrency(newElim.getString("process"), defaultCurr));
                changeCarryYearAdjustElim(entryClone);
                dealEntryPrecision(entryClone);
                // Each currency from getMultipleCurrency for the target org and business type gets
                // a copy of the fully prepared row, flagged non-default and added before it. For
                // example, two extra currencies turn one source row into three.
                if (isNeedConvert(oldElim)) {
                    // 发生币
                    Set<Long> multipleCurrency = AdjustConvertUtil.getMultipleCurrency(getModelId(),
                            tarOrgNode.getLong("id"), newElim.getString("bussnesstype"));
                    for (Long curr : multipleCurrency) {
                        DynamicObject otherCurrEntryClone = (DynamicObject) cloneUtils.clone(entryClone.getDataEntityType(), entryClone);
                        otherCurrEntryClone.set("currency", parseRealCurrency(newElim.getString("process"), curr));
                        otherCurrEntryClone.set("isdefaultcurrency", "0");
                        newEntries.add(otherCurrEntryClone);
                    }
                }
                newEntries.add(entryClone);
            }
        }
        return newEntries;
    }

    @Override
    protected boolean isNeedConvert(DynamicObject adjustDy) {
        // Conversion is needed when the header is multi-currency or already carries a
        // before-conversion currency record.
        return adjustDy.getBoolean("multiplecurrency") || adjustDy.get("cvtbeforecurrency") instanceof DynamicObject;
    }

    /**
     * Returns null when the currency id is not a member of the model. DC resolves to the target's
     * own currency when its parent is "Entity"; otherwise to the parent's currency for related
     * processes and RAdj, and to the target's own currency for the rest. EC always resolves to the
     * target's own currency, and any other currency is kept.
     */
    private DynamicObject parseRealCurrency(String processNum, Long currencyId) {
        DynamicObject currDy = null;
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberById(getModelNum(), currencyId);
        if (IDNumberTreeNode.NotFoundTreeNode != currencyNode) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(getModelNum(), tarOrgNode.getLong("id"));
            if ("DC".equals(currencyNode.getNumber())) {
                if ("Entity".equals(orgNode.getParent().getNumber())) {
                    currencyNode = MemberReader.findCurrencyMemberByNum(getModelNum(), orgNode.getCurrency());
                } else if (OrgRelaProcessMembPool.isRelaProcess(processNum) || "RAdj".equals(processNum)) {
                    currencyNode = MemberReader.findCurrencyMemberByNum(getModelNum(), orgNode.getParent().getCurrency());
                } else {
                    currencyNode = MemberReader.findCurrencyMemberByNum(getModelNum(), orgNode.getCurrency());
                }
            } else if ("EC".equals(currencyNode.getNumber())) {
                currencyNode = MemberReader.findCurrencyMemberByNum(getModelNum(), orgNode.getCurrency());
            }
            currDy = BusinessDataServiceHelper.loadSingleFromCache(currencyNode.getId(), "bcm_currencymembertree");
        }
        return currDy;
    }
}
