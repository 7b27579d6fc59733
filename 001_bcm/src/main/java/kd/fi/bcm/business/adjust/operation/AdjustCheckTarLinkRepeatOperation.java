/*
 * Warns when manually made adjustment rows fall inside a target linkage type of an active linkage
 * mapping scheme. beforeExcute loads the enabled schemes for the model and scenario and keeps
 * those effective for the year and period. It indexes their non-source detail rows by account and
 * change type into linkDeploy, with each row's scheme number in linkDeployMsg. dealAdjustDatas
 * then looks up each checked row by the same key, compares the remaining dimensions member by
 * member, and warns on matches while still marking the entry as succeeded. Both maps are filled in
 * beforeExcute and only read afterwards, so that step must run first.
 */
package kd.fi.bcm.business.adjust.operation;

import com.google.common.collect.HashMultimap;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.LinkageTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 校验分录是否落在主附联动设置的目标联动类型中
 */
public class AdjustCheckTarLinkRepeatOperation extends AbstractAdjustOperation {
    private final long scenario;
    private final long year;
    private final long period;

    /**
     * The key is "accountNumber!changeTypeNumber" of a detail row, and the multimap keeps every
     * distinct row under it. For example, two schemes that both map account 1001 with change type
     * C1 give two rows under "1001!C1".
     */
    private final HashMultimap<String, DynamicObject> linkDeploy = HashMultimap.create();
    /**
     * Maps a detail row id to the number of the scheme that owns it; the warning text uses this
     * number.
     */
    private final Map<Long, String> linkDeployMsg = new HashMap<>(16);

    //分录中维度与联动方案主表中的直接映射关系(key:分录中维度,value:联动方案)
    private static final Map<String, String> deployMap = new HashMap<>();

    static {
        deployMap.put("account", "account");
        deployMap.put("changetype", "changetype");
        deployMap.put("audittrail", "audittrial");
        deployMap.put("mycompany", "mycompany");
        deployMap.put("internalcompany", "intercompany");
        deployMap.put("dim1", "userdefined1");
        deployMap.put("dim2", "userdefined2");
        deployMap.put("dim3", "userdefined3");
        deployMap.put("dim4", "userdefined4");
        deployMap.put("dim5", "userdefined5");
        deployMap.put("dim6", "userdefined6");
    }

    public AdjustCheckTarLinkRepeatOperation(Long modelId, Long scenario, Long year, Long period, List<Long> pkids) {
        super(modelId, pkids);
        this.scenario = scenario;
        this.year = year;
        this.period = period;
        // Drops every system dimension except account, internal company, audit trail, change type
        // and my company. The select fields and the member comparison below therefore only see
        // those five plus the non-system dimensions.
        this.actx.getSctx().removeIf(p -> p.isIssys() && !"account".equals(p.getFieldmapped()) && !"internalcompany".equals(p.getFieldmapped())
                && !"audittrail".equals(p.getFieldmapped())
                && !"changetype".equals(p.getFieldmapped())
                && !"mycompany".equals(p.getFieldmapped()));
    }

    @Override
    protected void onPrepareProperties(Set<String> adjustProperty, Set<String> adjustDataProperty) {
        super.onPrepareProperties(adjustProperty, adjustDataProperty);
        adjustProperty.add("sourcetype");
        adjustProperty.add("linkcreatetype");
        adjustDataProperty.add("id");
        adjustDataProperty.add("adjust.id");
        adjustDataProperty.add("isdefaultcurrency");
        adjustDataProperty.add("entrysource");
        adjustDataProperty.add("groupnum");
        adjustDataProperty.add("dseq");
        // Loads the member number of every mapped field, such as "account.number", which the key
        // building and the member comparison read.
        this.actx.getSctx().getFieldMap().keySet().forEach(field ->
                adjustDataProperty.add(String.format("%1$s.number", field)));
    }

    @Override
    protected Boolean isLoadData() {
        return Boolean.FALSE;
    }

    @Override
    protected void beforeExcute() {
        QFBuilder qf = new QFBuilder("model", "=", this.getModelId());
        qf.add("scenario", "=", this.scenario);
        qf.add("status", "=", "1");
        // Only schemes with status "1" for this model and scenario are fetched, with the fields
        // listed by getLinkEntrySelectField.
        Collection<DynamicObject> filterLinks = BusinessDataServiceHelper.loadFromCache("bcm_linkagemapping", getLinkEntrySelectField(), qf.toArray()).values();
        List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(this.getModelId());
        filterLinks.forEach(link -> {
            // A scheme counts only if its effective settings apply to the checked year and period.
            if (ConvertDifferenceHandle.isApply(this.year, this.period, link.getDynamicObjectCollection("effective"), yearIdsList)) {
                link.getDynamicObjectCollection("entryentity").forEach(detailLink -> {
                    // Source-type detail rows are skipped; every other linkage type is indexed as
                    // a target.
                    if (!LinkageTypeEnum.SOURCE.getIndex().equals(detailLink.getString("linkagetype"))) {
                        linkDeploy.put(detailLink.getString("account.number").concat("!").concat(detailLink.getString("changetype.number")), detailLink);
                        linkDeployMsg.put(detailLink.getLong("id"), link.getString("number"));
                    }
                });
            }
        });
        // If no target row is left, the whole operation stops with a business exception rather
        // than passing every entry.
        if (linkDeploy.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("无可用联动配置信息。", "AdjustCheckTarLinkRepeatOperation_0", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * Builds the comma-separated select list. It holds the ids and numbers, the group and sequence
     * of detail rows, each context dimension's member number translated through deployMap, and the
     * effective-period settings.
     */
    private String getLinkEntrySelectField() {
        Set<String> fields = new HashSet<>(8);
        fields.add("id");
        fields.add("number");
        fields.add("entryentity.groupnum");
        fields.add("entryentity.seq");
        fields.add("entryentity.linkagetype");
        for (Dimension dim : this.actx.getSctx().getDimensions()) {
            fields.add(String.format("%1$s.number", deployMap.get(dim.getFieldmapped())));
        }
        fields.add("effective.effectiveyear");
        fields.add("effective.effectiveperiod");
        fields.add("effective.applytype");
        fields.add("effective.yearscope");
        return String.join(",", fields);
    }

    @Override
    protected void dealAdjustDatas(DynamicObject adjustDy, List<DynamicObject> adjustDatas) {
        String adjustNum = adjustDy.getString("number");
        // Entries whose source type is link or auto are not checked and are marked succeeded
        // directly.
        if (ElimRptAdjSourceTypeEnum.LINK.getValue() != adjustDy.getInt("sourcetype")
                && ElimRptAdjSourceTypeEnum.AUTO.getValue() != adjustDy.getInt("sourcetype")) {
            adjustDatas.stream().filter(this::needCheck).forEach(adjustData -> {
                // Uses the same key as beforeExcute, so only detail rows with equal account and
                // change type numbers are candidates.
                String packKey = adjustData.getString("account.number").concat("!").concat(adjustData.getString("changetype.number"));
                Set<DynamicObject> linkDeployGroup = this.linkDeploy.get(packKey);
                if (linkDeployGroup != null && linkDeployGroup.size() > 0) {
                    // Each candidate whose other dimensions also match becomes a "scheme, group,
                    // sequence" text. Collecting into a set drops repeated texts.
                    Set<String> linkSchemeNums = linkDeployGroup.stream().filter(linkScheme -> {
                        return equals(linkScheme, adjustData);
                    }).map(p -> {
                        return String.format(ResManager.loadKDString("%1$s组%2$s序号%3$s", "AdjustCheckTarLinkRepeatOperation_1", "fi-bcm-business", new Object[0]), this.linkDeployMsg.get(p.getLong("id")), p.getString("groupnum"), p.getString("seq"));
                    }).collect(Collectors.toSet());
                    if (linkSchemeNums.size() > 0) {
                        // The set enters the message through its toString, so several matches show
                        // as one bracketed, comma-separated list. The entry still gets a success
                        // record below.
                        this.addWarnOper(adjustNum, adjustDy.getLong("id"), String.format(ResManager.loadKDString("分组号为%1$s序号为%2$s的分录在主附联动设置%3$s的目标联动类型中。", "AdjustCheckTarLinkRepeatOperation_2", "fi-bcm-business", new Object[0]), adjustData.getString("groupnum"), adjustData.getString("dseq"), linkSchemeNums));
                    }
                }

            });
            addSuccessOper(adjustDy.getLong("id"));
        } else {
            addSuccessOper(adjustDy.getLong("id"));
        }
    }

    /**
     * Only default-currency rows are checked, and rows with entry source 2, 4 or 6 are left out.
     */
    private boolean needCheck(DynamicObject adjustData) {
        if (!adjustData.getBoolean("isdefaultcurrency")) {
            return false;
        }
        if (Arrays.asList(2, 4, 6).contains(adjustData.getInt("entrysource"))) {
            return false;
        }
        return true;
    }


    /**
     * This is not Object.equals. It compares every dimension except audit trail, account and
     * change type, resolves both sides to members by number and asks checkIsMatch. If no dimension
     * is left, allMatch returns true, so any key match warns.
     */
    private boolean equals(DynamicObject linkScheme, DynamicObject adjustData) {
        return actx.getSctx().getDimensions().stream().filter(p ->
                !PresetConstant.AUDITTRIAL_DIM.equals(p.getNumber()) && !PresetConstant.ACCOUNT_DIM.equals(p.getNumber()) && !PresetConstant.CHANGETYPE_DIM.equals(p.getNumber())
        ).allMatch(p -> {
            IDNumberTreeNode link = MemberReader.findMemberByNumber(this.getModelNum(), p.getNumber(), linkScheme.getString(deployMap.get(p.getFieldmapped()) + ".number"));
            IDNumberTreeNode srcData = MemberReader.findMemberByNumber(this.getModelNum(), p.getNumber(), adjustData.getString(p.getFieldmapped() + ".number"));
            return LinkageMappingServiceHelper.checkIsMatch(link, srcData, false);
        });
    }

    @Override
    protected void afterExcute() {

    }

    @Override
    protected Map<String, Object> createRecordParam() {
        Map<String, Object> param = new HashMap<>();
        // Model, scenario, year and period are handed to the operation record.
        param.put("model", this.getModelId());
        param.put("scenario", this.scenario);
        param.put("year", this.year);
        param.put("period", this.period);
        return param;
    }

    @Override
    protected AdjustOperTypeEnum getOperationType() {
        return AdjustOperTypeEnum.CHECKTARLINKREPEATOPERATION;
    }
}
