/*
 * Builds the adjustment-entry spreadsheet and the dimension layout behind it. getPointEntry sorts
 * a model's dimensions into a common panel and a spread panel. fillBack2AdjustModel picks a
 * default member for each common dimension and hands both lists to the handle...FilltoAdjustModel
 * methods, which turn them into CommDimensionEntry and SpreadDimensionEntry objects on the
 * AdjustModel. buildSpread either replays saved spread JSON or lays out columns through
 * buildSpreadNoLoadData and then loads bcm_rptadjustdata rows through fillAdjustData.
 * fillAdjustData must run after the layout, because it writes each value at the column the
 * handler's index map gives for its key. The remaining helpers label currency columns, read the
 * sheet back into row maps, compute the largest group number and fill the business-type combo.
 */
package kd.fi.bcm.formplugin.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.RptAdjustTemplateModel;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.adjust.model.AdjustSheetHandler;
import kd.fi.bcm.formplugin.cslscheme.RptAdjustEntryCopyHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

public class AdjustModelUtil {
	
    /**
     * Panel tags written under the "panel" key by getPointEntry; fillBack2AdjustModel routes maps
     * tagged COMMOM to its common list and SPREAD to its spread list.
     */
    public static final String COMMOM = "commom";
    public static final String SPREAD = "spread";
    private static final String ALL = "allPoint";
    public static final String CVTBEFORE = "cvtbefore";
    public static final String CVTBEFOREDEBIT = "cvtbeforedebit";
    public static final String CVTBEFORECREDIT = "cvtbeforecredit";
    public static final String CVTBEFORESUMMONEY = "cvtbeforesummoney";
    public static final String RATE = "rate";
    public static final String DEBIT = "debit";
    public static final String CREDIT = "credit";
    public static final String SUMMONEY = "summoney";
    public static final String GRPUPNUM = "groupnum";
    public static final String SEQ = "dseq";
    public static final String DESCRIPTION = "description";
    public static final String MERGENODE = "bcm_mergenode";
    public static final String MAXGRP = "maxgroup";
    public static final String ENTRYSOURCE = "entrysource";
    public static final String ENTRYROWTYPE = "entryrowtype";
    public static final String LINKSOURCE = "linksource";
    public static final String ISCHANGED = "ischanged";
    /**
     * Field of bcm_rptadjustdata. Rows whose value is DEFAULT_CURRENCY ("1") become sheet rows; in
     * multi-currency mode the other rows only feed the per-currency columns of the matching sheet
     * row.
     */
    public static final String IS_DEFAULT_CURRENCY = "isdefaultcurrency";
    public static final String DEFAULT_CURRENCY = "1";
    public static final String NON_DEFAULT_CURRENCY = "0";
    private static final String FOREIGN_CONVERT_DIFF = "1";
    public static final String RATE_CONVERT_DIFF = "2";
    public static final String REALVALUE = "realvalue";
    public static final String ENTITY = "entity";
    public static final String RULEEXPR = "ruleexpr";
    public static final String RULEEXPR_DC = "ruleexpr_DC";
    public static final String CALCULATE_CONTENT = "calculatecontent";
    public static final String NOPERMVALUELARGE = "********************************************************************************";
    public static final String NOPERMVALUESMALL = "***";

    public static final int MAXROW = 4000;

    /**
     * Column keys of the entry sheet that carry amounts, numbering, description and row flags
     * rather than a dimension member. It is built as an anonymous HashSet subclass, hence the
     * serialVersionUID, and wrapped unmodifiable, so any attempt to add to it throws
     * UnsupportedOperationException.
     */
    public static final Set<String> NOT_DIMENSION = Collections.unmodifiableSet(new HashSet<String>(16) {
        private static final long serialVersionUID = 1L;

        {
            add(CVTBEFOREDEBIT);
            add(CVTBEFORECREDIT);
            add(CVTBEFORESUMMONEY);
            add(RATE);
            add(DEBIT);
            add(CREDIT);
            add(SUMMONEY);
            add(GRPUPNUM);
            add(SEQ);
            add(DESCRIPTION);
            add(ENTRYROWTYPE);
            add(ENTRYSOURCE);
            add(LINKSOURCE);
            add(ISCHANGED);
        }
    });

    /**
     * Unmodifiable set of four process numbers; "RAdj" among them is also the process that
     * buildSpread and buildSpreadNoLoadData test when deciding on multi-currency display.
     */
    public static final Set<String> NOT_MERGE = Collections.unmodifiableSet(new HashSet<String>(16) {
        private static final long serialVersionUID = 1L;

        {
            add("ERAdj");
            add("RAdj");
            add("DADJ");
            add("DEJE");
        }
    });

    
	/**
	 * Overload with no serialized template, so every common dimension takes its member from the
	 * user-defined settings or from the per-tree defaults in the three-argument version.
	 */
	public static boolean fillBack2AdjustModel(AbstractFormPlugin pageview,AdjustModel adjust){
	    return fillBack2AdjustModel(pageview, adjust, null);
	}
	
	public static boolean fillBack2AdjustModel(AbstractFormPlugin pageview,AdjustModel adjust,String defautSpread){
        // Org-tree layout holds whenever ConfigServiceHelper.isHwApp() is false; in that app it
        // holds only when page cache key adjustListStype is "0". It decides whether Currency and
        // the merge-node entry go to the common panel.
        boolean isOrgTreeType = !ConfigServiceHelper.isHwApp() || "0".equals(pageview.getPageCache().get("adjustListStype"));
		List<Map<String, String>> commom = new ArrayList<Map<String, String>>(10);
		List<Map<String, String>> spread = new ArrayList<Map<String, String>>(10);
		String opentype = (String)pageview.getView().getFormShowParameter().getCustomParam("opentype");
        // Per-dimension pairs from AdjustmentServiceHelper for this model and permission class; p1
        // is read as a flag and p2 as a member id string, where "0" means no member.
        Map<String, Pair<Boolean, String>> userDefineDimSet = AdjustmentServiceHelper
                .getUserDefineDimSet(adjust.getModelId(), adjust.getPermClass());
		// With a serialized template, each template common member replaces the user-defined member
		// of its dimension when that dimension's p1 is false, stored as (FALSE, member id). Year,
		// Scenario, Period, Process and Currency are passed over because the switch below always
		// sets them from the adjustment or a fixed number.
		if (StringUtils.isNotEmpty(defautSpread)) {
		    AdjustModel templateModel = (AdjustModel) ObjectSerialUtil.deSerializedBytes(defautSpread);
		    templateModel.getCommDimensionEntries().forEach(com -> {
		        switch (com.getDimension().getNumber()) {
                    case "Year":
                    case "Scenario":
                    case "Period":
                    case "Process":
                    case "Currency":
                        break;
                    default:
                        if(!userDefineDimSet.get(com.getDimension().getNumber()).p1 && com.getMember() != null){
                            userDefineDimSet.put(com.getDimension().getNumber(),
                                    Pair.onePair(Boolean.FALSE, Long.toString(com.getMember().getId())));
                        }
                        break;
                }
            });
		}
		// Each map from getPointEntry is routed by its panel tag; only common maps receive a
		// viewmemb_Id, while spread maps are passed on unchanged.
		for (Map<String, String> map : getPointEntry(pageview,adjust, defautSpread, isOrgTreeType)) {
			if(COMMOM.equals(map.get("panel"))){
			    String memberId = null;
		        Pair<Boolean, String> userDefineDim = userDefineDimSet.get(map.get("number"));
				// The user-defined member is the starting value. The switch below keeps it for
				// audit trail, rule, data sort and user-defined trees, and replaces it for the
				// others with the adjustment's own id or a member found by a fixed number.
				if(!"0".equals(userDefineDim.p2)){
					memberId = userDefineDim.p2;
				}
			    
				switch (map.get("entity")) {
				    // The entity tree resolves to the member numbered "Entity" in this model; when
				    // no such member exists the user-defined value from above stays.
				    case "bcm_entitymembertree":
				        DynamicObject obj = QueryDimensionServiceHelper.getMemberMsgByNumber(adjust.getModelId(),"Entity", "bcm_entitymembertree");
                        if(obj != null){
                            memberId = obj.getString("id");
                        }
                    break;
                // Scenario, year and period always take the adjustment's own ids, whatever
                // user-defined member was found.
                case "bcm_scenemembertree":
                    memberId = String.valueOf(adjust.getScenarioId());
                    break;
                case "bcm_fymembertree":
                    memberId = String.valueOf(adjust.getYearId());
                    break;
                case "bcm_periodmembertree":
                    memberId = String.valueOf(adjust.getPeriodId());
                    break;
                // Audit trail works both ways: with no user-defined member the adjustment's own
                // audit trail is used, otherwise the user-defined id is written back into the
                // adjustment so both hold the same member.
                case "bcm_audittrialmembertree":
                    if (memberId == null) {
                        memberId = String.valueOf(adjust.getAudittrail());
                    } else {
                        adjust.setAudittrail(LongUtil.toLong(memberId));
                    }
                    break;
                case "bcm_processmembertree":
                    // The process member number follows the opentype custom parameter: RPT gives
                    // "IRpt" and ADJUST gives "ADJ". When the lookup returns null, memberId keeps
                    // its earlier value.
                    String number = "";
					if (AdjustTypeEnum.RPT.getValue().equals(opentype)) {
						number = "IRpt";
					} else if (AdjustTypeEnum.ADJUST.getValue().equals(opentype)) {
						number = "ADJ";
					} else if (AdjustTypeEnum.ELIM.getValue().equals(opentype)) {

					}
					DynamicObject pro = QueryDimensionServiceHelper.getMemberMsgByNumber(adjust.getModelId(),number, "bcm_processmembertree");
					if (pro != null) {
						memberId = pro.getString("id");
					}
                    break;
                case "bcm_currencymembertree":
                    // Currency resolves to the member numbered "EC" whenever that member exists,
                    // replacing any user-defined member.
                    DynamicObject currency = QueryDimensionServiceHelper.getMemberMsgByNumber(adjust.getModelId(),
                            "EC", "bcm_currencymembertree");
                    if (currency != null) {
                        memberId = currency.getString("id");
                    }
                    break;

                // Rule and data-sort trees keep a user-defined member and only fall back to the
                // members numbered "PRCGAAP" and "Actual" when none was set.
                case "bcm_rulemembertree":
                    if (memberId == null) {
						DynamicObject rule = QueryDimensionServiceHelper.getMemberMsgByNumber(adjust.getModelId(),
								"PRCGAAP", "bcm_rulemembertree");
						if (rule != null) {
							memberId = rule.getString("id");
						}
					}
                    break;
                case "bcm_datasortmembertree":
                    if (memberId == null) {
						DynamicObject datasort = QueryDimensionServiceHelper.getMemberMsgByNumber(adjust.getModelId(),
								"Actual", "bcm_datasortmembertree");
						if (datasort != null) {
							memberId = datasort.getString("id");
						}
					}
                    break;
                case "bcm_userdefinedmembertree":
                    if (memberId == null) {
						// A user-defined dimension with no member falls back to the member
						// numbered shortnumber + "None", e.g. shortnumber "C1" gives "C1None". The
						// query orders by level, then dseq, with a limit of 1, so among several
						// matches the first in that order wins. With no match, memberId stays
						// null.
						QFBuilder qf = new QFBuilder("model", "=", adjust.getModelId());
						qf.add("dimension.number", "=", map.get("number"));
						qf.add("number", "=", map.get("shortnumber") + "None");
						List<Object> pks = QueryServiceHelper.queryPrimaryKeys("bcm_userdefinedmembertree",
								qf.toArray(), "level,dseq", 1);
						if (pks.size() > 0) {
							memberId = pks.get(0).toString();
						}
					}
                    break;
                default:
                    break;
                }
				
				// A null memberId is stored as well; handleCommomEntryFilltoAdjustModel then
				// builds that entry without a member.
				map.put("viewmemb_Id", memberId);
				commom.add(map);
			}else if(SPREAD.equals(map.get("panel"))){
				spread.add(map);
			}
		}

        // When checkIcEnt is false, getPointEntry leaves out the intercompany dimension, so it is
        // appended here as a common entry. Its seq is the dimension's dseq, and its member is the
        // one numbered "ICNone". The map has no "number" or "sign" key, so the handler numbers the
        // entry by its entity name.
        if (!QueryDimensionServiceHelper.checkIcEnt(adjust.getModelId())) {
            Map<String, String> map = new HashMap<String, String>(16);
            map.put("entity", "bcm_icmembertree");
            map.put("seq", QueryDimensionServiceHelper.getMsgByNumber(adjust.getModelId(), DimTypesEnum.INTERCOMPANY.getNumber()).getString("dseq"));
            String selectFields = "id";
            QFilter fmodelid = new QFilter("model", "=", adjust.getModelId());
            QFilter fmodelid2 = new QFilter("number", "=", "ICNone");
            QFilter[] filters = {fmodelid, fmodelid2};
            DynamicObject member = QueryServiceHelper.queryOne("bcm_icmembertree", selectFields, filters);
            String memberId = String.valueOf(member.get("id"));
            map.put("viewmemb_Id", memberId);
            commom.add(map);
        }
        // Common entries are written before spread ones; each handler first clears its own list on
        // the model, so the call replaces the layout rather than extending it. The method always
        // returns true.
        handleCommomEntryFilltoAdjustModel(adjust, commom, pageview);
        handleSpreadEntryFilltoAdjustModel(adjust, spread, pageview);
		return true;
	}
	
	/**
	 * Rebuilds the model's common entries from string maps. For each map it queries the
	 * bcm_dimension rows with the same member model and takes the one whose dseq equals the map's
	 * seq, because several dimensions can share one member-tree entity, as the user-defined tree
	 * does.
	 */
	public static void handleCommomEntryFilltoAdjustModel(AdjustModel model,List<Map<String,String>> entries,AbstractFormPlugin pageview){
		model.getCommDimensionEntries().clear();
        DynamicObject temp = null;
        for (Map<String, String> entry : entries) {//放到实体中
            // temp is reset so that a dimension row from the previous entry is never reused when
            // no row matches this one.
            temp = null;
            CommDimensionEntry viewentry = new CommDimensionEntry(model);
            if (MERGENODE.equals(entry.get("number"))) {
                viewentry.setNumber(MERGENODE);
                viewentry.setName(
                        ResManager.loadKDString("\u7236\u7ea7\u7ec4\u7ec7", "AdjustModelUtil_0", "fi-bcm-formplugin", new Object[0]));//把维度实体保存入视图实体
            }
            viewentry.setSeq(Integer.parseInt(entry.get("seq")));
            String selectFields = "id,number,name,membermodel,dseq";
            QFilter fmodelid = new QFilter("membermodel", "=", entry.get("entity"));
            QFilter fmodelid2 = new QFilter("model", "=", model.getModelId());
            QFilter[] filters = {fmodelid, fmodelid2};
            DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil", "bcm_dimension", selectFields, filters, null);
            if (dcs != null && dcs.size() > 0) {
                for (DynamicObject dynamicObject : dcs) {
                    if (dynamicObject.getString("dseq").equals(entry.get("seq"))) {
                        temp = dynamicObject;
                        break;
                    }
                }
            }

            Dimension dim = TemplateDimSettingUtil.convertDynaObj2Dimension(temp);
            viewentry.setDimension(dim);

            // A member is loaded only for a non-empty id other than "0". temp then switches from
            // the dimension row to the member object, so the data entity number set below comes
            // from the member when one exists and from the dimension row otherwise.
            if (StringUtils.isNotEmpty(entry.get("viewmemb_Id")) && !entry.get("viewmemb_Id").equals("0")) {
                temp = TemplateDimSettingUtil.loadMemberObject(dim.getMemberEntityNumber(),
                        entry.get("viewmemb_Id"));
                Member member = TemplateDimSettingUtil.convertDynaObj2Member(temp);
                member.setDimension(dim);
                viewentry.setMember(member);
            }
            if (temp != null) {
                dim.setDataEntityNumber(temp.getDataEntityType().getName());//把维度数据模型的名称放到维度中
            }
            // This assignment overrides the one at the top of the loop: an entry is numbered
            // MERGENODE only when its sign is bcm_mergenode, and otherwise by its member-tree
            // entity name.
            if ("bcm_mergenode".equals(entry.get("sign"))) {
                viewentry.setNumber(MERGENODE);
            } else {
                viewentry.setNumber(entry.get("entity"));
            }
            model.getCommDimensionEntries().add(viewentry);
        }
	}
	
	/**
	 * Variant for maps that already carry the bcm_dimension row under "dimension" and the seq as a
	 * String, so no query is made. The viewmemb_Id value is cast to String for the empty check and
	 * passed to loadMemberObject as it is.
	 */
	public static void handleCommomEntryFilltoAdjustModel(AdjustModel model,List<Map<String,Object>> entries){
        model.getCommDimensionEntries().clear();
        DynamicObject temp = null;
        for (Map<String, Object> entry : entries) {//放到实体中
            CommDimensionEntry viewentry = new CommDimensionEntry(model);
            if (MERGENODE.equals(entry.get("number"))) {
                viewentry.setNumber(MERGENODE);
                viewentry.setName(
                        ResManager.loadKDString("\u7236\u7ea7\u7ec4\u7ec7", "AdjustModelUtil_0", "fi-bcm-formplugin", new Object[0]));//把维度实体保存入视图实体
            }
            viewentry.setSeq(Integer.parseInt((String)entry.get("seq")));

            temp = (DynamicObject)entry.get("dimension");
            Dimension dim = TemplateDimSettingUtil.convertDynaObj2Dimension(temp);
            viewentry.setDimension(dim);

            if (StringUtils.isNotEmpty((String)entry.get("viewmemb_Id")) && !entry.get("viewmemb_Id").equals("0")) {
                temp = TemplateDimSettingUtil.loadMemberObject(dim.getMemberEntityNumber(),
                        entry.get("viewmemb_Id"));
                Member member = TemplateDimSettingUtil.convertDynaObj2Member(temp);
                member.setDimension(dim);
                viewentry.setMember(member);
            }
            // The data entity number comes from the member object when one was loaded, and from
            // the dimension row otherwise.
            dim.setDataEntityNumber(temp.getDataEntityType().getName());//把维度数据模型的名称放到维度中
            model.getCommDimensionEntries().add(viewentry);
        }
    }

    /**
     * Builds one common entry for a report-adjustment template from a dimension row and an
     * optional member id. A null or 0 id leaves the entry without a member and leaves the
     * dimension's data entity number unset.
     */
    public static CommDimensionEntry createCommomEntry(RptAdjustTemplateModel model,String number,String name,int seq,DynamicObject dimDy,Long memId) {
            CommDimensionEntry viewentry = new CommDimensionEntry(model);
            viewentry.setNumber(number);
            viewentry.setName(name);
            viewentry.setSeq(seq);

            Dimension dim = TemplateDimSettingUtil.convertDynaObj2Dimension(dimDy);
            viewentry.setDimension(dim);

            if (memId != null && memId != 0l) {
                DynamicObject temp = TemplateDimSettingUtil.loadMemberObject(dim.getMemberEntityNumber(),
                        memId);
                Member member = TemplateDimSettingUtil.convertDynaObj2Member(temp);
                member.setDimension(dim);
                viewentry.setMember(member);
                dim.setDataEntityNumber(temp.getDataEntityType().getName());//把维度数据模型的名称放到维度中
            }
        return viewentry;
    }

    /**
     * Spread counterpart of createCommomEntry: the entry carries only its dimension and gets no
     * member, because fillAdjustData writes the members row by row as sheet cells.
     */
    public static SpreadDimensionEntry createSpreadEntry(RptAdjustTemplateModel model,String number,String name,int seq,DynamicObject dimDy) {
        SpreadDimensionEntry viewentry = new SpreadDimensionEntry(model);
        viewentry.setNumber(number);
        viewentry.setName(name);
        viewentry.setSeq(seq);
        
        Dimension dim = TemplateDimSettingUtil.convertDynaObj2Dimension(dimDy);
        viewentry.setDimension(dim);
        return viewentry;
    }


    /**
     * Object-map variant: entries without a "dimension" row are dropped. The seq is parsed before
     * that check, so a missing or non-numeric seq throws NumberFormatException even for an entry
     * that would be dropped.
     */
    public static void handleSpreadEntryFilltoAdjustModel(AdjustModel model,List<Map<String,Object>> entries){
        model.getSpreadDimensionEntries().clear();
        DynamicObject temp = null;
        for (Map<String, Object> entry : entries) {//放到实体中
            SpreadDimensionEntry viewentry = new SpreadDimensionEntry(model);
            if (MERGENODE.equals(entry.get("number"))) {
                viewentry.setNumber(MERGENODE);
                viewentry.setName(
                        ResManager.loadKDString("\u7236\u7ea7\u7ec4\u7ec7", "AdjustModelUtil_0", "fi-bcm-formplugin", new Object[0]));//把维度实体保存入视图实体
            }
            viewentry.setSeq(Integer.parseInt((String)entry.get("seq")));

            temp = (DynamicObject)entry.get("dimension");
            if (temp != null) {
                Dimension dim = TemplateDimSettingUtil.convertDynaObj2Dimension(temp);
                viewentry.setDimension(dim);
                dim.setDataEntityNumber(temp.getDataEntityType().getName());//把维度数据模型的名称放到维度中
                model.getSpreadDimensionEntries().add(viewentry);
            }
            
        }
    }
    
    /**
     * String-map variant that looks up the dimension row the same way as the common handler, but
     * also selects fieldmapped, which fillAdjustData reads to find the row field holding each
     * dimension's member. An entry is added to the model only when a matching dimension row is
     * found.
     */
    public static void handleSpreadEntryFilltoAdjustModel(AdjustModel model,List<Map<String,String>> entries,AbstractFormPlugin pageview){
        model.getSpreadDimensionEntries().clear();
        DynamicObject temp = null;
        for (Map<String, String> entry : entries) {//放到实体中
            temp = null;
            SpreadDimensionEntry viewentry = new SpreadDimensionEntry(model);
            if(MERGENODE.equals(entry.get("number"))){
                viewentry.setNumber(MERGENODE);
                viewentry.setName(ResManager.loadKDString("\u7236\u7ea7\u7ec4\u7ec7", "AdjustModelUtil_0", "fi-bcm-formplugin", new Object[0]));//把维度实体保存入视图实体
            }
            viewentry.setSeq(Integer.parseInt(entry.get("seq")));

            String selectFields = "id,number,name,membermodel,dseq,fieldmapped";
            QFilter fmodelid = new QFilter("membermodel", "=", entry.get("entity"));
            QFilter fmodelid2 = new QFilter("model", "=", model.getModelId());
            QFilter[] filters = {fmodelid, fmodelid2};
            DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil", "bcm_dimension", selectFields, filters, null);
            if (dcs != null && dcs.size() > 0) {
                for (DynamicObject dynamicObject : dcs) {
                    if(dynamicObject.getString("dseq").equals(entry.get("seq"))) {
                        temp = dynamicObject;
                        break;
                    }
                }
            }
            if (temp != null) {
                Dimension dim = TemplateDimSettingUtil.convertDynaObj2Dimension(temp);
                viewentry.setDimension(dim);
                dim.setDataEntityNumber(temp.getDataEntityType().getName());//把维度数据模型的名称放到维度中
                model.getSpreadDimensionEntries().add(viewentry);
            }
            // The number is assigned after the entry is added: merge-node entries get MERGENODE
            // and the others get their member-tree entity name.
            if (MERGENODE.equals(entry.get("sign"))) {
                viewentry.setNumber(MERGENODE);
            } else {
                viewentry.setNumber(entry.get("entity"));
            }

        }
    }
    
	/**
	 * Here the org-tree flag comes from the page cache alone, unlike fillBack2AdjustModel, which
	 * also treats every non-HwApp deployment as org-tree.
	 */
	public static List<Map<String,String>> getPointEntry(AbstractFormPlugin page,AdjustModel tem){
        boolean isOrgTreeType = "0".equals(page.getPageCache().get("adjustListStype"));
	    return getPointEntry(page, tem, null, isOrgTreeType);
	}
	
	public static List<Map<String,String>> getPointEntry(AbstractFormPlugin page, AdjustModel adjust, String defautSpread,
			boolean isOrgTreeType) {
        Map<String, Pair<Boolean, String>> userDefineDimSet = AdjustmentServiceHelper
                .getUserDefineDimSet(adjust.getModelId(), adjust.getPermClass());
		List<Map<String, String>> allPoint;
		// With a template the panels copy the template: a dimension is common exactly when it is
		// not among the template's spread dimensions.
		if (StringUtils.isNotEmpty(defautSpread)) {
			AdjustModel templateModel = (AdjustModel) ObjectSerialUtil.deSerializedBytes(defautSpread);
			List<String> spreadDimNumList = templateModel.getSpreadDimensionEntries().stream().map(com -> com.getDimension().getNumber()).collect(Collectors.toList());
			allPoint = getPointEntry(adjust.getModelId(), dimnum -> !spreadDimNumList.contains(dimnum));
		} else {
		    allPoint = new ArrayList<>(10);
            // Without a template, a dimension is common when it is Currency in org-tree layout,
            // one of these six fixed dimensions, or neither Account nor Entity with a user-defined
            // member other than "0"; && binds tighter than ||. Account and Entity therefore always
            // go to the spread panel. E.g. a custom dimension with p2 "0" goes to spread, with p2
            // "1001" to common.
            List<String> commonDimNumList = Arrays.asList(DimTypesEnum.SCENARIO.getNumber(),
                    DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.PROCESS.getNumber(),
                    DimTypesEnum.DATASORT.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber());
            // 添加父级组织字段
            if (OrgRelaProcessMembPool.isRelaProcess(adjust.getProcess())) {
                // For related-process adjustments an extra Entity map signed bcm_mergenode is put
                // first with seq "1"; it is common in org-tree layout and a spread column
                // otherwise.
                Map<String, String> dimMap = new HashMap<>(16);
                dimMap.put("name", ResManager.loadKDString("\u7236\u7ea7\u7ec4\u7ec7", "AdjustModelUtil_0", "fi-bcm-formplugin", new Object[0]));
                dimMap.put(ENTITY, "bcm_entitymembertree");
                dimMap.put("sign", MERGENODE);
                dimMap.put("seq", "1");
                dimMap.put("number", "Entity");
                dimMap.put("panel", isOrgTreeType ? COMMOM : SPREAD);
                allPoint.add(dimMap);
            }
            allPoint.addAll(getPointEntry(adjust.getModelId(),
                    dimnum -> (isOrgTreeType && DimTypesEnum.CURRENCY.getNumber().equals(dimnum)) || commonDimNumList.contains(dimnum) ||
                            !("Account".equals(dimnum) || "Entity".equals(dimnum))
                                    && !("0".equals(userDefineDimSet.get(dimnum).p2))));
		}
		return allPoint;
	}
	
    /**
     * Turns each dimension of the model into a string map with name, entity, sign, seq, number and
     * shortnumber, and tags it COMMOM or SPREAD through the predicate. The sign joins member
     * model, dseq and "s" for common or "t" for spread, e.g. "bcm_rulemembertree" with dseq "3"
     * becomes "bcm_rulemembertree3t" in the spread panel. Intercompany is skipped when checkIcEnt
     * is false.
     */
    public static List<Map<String,String>> getPointEntry(long model, Predicate<String> commontest){
        List<Map<String,String>> allPoint = new ArrayList<>(10);
        Map<String,String> dimMap;
        DynamicObjectCollection dimensions = QueryDimensionServiceHelper.getDimensionBaseInfos(model);
        for (DynamicObject dim : dimensions) {
            if(DimTypesEnum.INTERCOMPANY.getNumber().equals(dim.getString("number")) && !QueryDimensionServiceHelper.checkIcEnt(model)){
                continue;
            }

            String number = dim.getString("number");
            String entity = dim.getString("membermodel");
            String seq = dim.getString("dseq");
            dimMap = new HashMap<>(16);
            dimMap.put("name",dim.getString("name"));
            dimMap.put(ENTITY,entity);
            dimMap.put("sign",entity + seq + "s");
            dimMap.put("seq",seq);
            dimMap.put("number",number);
            dimMap.put("shortnumber",dim.getString("shortnumber"));

            if(commontest.test(number)){
                dimMap.put("panel",COMMOM);
            }else{
                dimMap.put("sign",dim.getString("membermodel") + seq + "t");
                dimMap.put("panel",SPREAD);
            }
            allPoint.add(dimMap);
        }
        return allPoint;
    }
    
    /**
     * <p>
     * 搭建分录表格
     * </p>
     * 
     * @param plugin 主入口
     * @param acFModel 调整表格模型
     * @param isDisplayMultiCurrency 是否展示多方案数据
     */
	public static void buildSpreadNoLoadData(AbstractBaseFormPlugin plugin, AdjustSheetHandler acFModel,
			boolean isDisplayMultiCurrency) {
        // Only sheet 0 is cleared and rebuilt. Columns are added in this order: group, seq and
        // description, then the spread dimensions, the amount columns, and finally the flag
        // columns. fillAdjustData later finds them through the handler's index map.
        AdjustModel adjust = acFModel.getAdjust();

        acFModel.getSpreadManager().getBook().getSheet(0).clear();
        // When multi-currency display is requested but no currency is found for the merge org and
        // business type, the user gets an error notification and the single-currency layout is
        // built instead.
        List<DimMember> dimMembers = isDisplayMultiCurrency
                ? RptAdjustEntryCopyHelper.getMultipleCurrency(plugin.getModelId(), adjust.getMergeId(), adjust.getBussnesstype()) : new ArrayList<>(10);
        // 如果未取到多方案
        if (isDisplayMultiCurrency && dimMembers.isEmpty()) {
            plugin.getView()
                    .showErrorNotification(
                            ResManager.loadKDString("\u65e0\u6cd5\u5728\u5206\u5f55\u6298\u7b97\u5e01\u522b\u8bbe\u7f6e\u4e2d\uff0c\u901a\u8fc7\u8868\u6240\u5c5e\u7ec4\u7ec7\u548c\u4e1a\u52a1\u7c7b\u578b\u627e\u5230\u5bf9\u5e94\u7684\u5e01\u522b\u3002", "AdjustModelUtil_1", "fi-bcm-formplugin", new Object[0]));
            isDisplayMultiCurrency = false;
        }

        // 预估最大行数
        String idsMapStr = (String) adjust.get("idsMap");
        // The row estimate counts distinct default-currency row ids plus distinct group numbers,
        // because fillAdjustData inserts a separator row between groups; e.g. 10 rows in 3 groups
        // give 13. When idsMap is set, the rows of the ids listed under this adjustment's number
        // are counted instead of those of its own id.
        QFBuilder qf = new QFBuilder(IS_DEFAULT_CURRENCY, "=", DEFAULT_CURRENCY);
        if (idsMapStr == null) {
            qf.add("adjust", "=", adjust.getId());
        } else {
            Map<String, List<Long>> idsMap = (Map<String, List<Long>>) ObjectSerialUtil.deSerializedBytes(idsMapStr);
            qf.add("adjust", "in", idsMap.get(adjust.getNumber()).toArray());
        }
        int maxRow = 0;
        // The id count runs on a copy and the group count on ds itself; try-with-resources closes
        // the data set.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryAdjustDataSize", "bcm_rptadjustdata", "id,groupnum",
                qf.toArray(), null, -1)) {
            maxRow = ds.copy().count("id", true) + ds.count(GRPUPNUM, true);
        }
        acFModel.setMaxRow(maxRow);
        // Group number, seq and description fill the first three columns, which the setColumnWidth
        // calls below size to 50, 30 and 150 at indexes 0 to 2.
        acFModel.addColumnAutoCalColNum(GRPUPNUM, ResManager.loadKDString("\u5206\u7ec4\u53f7", "AdjustModelUtil_2", "fi-bcm-formplugin", new Object[0]),
                false, null);
        acFModel.addColumnAutoCalColNum(SEQ, ResManager.loadKDString("\u5e8f\u53f7", "AdjustModelUtil_3", "fi-bcm-formplugin", new Object[0]), false, null);
        acFModel.addColumnAutoCalColNum(DESCRIPTION, ResManager.loadKDString("\u6458\u8981", "AdjustModelUtil_4", "fi-bcm-formplugin", new Object[0]), false, null);
        acFModel.setColumnWidth(0, 50);
        acFModel.setColumnWidth(1, 30);
        acFModel.setColumnWidth(2, 150);

        // The merge-node common entry takes the adjustment's merge org id as its id.
        for (CommDimensionEntry commonDim : adjust.getCommDimensionEntries()) {
            if (MERGENODE.equals(commonDim.getNumber())) {
                commonDim.setId(adjust.getMergeId());
            }
        }
        // One column per spread dimension. A Currency column is locked, except under process
        // "RAdj", where it stays editable and multi-currency display is switched off. The
        // merge-node column gets the localized header under key AdjustModelUtil_0 instead of the
        // dimension name.
        for (SpreadDimensionEntry spread : adjust.getSpreadDimensionEntries()) {
            boolean isLock = false;
            String colname = spread.getDimension().getName();
            if (spread.getDimension().getNumber().equals("Currency")) {
                if ("RAdj".equals(adjust.getProcess())) {
                    isDisplayMultiCurrency = false;
                } else {
                    isLock = true;
                }
            } else if (MERGENODE.equals(spread.getNumber())) {
                colname =  ResManager.loadKDString("\u7236\u7ea7\u7ec4\u7ec7", "AdjustModelUtil_0", "fi-bcm-formplugin", new Object[0]);
            }
            acFModel.addColumnAutoCalColNum(spread.getNumber(), colname, isLock, spread.getDimension());
        }
        
        IDimMember iDimMember = null;
        // Multi-currency layout: the before-conversion columns are labelled with the source
        // currency's name, then come one converted column set for the target currency and one set
        // per extra configured currency.
        if (isDisplayMultiCurrency) {
            QFilter idFilter = new QFilter("id", "=", adjust.getCvtBeforeCurrencyId());
            DynamicObject srcCurrency = QueryServiceHelper.queryOne("bcm_currencymembertree", "name,number",
                    idFilter.toArray());
            String srcCurrencyName = (srcCurrency == null) ? null : srcCurrency.getString("name");

            acFModel.addBeforeCvtMoneyColumn(acFModel.getCurrentMaxCol(), srcCurrencyName);
            // The target currency is fixed by number when mergeinspread is set: "DC" for RAdj and
            // "EC" otherwise. Without mergeinspread it comes from getAdjustCurrencyDynByDc for the
            // merge org, year and period. That result is cached per thread under a key built from
            // "adjustMergeId", the merge id and false.
            if (adjust.isMergeinspread()) {
                if ("RAdj".equals(adjust.getProcess())) {
                    iDimMember = new DimMember(
                            ResManager.loadKDString("\u9ed8\u8ba4\u5e01", "AdjustModelUtil_5", "fi-bcm-formplugin", new Object[0]), "DC", null,
                            new kd.fi.bcm.spread.model.Dimension(null, "Currency", null));
                } else {
                    iDimMember = new DimMember(ResManager.loadKDString("\u672c\u5e01", "AdjustModelUtil_6", "fi-bcm-formplugin", new Object[0]),
                            "EC", null,
                            new kd.fi.bcm.spread.model.Dimension(null, "Currency", null));
                }
            } else {
                DynamicObject tarCurrency = (DynamicObject) ThreadCache
                        .get("adjustMergeId" + adjust.getMergeId() + false,
                                () -> OrgCurrencyServiceHelper.getAdjustCurrencyDynByDc(adjust.getMergeId(),
                                        adjust.getYearId(), adjust.getPeriodId(), false)); // 获取填报本币
                iDimMember = new DimMember((tarCurrency == null) ? null : tarCurrency.getString("name"),
                        (tarCurrency == null) ? null : tarCurrency.getString("number"), null,
                        new kd.fi.bcm.spread.model.Dimension(null, "Currency", null));
            }
            acFModel.addCvtMoneyColumn(srcCurrencyName, null, iDimMember.getName());

            // 折算列
            boolean isexistDefaultCurr = !adjust.isMergeinspread();
            // Extra columns are added only when the source currency was found. Without
            // mergeinspread, the target currency already has its column and is skipped; members
            // numbered "DC" or "EC" never get extra columns. fillAdjustData looks these columns up
            // under keys built by getColumnKey, such as rate plus the currency number.
            if(srcCurrency != null){
                for (IDimMember member : dimMembers) {
                    if (isexistDefaultCurr && member.getNumber().equals(iDimMember.getNumber())) {
                        continue;
                    }
                    if (!("DC".equals(member.getNumber()) || "EC".equals(member.getNumber()))) {
                        acFModel.addCvtMoneyColumn(srcCurrencyName, member.getNumber(), member.getName());
                    }
                }
            }
        } else {
            // The single-currency layout still adds the before-conversion and converted columns,
            // only without currency names.
            acFModel.addBeforeCvtMoneyColumn(acFModel.getCurrentMaxCol(), null);
            acFModel.addCvtMoneyColumn(null, null, null);
        }
        acFModel.addColumnAutoCalColNum(ENTRYROWTYPE, ResManager.loadKDString("\u5206\u5f55\u884c\u7c7b\u578b", "AdjustModelUtil_7", "fi-bcm-formplugin", new Object[0]), false, null);
        acFModel.addColumnAutoCalColNum(ENTRYSOURCE, ResManager.loadKDString("\u5206\u5f55\u6765\u6e90", "AdjustModelUtil_8", "fi-bcm-formplugin", new Object[0]), false, null);
        acFModel.addColumnAutoCalColNum(LINKSOURCE, ResManager.loadKDString("\u5173\u8054\u4e3b\u9644\u8054\u52a8", "AdjustModelUtil_9", "fi-bcm-formplugin", new Object[0]), false, null);
        acFModel.addColumnAutoCalColNum(ISCHANGED, ResManager.loadKDString("\u662f\u5426\u624b\u5de5\u4fee\u6539", "AdjustModelUtil_10", "fi-bcm-formplugin", new Object[0]), false, null);
        acFModel.addColumnAutoCalColNum(CALCULATE_CONTENT,
                ResManager.loadKDString("\u8ba1\u7b97\u8fc7\u7a0b\u5217", "AdjustModelUtil_18", "fi-bcm-formplugin", new Object[0]),
                false, null);

        // Header row 0 is coloured #b2b2b2 and locked, with currentMaxCol + 1 as the column
        // extent.
        int cc = acFModel.getCurrentMaxCol() + 1;
        acFModel.setCellColorStyle(0, 1, 0, cc, "#b2b2b2", 1);
        acFModel.setCellLock(0, 1, 0, cc);
        // The row-type, source, link, changed and calculation columns are hidden; fillAdjustData
        // still writes each row's values into them.
        acFModel.setColumnVisible(
                new int[] { acFModel.getIndexMap().get(ENTRYROWTYPE), acFModel.getIndexMap().get(ENTRYSOURCE),
                        acFModel.getIndexMap().get(LINKSOURCE), 
                        acFModel.getIndexMap().get(ISCHANGED), acFModel.getIndexMap().get(LINKSOURCE),
                        acFModel.getIndexMap().get(CALCULATE_CONTENT)},
                false);

        // The client receives an empty sheet with at least 500 rows and five columns beyond the
        // last one; e.g. an estimate of 13 rows and last column 20 give 500 rows and 25 columns.
        // invokeCommands runs only after that call.
        SpreadClientInvoker.invokeSetSpreadJsonMethod(plugin.getClientViewProxy(), acFModel.getSpreadkey(),
                getEmptyJson(Math.max(acFModel.getMaxRow(), 500), acFModel.getCurrentMaxCol() + 5));
        acFModel.invokeCommands();
	}
	
	/**
	 * 构建分录表格（初次加载页面）
	 * 
	 * @param plugin
	 *            主入口
	 * @param adjust
	 *            调整实体
	 * @param spreadmodel
	 *            调整表格模型
	 * @param spreadkey
	 *            表格key
	 * @param isDisplayMultiCurrency
	 *            是否展示多方案数据
	 */
	public static void buildSpread(AbstractBaseFormPlugin plugin, AdjustModel adjust, SpreadManager spreadmodel, String spreadkey, boolean isDisplayMultiCurrency) {
		// A non-empty stored spread JSON means the sheet was saved before. It is sent to the
		// client as it is, and no query or layout work is done.
		boolean init = StringUtils.isEmpty(adjust.getSpreadJson());
		if (init) {
		    spreadmodel.getBook().getSheet(0).clear();
		    List<DimMember> dimMembers = isDisplayMultiCurrency
                    ? RptAdjustEntryCopyHelper.getMultipleCurrency(plugin.getModelId(), adjust.getMergeId(), adjust.getBussnesstype()) : new ArrayList<>(10);
            // 如果未取到多方案
            if (isDisplayMultiCurrency && dimMembers.isEmpty()) {
                plugin.getView()
                        .showErrorNotification(
                                ResManager.loadKDString("\u65e0\u6cd5\u5728\u5206\u5f55\u6298\u7b97\u5e01\u522b\u8bbe\u7f6e\u4e2d\uff0c\u901a\u8fc7\u8868\u6240\u5c5e\u7ec4\u7ec7\u548c\u4e1a\u52a1\u7c7b\u578b\u627e\u5230\u5bf9\u5e94\u7684\u5e01\u522b\u3002", "AdjustModelUtil_1", "fi-bcm-formplugin", new Object[0]));
                isDisplayMultiCurrency = false;
            }
            // Process "RAdj" with Currency among the spread dimensions also turns multi-currency
            // display off before the layout is built.
            if ("RAdj".equals(adjust.getProcess()) && adjust.getSpreadDimensionEntries().stream()
                    .anyMatch(s -> "Currency".equals(s.getDimension().getNumber()))) {
                isDisplayMultiCurrency = false;
            }
			// buildSpreadNoLoadData repeats the currency lookup and the fallback for its own
			// layout; the dimMembers list from here is the one passed to fillAdjustData. Linkage
			// rows are included only when the adjustment's isIncludeLinkage attribute parses as
			// true.
			AdjustSheetHandler acFModel = new AdjustSheetHandler(plugin.getView(), adjust, spreadmodel, spreadkey);
			buildSpreadNoLoadData(plugin, acFModel, isDisplayMultiCurrency);
            boolean isIncludeLinkage = false;
            if (adjust.get("isIncludeLinkage") != null) {
                isIncludeLinkage = Boolean.parseBoolean(adjust.get("isIncludeLinkage").toString());
            }
            fillAdjustData(plugin, acFModel, isIncludeLinkage, dimMembers, isDisplayMultiCurrency);
		} else {
			SpreadClientInvoker.invokeSetSpreadJsonMethod(plugin.getClientViewProxy(),spreadkey, adjust.getSpreadJson());
		}
	}

	/**
	 * Key of a per-currency column, e.g. RATE and "USD" give "rate_USD".
	 */
	private static String getColumnKey(String key, String currencyNumber) {
	    return key + "_" + currencyNumber;
    }

	/**
	 * 设置列宽
	 * 
	 * @param colIndex
	 * @param width
	 * @param view
	 * @param spreadKey
	 */
	public static void setAddColumnWidth(int[] colIndex, int width, IClientViewProxy view, String spreadKey) {
		// Sends a single set-width call that applies the same width to all the given column
		// indexes.
		Map<String, Object> map = new HashMap<String, Object>(16);
        map.put("index", colIndex);
        map.put("num", width);
        SpreadClientInvoker.invokeSetColumsWidthMethod(view, spreadKey, map);
	}

	/**
	 * Minimal spread JSON with one sheet named sheet1, whose row and column counts are written as
	 * strings; e.g. 500 and 25 give rowCount "500" and columnCount "25".
	 */
	public static String getEmptyJson(int maxrow, int maxcol) {
		return "{\"version\":\"10.0.1\",\"sheets\":{\"sheet1\":{\"name\":\"sheet1\",\"rowCount\":\"" + maxrow
				+ "\",\"columnCount\":\"" + maxcol + "\"}}}";
	}

	/**
	 * 填充数据
	 * 
	 * @param plugin
	 *            主入口
	 * @param acFModel
	 *            调整表格模型
	 * @param isIncludeLinkage
	 *            是否关联主附联动
	 * @param dimMembers
	 *            多方案列成员
	 * @param isDisplayMultiCurrency
	 *            是否展示多方案数据
	 */
	public static void fillAdjustData(AbstractBaseFormPlugin plugin, AdjustSheetHandler acFModel, boolean isIncludeLinkage,
			List<DimMember> dimMembers, boolean isDisplayMultiCurrency) {
		// Data row r lands at sheet row r plus the number of group separators written so far, and
		// each value goes to the column that the handler's index map gives for its key.
		AdjustModel adjust = acFModel.getAdjust();
		SpreadManager spreadmodel = acFModel.getSpreadManager();
		Sheet sheet = spreadmodel.getBook().getSheet(0);
		QFBuilder qf = new QFBuilder();
		// The adjustment filter is the same as in buildSpreadNoLoadData, so the row estimate and
		// the loaded rows cover the same adjustments.
		String idsMapStr = (String) adjust.get("idsMap");
		if (idsMapStr == null) {
			qf.add("adjust", "=", adjust.getId());
		} else {
			Map<String, List<Long>> idsMap = (Map<String, List<Long>>) ObjectSerialUtil.deSerializedBytes(idsMapStr);
			qf.add("adjust", "in", idsMap.get(adjust.getNumber()).toArray());
		}
		// Without linkage, only entry sources 1, 3, 5, 7 and 8 are loaded; without multi-currency,
		// only default-currency rows are loaded.
		if(!isIncludeLinkage){
	          qf.add(ENTRYSOURCE, "in",
	                    new String[] { String.valueOf(1),
	                            String.valueOf(3),
	                            String.valueOf(5),
	                            String.valueOf(7),
	                            String.valueOf(8)});
		  }
		if(!isDisplayMultiCurrency){
		     qf.add(IS_DEFAULT_CURRENCY, "=", DEFAULT_CURRENCY);
		 }

		// All fields of bcm_rptadjustdata are loaded, ordered by showseq, then group number, then
		// dseq; the steps below keep that order when they append rows.
		String selectFields = String.join(",", EntityMetadataCache.getDataEntityType("bcm_rptadjustdata").getAllFields().keySet());
        DynamicObject[] sourceDataListtemp = BusinessDataServiceHelper.load("bcm_rptadjustdata",
                selectFields,
                qf.toArray(), "showseq,groupnum, dseq");
        
        DynamicObjectCollection adjustDatas = new DynamicObjectCollection();
        boolean isSourcePage = true;
        
        // 获取分录数据：主体数据和联动数据
        List<DynamicObject> linkDataList = null;
        List<DynamicObject> sourceDataList = null;
        // Without a linked adjustment, rows are split by entry source: sources listed in
        // EntrySourceEnum.getLinkList() are link rows and all others are source rows.
        if(adjust.getLinkagelinksourceId() == 0) {
            List<Integer> linkTypeList = EntrySourceEnum.getLinkList();
            linkDataList = new ArrayList<>(sourceDataListtemp.length);
            sourceDataList = new ArrayList<>(sourceDataListtemp.length);
            for (DynamicObject srcData : sourceDataListtemp) {
                if (linkTypeList.contains(srcData.getInt(ENTRYSOURCE))) {
                    linkDataList.add(srcData);
                } else {
                    sourceDataList.add(srcData);
                }
            }
        }else {
            // With a linked adjustment, this adjustment's rows form the source side when its
            // header entry source is SOURCE or SHARE, and the link side otherwise. The other side
            // is loaded from the linked adjustment in the same order. When isSourcePage is false,
            // the rows are greyed later.
            isSourcePage = adjust.getEntrySource().equals(ElimHeaderSourceEnum.SOURCE.getValue())
                    || adjust.getEntrySource().equals(ElimHeaderSourceEnum.SHARE.getValue());
            if (isSourcePage) {
                sourceDataList = Arrays.asList(sourceDataListtemp);
                linkDataList = Arrays.asList(BusinessDataServiceHelper.load("bcm_rptadjustdata", selectFields,
                        new QFBuilder("adjust", "=", adjust.getLinkagelinksourceId()).toArray(),"showseq,groupnum, dseq"));
            } else {
                linkDataList = Arrays.asList(sourceDataListtemp);
                sourceDataList = Arrays.asList(BusinessDataServiceHelper.load("bcm_rptadjustdata", selectFields,
                        new QFBuilder("adjust", "=", adjust.getLinkagelinksourceId()).toArray(),"showseq,groupnum,dseq"));
            }
        }
        
        // Each source row is followed by the link rows of the same group whose dseq equals the
        // source dseq or starts with it and "-", such as "1-1" and "1-2" after "1". This is done only for
        // default-currency source rows. Link rows matched nowhere are appended after all source
        // rows, in the map's iteration order.
        if(isIncludeLinkage) {
            // removeIf drops every matched row from its group list, so a link row matched for one
            // source row is not added again for a later source row of the same group.
            Map<String,List<DynamicObject>> linkDatamap = linkDataList.stream().collect(Collectors.groupingBy(p->p.getString(GRPUPNUM)));
            for(DynamicObject srcData : sourceDataList) {
                adjustDatas.add(srcData);
                List<DynamicObject> linkDatas = linkDatamap.get(srcData.getString(GRPUPNUM));
                if(linkDatas != null && srcData.getBoolean(IS_DEFAULT_CURRENCY)) {
                    linkDatas.removeIf(linkData -> {
                        if(linkDatas.contains(linkData)) {
                            if(linkData.getString(GRPUPNUM).equals(srcData.getString(GRPUPNUM))
                                    && (linkData.getString(SEQ).equals(srcData.getString(SEQ))
                                            || linkData.getString(SEQ).startsWith(srcData.getString(SEQ) + "-"))) {
                                adjustDatas.add(linkData);
                                return true;
                            }
                        }
                        return false;
                    });
                }
            }
            linkDatamap.values().forEach(linkDatas->{
                if(!linkDatas.isEmpty()) {
                    adjustDatas.addAll(linkDatas);
                }
            });
        } else {
            for(DynamicObject srcData : sourceDataList) {
                adjustDatas.add(srcData);
            }
        }
        
		// In multi-currency mode only default-currency rows become sheet rows.
		// getDefaultCurrencyRows returns null for an empty list, and in that case nothing is
		// written and invokeCommands is not called.
		DynamicObjectCollection defaultCurrencyAdjustDatas = isDisplayMultiCurrency ? getDefaultCurrencyRows(adjustDatas) : adjustDatas;
		Map<String, Integer> indexMap = acFModel.getIndexMap();
		if (defaultCurrencyAdjustDatas != null) {
			int diff = 0;
			for (int row = 1; row <= defaultCurrencyAdjustDatas.size(); row++) {
				DynamicObject adjustData = defaultCurrencyAdjustDatas.get(row - 1);
				int current = adjustData.getInt(ENTRYSOURCE);
				// When the group number changes, a separator row of dashes is written across all
				// sheet columns and diff moves later rows down. E.g. with groups G1, G1, G2, the
				// first two rows land on sheet rows 1 and 2, row 3 becomes the separator, and the
				// G2 row lands on row 4.
				if (row > 1 && !adjustData.getString(GRPUPNUM).equals(defaultCurrencyAdjustDatas.get(row - 2).getString(GRPUPNUM))) {
					// 添加分组线
                    for (int j = 0; j < sheet.getMaxColumnCount(); j++) {
                        acFModel.setCellValue(row + diff, j, "---------------------------------------");
                    }
                    diff++;
				}

				Cell cell;
				// The group cell carries the row id and its entryentity collection as the
				// linkageInfo user object. Seq cells without "-" are marked issource, e.g. "1" but
				// not "1-2".
				cell = acFModel.setCellValue(row + diff, indexMap.get(GRPUPNUM), adjustData.getString(GRPUPNUM));
                Map<String, Object> linkageInfo = new HashMap<>(16);
                setLinkageInfo(adjustData, linkageInfo);
                cell.setUserObject("linkageInfo", linkageInfo);
                
				cell = acFModel.setCellValue(row + diff, indexMap.get(SEQ), adjustData.getString(SEQ));
                if (StringUtils.isNotEmpty(adjustData.getString(SEQ)) && !adjustData.getString(SEQ).contains("-")) {
                    cell.setUserObject("issource", true);
                }
				cell = acFModel.setCellValue(row + diff, indexMap.get(DESCRIPTION), adjustData.getString(DESCRIPTION));

				for (SpreadDimensionEntry spread : adjust.getSpreadDimensionEntries()) {//逐个读取表格维度
					Dimension dimension = spread.getDimension();
					String minNumber;
					int index;
	                // The row field holding a dimension's member id is "merge.id" for the merge
	                // node, and otherwise fieldmapped + ".id", or the lower-cased dimension number
	                // + ".id" when fieldmapped is empty, e.g. "Account" gives "account.id". A null
	                // id leaves that cell empty.
	                if (MERGENODE.equals(spread.getNumber())) {
	                    minNumber = "merge";
	                    index = indexMap.get(MERGENODE);
					} else {
						minNumber = StringUtils.isEmpty(dimension.getFieldmapped())
								? dimension.getNumber().toLowerCase(Locale.ENGLISH)
										: dimension.getFieldmapped();
						index = indexMap.get(dimension.getNumber());
					}
					if (adjustData.get(minNumber + ".id") == null) {//如果维度的子段属性是空的，说明这个维度没存数据
						continue;
					}
					cell = acFModel.setDimensionCellValue(row + diff, index, dimension, adjustData.getLong(minNumber + ".id"), null);
				}

				// Amount cells take the row's BigDecimals; the sum cell also keeps the row's rule
				// expression as the RULEEXPR user object.
				acFModel.setCellValue(row + diff, indexMap.get(CVTBEFOREDEBIT), adjustData.getBigDecimal(CVTBEFOREDEBIT));
                acFModel.setCellValue(row + diff, indexMap.get(CVTBEFORECREDIT), adjustData.getBigDecimal(CVTBEFORECREDIT));
                acFModel.setCellValue(row + diff, indexMap.get(CVTBEFORESUMMONEY), adjustData.getBigDecimal(CVTBEFORESUMMONEY));
                acFModel.setCellValue(row + diff, indexMap.get(RATE), adjustData.getBigDecimal(RATE));
                acFModel.setCellValue(row + diff, indexMap.get(DEBIT), adjustData.getBigDecimal(DEBIT));
                acFModel.setCellValue(row + diff, indexMap.get(CREDIT), adjustData.getBigDecimal(CREDIT));
				cell = acFModel.setCellValue(row + diff, indexMap.get(SUMMONEY), adjustData.getBigDecimal(SUMMONEY));
				cell.setUserObject(RULEEXPR, adjustData.getString(RULEEXPR));

				// Every loaded row with the same group number and dseq but a different id counts
				// as a converted version of this row. Its rate, debit, credit and sum go to the
				// columns keyed by getColumnKey with its currency number. The whole of adjustDatas
				// is scanned for each sheet row.
				if (isDisplayMultiCurrency && dimMembers != null) {
                    String grpNum = adjustData.getString(GRPUPNUM);
                    String seq = adjustData.getString(SEQ);
                    Long id = adjustData.getLong("id");
                    for (DynamicObject cvtAdjustData : adjustDatas) {
                    	String cvtGrpNum = cvtAdjustData.getString(GRPUPNUM);
                        String cvtSeq = cvtAdjustData.getString("dseq");
                        Long cvtId = cvtAdjustData.getLong("id");
                        String cvtCurrencyNumber = cvtAdjustData.getString("currency.number");
                        if (cvtGrpNum.equals(grpNum) && cvtSeq.equals(seq) && !cvtId.equals(id)) {
                            acFModel.setCellValue(row + diff, indexMap.get(getColumnKey(RATE, cvtCurrencyNumber)),
                                    cvtAdjustData.getBigDecimal(RATE));
                            acFModel.setCellValue(row + diff, indexMap.get(getColumnKey(DEBIT, cvtCurrencyNumber)),
                                    cvtAdjustData.getBigDecimal(DEBIT));
                            acFModel.setCellValue(row + diff, indexMap.get(getColumnKey(CREDIT, cvtCurrencyNumber)),
                                    cvtAdjustData.getBigDecimal(CREDIT));
                            acFModel.setCellValue(row + diff, indexMap.get(getColumnKey(SUMMONEY, cvtCurrencyNumber)),
                                    cvtAdjustData.getBigDecimal(SUMMONEY));
                        }
                    }
                }
				
				acFModel.setCellValue(row + diff, indexMap.get(ENTRYROWTYPE), adjustData.getString(ENTRYROWTYPE));
				acFModel.setCellValue(row + diff, indexMap.get(ENTRYSOURCE), adjustData.getString(ENTRYSOURCE));
				acFModel.setCellValue(row + diff, indexMap.get(LINKSOURCE), adjustData.getString(LINKSOURCE));
				acFModel.setCellValue(row + diff, indexMap.get(ISCHANGED), adjustData.getString(ISCHANGED));
				//填充分录计算过程列
				acFModel.setCellValue(row + diff, indexMap.get(CALCULATE_CONTENT), adjustData.getString(CALCULATE_CONTENT));

				// 给源分录和联动数据以不同样式区分
			  if(current != 2 && current != 4 && current != 6) {
                       // Styling skips entry sources 2, 4 and 6. Rows of entry row type "2" are
                       // coloured #ffd4aa and locked; other rows are greyed with #cccccc when
                       // linkage rows are shown or the page is the link side.
                       int colMax = acFModel.getCurrentMaxCol();
                       if ("2".equals(adjustData.getString(ENTRYROWTYPE))) {
                            acFModel.setCellColorStyle(row + diff, 1, 0, colMax, "#ffd4aa", 0);
                            acFModel.setCellLock(row + diff, 1, 0, colMax);
                        } else if(isIncludeLinkage || !isSourcePage) {
	                          acFModel.setCellColorStyle(row + diff, 1, 0, colMax, "#cccccc", 0);
	                        }
                    }
			}
			// The commands are invoked once, after all rows are written.
			acFModel.invokeCommands();
		}
	}

	/**
	 * 赋值
	 */
    public static void setBigDecimalValue(Cell cell, BigDecimal bigDecimal) {
        // The amount is stored both as the cell value and under the REALVALUE user object.
        cell.setValue(bigDecimal);
        cell.setUserObject(REALVALUE, bigDecimal);
    }

	/**
	 * 把分录体的表格型栏位在所在序号保存下来
	 * 
	 * @param effectiveSheet
	 * @return
	 */

	public static Map<String, Integer> createOrGetIndexMap(Sheet effectiveSheet) {
		// Scans header row 0. A cell whose entitysign starts with "bcm_" and is not bcm_mergenode
		// is keyed by the number of its getDimension(0), e.g. "Account"; any other sign, such as
		// bcm_mergenode or "debit", becomes its own key. Columns without a sign get no entry, and
		// a repeated key keeps the rightmost column.
		Map<String, Integer> indexMap = new HashMap<>(16);
		for (int i = 0; i < effectiveSheet.getMaxColumnCount(); i++) {
			Cell cell = effectiveSheet.getCell(0, i);
			if (cell != null && cell.getUserObject("entitysign") != null) {
				String sign = (String) cell.getUserObject("entitysign");
				if (StringUtils.isNotEmpty(sign) && sign.startsWith("bcm_") && !"bcm_mergenode".equals(sign)) {
					indexMap.put(cell.getDimension(0).getNumber(), i);
				} else {
					indexMap.put(sign, i);
				}
			}
		}
		return indexMap;
	}

    /**
     * Returns null for a null or empty list, and otherwise the rows chosen by getCvtCurrencyRows.
     */
    private static DynamicObjectCollection getDefaultCurrencyRows(DynamicObjectCollection adjustDatas) {
        DynamicObjectCollection cvtAdjustDatas = null;
        if (adjustDatas != null && adjustDatas.size() > 0) {
            cvtAdjustDatas = getCvtCurrencyRows(adjustDatas);
        }
        return cvtAdjustDatas;
    }

    /**
     * Keeps, in input order, the rows whose isdefaultcurrency value equals the string "1"; when
     * none match, the result is an empty collection.
     */
    private static DynamicObjectCollection getCvtCurrencyRows(DynamicObjectCollection adjustDatas) {
        DynamicObjectCollection cvtAdjustDatas = new DynamicObjectCollection();
        if (adjustDatas != null && adjustDatas.size() > 0) {
            for (DynamicObject adjustData : adjustDatas) {
                if (DEFAULT_CURRENCY.equals(adjustData.get(IS_DEFAULT_CURRENCY))) {
                    cvtAdjustDatas.add(adjustData);
                }
            }
            return cvtAdjustDatas;
        }
        return cvtAdjustDatas;
    }

    /**
     * Fills the linkageInfo map that fillAdjustData attaches to each group-number cell.
     */
    private static void setLinkageInfo(DynamicObject adjustData, Map<String, Object> linkageInfo) {
        linkageInfo.put("id", adjustData.getLong("id"));
        linkageInfo.put("entryentity", adjustData.getDynamicObjectCollection("entryentity"));
    }

	/**
	 * Builds one cell update for SpreadClientInvoker.invokeUpdataValueMethod, using the
	 * UpdataValueMethod keys for row, column and value.
	 */
	public static Map<String, Object> packedUpdateCellMap(int r, int c, Object value) {
		Map<String, Object> valMap = new HashMap<String, Object>(16);
		valMap.put(SpreadProperties.UpdataValueMethod.R.k(), r);
		valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c);
		valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
		return valMap;
	}

	/**
	 * Builds a background-colour request: one range of rLength rows by cLength columns starting at
	 * r and c, plus a style map that holds only the colour.
	 */
	public static Map<String, Object> packedUpdateCellBackColorMap(int r, int c, int rLength, int cLength, String color) {
		Map<String, Object> features = new HashMap<String, Object>(16);
		List<Map<String, Object>> rangeList = new ArrayList<Map<String, Object>>(10);
		Map<String, Object> rangeMap = new HashMap<String, Object>(16);
		rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), r);
		rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), c);
		rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), rLength);
		rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), cLength);
		rangeList.add(rangeMap);
		Map<String, Object> styleMap = new HashMap<String, Object>(16);
		styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), color);
		features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
		features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
		return features;
	}

	/**
	 * Builds a range with the FieldInsertMethod keys for start row, start column, row count and
	 * column count.
	 */
	public static Map<String, Object> packedSelectCellMap(int r, int c, int rLength, int cLength) {
		Map<String, Object> params = new HashMap<String, Object>(16);
		params.put(SpreadProperties.FieldInsertMethod.R.k(), r);
		params.put(SpreadProperties.FieldInsertMethod.C.k(), c);
		params.put(SpreadProperties.FieldInsertMethod.RC.k(), rLength);
		params.put(SpreadProperties.FieldInsertMethod.CC.k(), cLength);
		return params;
	}

	/**
	 * 获得组号
	 * 
	 * @param adjustid
	 *            单据id
	 * @return 组号
	 */
	public static int getMaxGroupIndex(long adjustid) {
		// Returns the largest n among group names G<n> or G<n>-suffix of the adjustment, e.g.
		// "G12-3" gives 12. Names not starting with "G" are ignored, a non-numeric part such as
		// "GA" counts as 0, and no rows give 0. Every row is scanned because the descending order
		// compares strings, so "G9" sorts above "G12".
		QFBuilder qf = new QFBuilder();
		qf.add("adjust", "=", adjustid);
		DynamicObjectCollection cols = QueryServiceHelper.query("bcm_rptadjustdata", GRPUPNUM, qf.toArray(), "groupnum desc");
		int i = 0;
		for (DynamicObject obj : cols) {
			String group = obj.getString(GRPUPNUM);
			if (StringUtils.isNotEmpty(group) && group.startsWith("G")) {
				String gNum = group.split("-")[0];
				String seqSuffix = gNum.substring(1, gNum.length());
				i = Math.max(i, seqSuffix.matches("^[0-9]+$") ? Integer.parseInt(seqSuffix) : 0);
			}
		}
		return i;
	}
	
	public static List<ComboItem> setBusinessType(IDataModel dataModel, ComboEdit ce, long modelId, boolean orgIsLeaf, boolean isAdd, Object value, boolean iscontainslevel){
        // Overload that stores the business type name itself rather than its enum index.
        return setBusinessType(dataModel, ce, modelId, orgIsLeaf, isAdd, value, iscontainslevel, false);
    }

    /**
     * @param modelId  模型
     * @param orgIsLeaf  组织是否为叶子节点
     * @return pair.p1: 显示的业务类型
     * @return pair.p2: 业务类型内码
     */
    public static List<Pair<LocaleString, String>> getBussinessType(long modelId, boolean orgIsLeaf){
        // Collects the offered business types: first the entries of the CM005 record in
        // bcm_adjustbiztypeconfig that are marked shown, in record order, then each
        // BusinessTypeEnum value that is neither configured nor excluded, in enum order. Leaf
        // organizations are limited to EADJ and RADJ in both parts.
        List<Pair<LocaleString, String>> items = new ArrayList<>(10);
        Set<String> existBussType = new HashSet<>(16);
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("number", "=", "CM005");
        DynamicObject bizTypeConfig = BusinessDataServiceHelper.loadSingle("bcm_adjustbiztypeconfig", "entryentity.businesstypevalue,entryentity.showname,entryentity.isshow", qf.toArray());
        // Every configured value goes into existBussType, whether shown or not, so a configured
        // type hidden by isshow is not added back from the enum below.
        if(bizTypeConfig != null){
        	bizTypeConfig.getDynamicObjectCollection("entryentity").forEach(entry -> {
                existBussType.add(entry.getString("businesstypevalue"));
                if(entry.getBoolean("isshow") && (!orgIsLeaf || Arrays.asList(BusinessTypeEnum.EADJ.getName(), BusinessTypeEnum.RADJ.getName())
                        .contains(entry.getString("businesstypevalue")))){
                    Pair<LocaleString, String> pair = Pair.onePair(new LocaleString(entry.getLocaleString("showname").getLocaleValue()), entry.getString("businesstypevalue"));
                    items.add(pair);
                }
            });
        }
        // RPTADJUSTSELFLEVEL, ADJUSTCROSSLEVEL and PADJ are always excluded from the enum part.
        // When the model's process member EJE is a leaf, the five OFFSET types are excluded as
        // well; otherwise ADJUSTOFFSETLEVEL is.
        Set<String> noContainsPr = new HashSet<>(16);
        noContainsPr.add(BusinessTypeEnum.RPTADJUSTSELFLEVEL.getName());
        noContainsPr.add(BusinessTypeEnum.ADJUSTCROSSLEVEL.getName());
        noContainsPr.add(BusinessTypeEnum.PADJ.getName());
        IDNumberTreeNode eje = MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(modelId), "EJE");
        if(eje.isLeaf()){
            noContainsPr.add(BusinessTypeEnum.OFFSETEICA.getName());
            noContainsPr.add(BusinessTypeEnum.OFFSETEIT.getName());
            noContainsPr.add(BusinessTypeEnum.OFFSETEOE.getName());
            noContainsPr.add(BusinessTypeEnum.OFFSETECF.getName());
            noContainsPr.add(BusinessTypeEnum.OFFSETEOther.getName());
        }else{
            noContainsPr.add(BusinessTypeEnum.ADJUSTOFFSETLEVEL.getName());
        }
        Arrays.stream(BusinessTypeEnum.values()).forEach(p -> {
            boolean isShow = (!existBussType.contains(p.getName()) && !noContainsPr.contains(p.getName()));
            if (orgIsLeaf) {
              isShow &= (BusinessTypeEnum.EADJ.getName().equals(p.getName()) || BusinessTypeEnum.RADJ.getName().equals(p.getName()));
            }
            if(isShow){
                Pair<LocaleString, String> pair = Pair.onePair(new LocaleString(p.getText()), p.getName());
                items.add(pair);
            }
        });
        return items;
    }
    
    public static List<ComboItem> setBusinessType(IDataModel dataModel, ComboEdit ce, long modelId, boolean orgIsLeaf,
            boolean isAdd, Object value, boolean iscontainslevel, boolean isKeyIndex){
	    // Fills the combo from getBussinessType. A new record takes the first item, or null when
	    // the list is empty. An existing record with a non-empty value keeps that value, except
	    // that a leaf organization is set to RPTADJUSTSELFLEVEL. With isKeyIndex the stored value
	    // is passed through getBusinessTypeKey.
	    List<ComboItem> items = new ArrayList<>(10);
        List<Pair<LocaleString, String>> bussinessType = getBussinessType(modelId, orgIsLeaf);
        for (Pair<LocaleString, String> pair : bussinessType) {
            items.add(new ComboItem(pair.p1, pair.p2));
        }
        ce.setComboItems(items);
        String addSelect = items.isEmpty() ? null : items.get(0).getValue();
        if(isAdd){
            dataModel.setValue("bussnesstype", addSelect);
        }else{
            if(StringUtils.isNotEmpty((String)value)){
                if (orgIsLeaf) {
                    dataModel.setValue("bussnesstype", getBusinessTypeKey(BusinessTypeEnum.RPTADJUSTSELFLEVEL.getName(), isKeyIndex));
                } else{
                    dataModel.setValue("bussnesstype", getBusinessTypeKey((String) value, isKeyIndex));
                }
            }
        }
        return items;
    }
    
    /**
     * Returns the values of the given items as a set; duplicates collapse into one, and null or
     * empty input gives an empty set.
     */
    public static Set<String> getBussnesstypesFromCombo(List<ComboItem> itemList){
        if(itemList == null || itemList.isEmpty()){
            return new HashSet<>();
        }
        return itemList.stream().map(ComboItem::getValue).collect(Collectors.toSet());
    }
    
    /**
     * With isKeyIndex, the name is replaced by the index of the BusinessTypeEnum entry that
     * searchByName finds for it.
     */
    private static String getBusinessTypeKey(String businesstypevalue, boolean isKeyIndex){
        return isKeyIndex ? BusinessTypeEnum.searchByName(businesstypevalue).getIndex() : businesstypevalue;
    }

	public static void setCvtBeforeColText(Sheet sheet, Map<String, Integer> indexMap,
			String srcCurrencyName, String currencyName, IClientViewProxy view, String spreadKey) {
		// Relabels header row 0 in one client update. The three before-conversion headers and the
		// rate header are set only when both currency names are known, e.g. CNY and USD give a
		// rate header ending "(CNY->USD)". The debit, credit and sum headers always get the target
		// name in brackets, or no suffix when it is null.
		Integer beforeDebitColIndex = indexMap.get(CVTBEFOREDEBIT);
		Integer beforeCreditColIndex = indexMap.get(CVTBEFORECREDIT);
		Integer beforeSummoneyColIndex = indexMap.get(CVTBEFORESUMMONEY);
		Integer rate = indexMap.get(RATE);
		Integer debitColIndex = indexMap.get(DEBIT);
		Integer creditColIndex = indexMap.get(CREDIT);
		Integer summoneyColIndex = indexMap.get(SUMMONEY);
		List<Map<String, Object>> cellValues = new ArrayList<>(10);
		
		String suffix = (currencyName != null ? "(" + currencyName + ")" : "");
		if (srcCurrencyName != null && currencyName != null) {
		    String msg1 = ResManager.loadKDString("\u6298\u7b97\u524d\u501f\u65b9", "AdjustModelUtil_15", "fi-bcm-formplugin", new Object[0]);
		    String msg2 = ResManager.loadKDString("\u6298\u7b97\u524d\u8d37\u65b9", "AdjustModelUtil_16", "fi-bcm-formplugin", new Object[0]);
		    String msg3 = ResManager.loadKDString("\u6298\u7b97\u524d\u91d1\u989d", "AdjustModelUtil_17", "fi-bcm-formplugin", new Object[0]);
		    String msg4 = ResManager.loadKDString("\u6c47\u7387", "AdjustModelUtil_11", "fi-bcm-formplugin", new Object[0]);
			cellValues.add(packedUpdateCellMap(0, beforeDebitColIndex, msg1 + "(" + srcCurrencyName + ")"));
			cellValues.add(packedUpdateCellMap(0, beforeCreditColIndex, msg2 + "(" + srcCurrencyName + ")"));
			cellValues.add(packedUpdateCellMap(0, beforeSummoneyColIndex, msg3 + "(" + srcCurrencyName + ")"));
			cellValues.add(packedUpdateCellMap(0, rate, msg4 + "(" + srcCurrencyName + "->" + currencyName + ")"));
		} 
		String msg5 = ResManager.loadKDString("\u501f\u65b9", "AdjustModelUtil_12", "fi-bcm-formplugin", new Object[0]);
        String msg6 = ResManager.loadKDString("\u8d37\u65b9", "AdjustModelUtil_13", "fi-bcm-formplugin", new Object[0]);
        String msg7 = ResManager.loadKDString("\u91d1\u989d", "AdjustModelUtil_14", "fi-bcm-formplugin", new Object[0]);
		cellValues.add(packedUpdateCellMap(0, debitColIndex, msg5 + suffix));
		cellValues.add(packedUpdateCellMap(0, creditColIndex, msg6 + suffix));
		cellValues.add(packedUpdateCellMap(0, summoneyColIndex, msg7 + suffix));
		SpreadClientInvoker.invokeUpdataValueMethod(view, spreadKey, cellValues);
		// All seven columns are widened, to 150 when a target name exists and to 100 otherwise,
		// even when the before-conversion headers were left as they were.
		setAddColumnWidth(new int[] { beforeDebitColIndex,
				beforeCreditColIndex, beforeSummoneyColIndex, rate, debitColIndex, creditColIndex, summoneyColIndex }, currencyName != null ? 150 : 100, view, spreadKey);

	}

	public static void setCvtColumnTextByMultipleCurrency(AbstractBaseFormPlugin view, AdjustModel adjust, Sheet sheet,
			Map<String, Integer> indexMap, String srcCurrencyName, String cvtCurrNum, IClientViewProxy viewProxy, String spreadKey) {
		// The org comes from page cache key selectOrgId. The business type comes from the
		// adjustment, or from the bussnesstype custom parameter when the adjustment has none.
		// Columns of the currency numbered cvtCurrNum are skipped.
		List<DimMember> dimMembers = RptAdjustEntryCopyHelper.getMultipleCurrency(view.getModelId(),
				Long.parseLong(view.getPageCache().get("selectOrgId")),
				adjust.getBussnesstype() == null ? (String) view.getView().getFormShowParameter().getCustomParam("bussnesstype")
						: adjust.getBussnesstype());
		List<Map<String, Object>> cellValues = new ArrayList<>(10);
		for (IDimMember member : dimMembers) {
			String number = member.getNumber();
			String name = member.getName();
			String suffix = (name != null ? "(" + name + ")" : "");
			if (!cvtCurrNum.equals(number)) {
				Integer rate = indexMap.get(getColumnKey(RATE, number));
				Integer debitColIndex = indexMap.get(getColumnKey(DEBIT, number));
				Integer creditColIndex = indexMap.get(getColumnKey(CREDIT, number));
				Integer summoneyColIndex = indexMap.get(getColumnKey(SUMMONEY, number));
				String msg1 = ResManager.loadKDString("\u6c47\u7387", "AdjustModelUtil_11", "fi-bcm-formplugin", new Object[0]);
                String msg2 = ResManager.loadKDString("\u501f\u65b9", "AdjustModelUtil_12", "fi-bcm-formplugin", new Object[0]);
                String msg3 = ResManager.loadKDString("\u8d37\u65b9", "AdjustModelUtil_13", "fi-bcm-formplugin", new Object[0]);
                String msg4 = ResManager.loadKDString("\u91d1\u989d", "AdjustModelUtil_14", "fi-bcm-formplugin", new Object[0]);
				// The labels are collected and sent in one update after the loop, while widths are
				// set with one client call per currency.
				cellValues.add(packedUpdateCellMap(0, rate, msg1 + "(" + srcCurrencyName + "->" + name + ")"));
				cellValues.add(packedUpdateCellMap(0, debitColIndex, msg2 + suffix));
				cellValues.add(packedUpdateCellMap(0, creditColIndex, msg3 + suffix));
				cellValues.add(packedUpdateCellMap(0, summoneyColIndex, msg4 + suffix));

				setAddColumnWidth(new int[] { rate, debitColIndex, creditColIndex, summoneyColIndex }, 150, viewProxy, spreadKey);
			}
		}
		SpreadClientInvoker.invokeUpdataValueMethod(viewProxy, spreadKey, cellValues);
	}


	/**
	 * 调整后初始化列文本
	 * @param adjustModel
	 * @param view
	 */
	public static void initColText(AdjustModel adjustModel, Sheet sheet, Map<String, Integer> indexMap,
			IClientViewProxy view, String spreadKey) {
		// Runs only when the sheet has no saved JSON and the adjustment has a before-conversion
		// currency. The target name comes from the first common Currency entry: member "EC" is
		// resolved to the org's currency for the adjustment's year and period, and any other
		// member gives its own name. Without a Currency entry the name stays null, and only
		// unsuffixed debit, credit and sum headers are written.
		long cvtBeforeCurrencyId = adjustModel.getCvtBeforeCurrencyId();
		if (StringUtils.isEmpty(adjustModel.getSpreadJson()) && cvtBeforeCurrencyId != 0) {
			List<CommDimensionEntry> commDimensionEntries = adjustModel.getCommDimensionEntries();
			String currencyName = null;
			for(CommDimensionEntry cd : commDimensionEntries) {
				if(!"Currency".equals(cd.getDimension().getNumber()))
					continue;
				if("EC".equals(cd.getMember().getNumber())) {
					currencyName = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(adjustModel.getBelongOrg(), adjustModel.getYearId(), adjustModel.getPeriodId())
					.getString("name");
				}else {
					currencyName = cd.getMember().getName();
				}
				break;
			}
			DynamicObject srcCurrency = BusinessDataServiceHelper.loadSingleFromCache(cvtBeforeCurrencyId, "bcm_currencymembertree", "name");
			setCvtBeforeColText(sheet, indexMap,
					srcCurrency.getString("name"), currencyName, view, spreadKey);
		} else {
			return;
		}
	}
	
	/**
	 * 获取表格的全部数据
	 * @param sheet
	 * @param hasFormula
	 * @return
	 */
	public static LinkedHashMap<String, Map<String, Object>> transSheetToEntry(Sheet sheet, boolean hasFormula){
		// Reads every row below header row 0, up to and including getMaxRowCount(), into an
		// ordered map keyed by the row number as a string, such as "1". Values are keyed as in
		// createOrGetIndexMap. A cell's membid user object wins over its shown value, and with
		// hasFormula a cell without membid becomes a map of value and formula. bcm_mergenode is
		// put first so that it leads each row map.
		LinkedHashMap<String, Map<String, Object>> result = new LinkedHashMap<>();
		Map<String, Integer> indexMap = createOrGetIndexMap(sheet);

		int maxRow = sheet.getMaxRowCount();
		Map<String, Object> rowValue;
		int col = 0;
		Map<String, Object> map;
		Cell selectCell;
		//前端第0行是表头标题行
		for(int row = 1; row <= maxRow; row++){
			rowValue = new LinkedHashMap<>();
			if( indexMap.containsKey("bcm_mergenode")){
				selectCell = sheet.getCell(row, indexMap.get("bcm_mergenode"));
				rowValue.put("bcm_mergenode", selectCell.getUserObject("membid") == null ? selectCell.getValue() : selectCell.getUserObject("membid"));
			}
			for(Map.Entry<String, Integer> entry: indexMap.entrySet()){
				if(entry.getKey().equals("bcm_mergenode"))
					continue;
				col = indexMap.get(entry.getKey());
				selectCell = sheet.getCell(row, col);
				if(hasFormula && selectCell.getUserObject("membid") == null){
					map = new HashMap<>();
					map.put("value", selectCell.getValue());
					map.put("formula", selectCell.getFormula());
					rowValue.put(entry.getKey(), map);
				}else{
					rowValue.put(entry.getKey(), selectCell.getUserObject("membid") == null ? selectCell.getValue() : selectCell.getUserObject("membid"));
				}
			}
			result.put(Integer.toString(row), rowValue);
		}
		return result;
	}
}
