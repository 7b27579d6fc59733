package kd.fi.bcm.formplugin.invest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.dimension.OrgStoreStatusEnum;
import kd.fi.bcm.common.enums.invest.InvCopyWayEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.common.IRefreshList;

import org.apache.commons.beanutils.ConvertUtils;

public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener,  TabSelectListener,
		 TreeNodeClickListener, IRefreshList,RowClickEventListener {
	
	
	/**
	 * Returns an empty array after showing a tip when the permitted-organization cache is missing,
	 * for example after refreshTree cleared it.
	 */
	private QFilter[] getQFilter() {
        final QFilter modelFilter = new QFilter("model", "=", Long.parseLong(this.getModelIdCache()));
        final String temp = getPageCache().get("delOrgMenberPerm");
        if (temp == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("\u7ec4\u7ec7\u5217\u8868\u4e0d\u80fd\u4e3a\u7a7a\u3002", "InvRelationSearchPlugin_25", "fi-bcm-formplugin", new Object[0]));
            return new QFilter[0];
        }
        final List<String> delOrgMenberPerm =
                (List<String>) ObjectSerialUtil.deSerializedBytes(temp);
        final QFilter scenarioFilter = new QFilter("scenario", "=", getModel().getValue("scenario_id"));
        final QFilter yearFilter = new QFilter("year", "=", getModel().getValue("year_id"));
        final QFilter periodFilter = new QFilter("period", "=", getModel().getValue("period_id"));
        final QFilter shareholderFilter = new QFilter("isdelete", "=", "0");
        // Swaps the permitted members for stored, audited members with the same number. If none
        // match, the "in" filter gets an empty set.
        Set<Long> newDelOrgMenberPerm = getSaveMemIds(ConvertUtil.convertObjsToLongArray(delOrgMenberPerm));
        final QFilter orgUnitFilter = new QFilter("orgunit", "in", newDelOrgMenberPerm);
        final DynamicObject inshareSetDy = BusinessDataServiceHelper.loadSingle("bcm_invrelationset",
                "directeown,indireownsum,indireownmul,inshareeown,intrashareeown,invrelationdefine,invrelationdefine.defineeown,invrelationdefine.isselected",
                new QFilter[]{modelFilter});
        if (inshareSetDy != null) {
            final Set<String> invrelaTypeSet = new HashSet<String>();
            if (inshareSetDy.getBoolean("directeown")) {
                invrelaTypeSet.add(InvRelaTypeEnum.DirectRelaType.getType());
            }
            if (inshareSetDy.getBoolean("indireownsum")) {
                invrelaTypeSet.add(InvRelaTypeEnum.INDirectRelaType.getType());
            }
            if (inshareSetDy.getBoolean("indireownmul")) {
                invrelaTypeSet.add(InvRelaTypeEnum.MultiRelaType.getType());
            }
            if (inshareSetDy.getBoolean("inshareeown")) {
                invrelaTypeSet.add(InvRelaTypeEnum.SameLevelRelaType.getType());
            }
            if (inshareSetDy.getBoolean("intrashareeown")) {
                invrelaTypeSet.add(InvRelaTypeEnum.MinRelaType.getType());
            }
            final DynamicObjectCollection invrelationDefine = inshareSetDy.getDynamicObjectCollection("invrelationdefine");
            for (final DynamicObject customType : invrelationDefine) {
                if (customType.getBoolean("isselected")) {
                    if ("defineeown1".equals(customType.getString("defineeown"))) {
                        invrelaTypeSet.add(InvRelaTypeEnum.CustomRelaType1.getType());
                    } else if ("defineeown2".equals(customType.getString("defineeown"))) {
                        invrelaTypeSet.add(InvRelaTypeEnum.CustomRelaType2.getType());
                    } else if ("defineeown3".equals(customType.getString("defineeown"))) {
                        invrelaTypeSet.add(InvRelaTypeEnum.CustomRelaType3.getType());
                    }
                }
            }
            // The relation type is restricted only when at least one type is ticked in the model's
            // setting. With none ticked, or no setting row, every undeleted type passes.
            if (invrelaTypeSet.size() > 0) {
                shareholderFilter.and("invrelatype", "in", invrelaTypeSet);
            }
        }
        return new QFilter[]{modelFilter, scenarioFilter, yearFilter, periodFilter, shareholderFilter, orgUnitFilter};
    }
	
	/**
	 * Looks members up by number, so the returned ids can differ from the input ids. Only members
	 * of this model with storage type 2 and audited status are kept. Returns an empty set when
	 * nothing matches.
	 */
	private Set<Long> getSaveMemIds(Set<Long> selectOrgRanges) {
        //按编码查找同模型下存储类型为2且已审核的组织ID
        Set<Long> newOrgSet =new HashSet<>(selectOrgRanges.size());
        DynamicObject[] load = BusinessDataServiceHelper.load( "bcm_entitymembertree",
                "number", new QFilter[]{new QFilter("id", "in", selectOrgRanges)});
        if(load != null && load.length!=0){
            Set<String> newOrgNumSet =new HashSet<>(load.length);
            for (DynamicObject dynamicObject : load) {
                newOrgNumSet.add(dynamicObject.getString("number"));
            }
            QFilter qFilter = new QFilter("model", "=",getModelId());
            qFilter.and("number", "in", newOrgNumSet);
            qFilter.and("storagetype", "=", "2");
            qFilter.and("status", "=", OrgStoreStatusEnum.AUDIT.getValue());
            DynamicObject[] orgs = BusinessDataServiceHelper.load( "bcm_entitymembertree",
                    "id", new QFilter[]{qFilter});
            if(orgs != null && orgs.length!=0){
                for (DynamicObject dynamicObject : orgs) {
                    newOrgSet.add(dynamicObject.getLong("id"));
                }
                return newOrgSet;
            }
            return newOrgSet;
        }
        return newOrgSet;

    }
	
	/**
	 * Drops the template edit cache before rebuilding the tree, so old template choices are not
	 * applied to reloaded rows. It then refocuses the last selected node and clears the changed
	 * flag.
	 */
	private void rebuildList() {
        this.getPageCache().remove("tempCacheMap");
        final DynamicObject modelObj = (DynamicObject)this.getModel().getValue("model");
        if (modelObj != null) {
            final String modelId = modelObj.getString("id");
            if (!StringUtils.isEmpty(modelId)) {
                this.refreshTree(modelId);
                final String selectedNodeId = this.getPageCache().get("nodeSelected");
                this.focus(selectedNodeId);
            }
        }
        setDataChanged(false);
    }
	

	
	/**
     * 关闭后回调
     *
     * @param evt
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (StringUtils.equalsIgnoreCase(evt.getActionId(), "bcm_recalculateform")) {
            final Object returnData = evt.getReturnData();
            if (returnData == null) {
                return;
            }
            // The recalculation form is expected to return calcType and calcRange as values that
            // parse to int. A failed recalculation is logged and leaves the list as it is.
            final HashMap radios = (HashMap) returnData;
            if (!this.reCalInv(Integer.parseInt(radios.get("calcType").toString()),
                    Integer.parseInt(radios.get("calcRange").toString()))) {
            	 //记录重算日志
            	writeOperationLog(getOperationVrecalculateEquity(),getOperationStstusFail());
                return;
            }
            this.rebuildList();
            this.getPageCache().remove("tempCacheMap");
            //记录重算日志
           	writeOperationLog(getOperationVrecalculateEquity(),getOperationStstusSuccess());
            this.getView().showSuccessNotification(ResManager.loadKDString("\u91cd\u7b97\u80a1\u6743\u6210\u529f\u3002", "InvRelationSearchPlugin_26", "fi-bcm-formplugin", new Object[0]));
        }else if(StringUtils.equalsIgnoreCase(evt.getActionId(),"bcm_invtemplist")){
        	List returnData = (List)evt.getReturnData();
        	List<Long> list = new ArrayList<Long>(10);
        	if(returnData == null) {
        		this.getPageCache().remove("tempCachemap");
        		return;
        	}else {
        		// 组装逻辑
        		for (Object row : returnData) {
        			// Each returned row is expected to be a ListSelectedRow whose primary key is a
        			// Long.
        			Object primaryKeyValue = ((ListSelectedRow)row).getPrimaryKeyValue();
        			list.add((Long)primaryKeyValue);
        		}
        		
        		String selectKey = this.getPageCache().get("linkTempSelectKey");
        		
        		DynamicObject[] load = BusinessDataServiceHelper.load("bcm_invelimtemplatebase", "id,name",new QFilter("id", "in", list).toArray());
        		StringJoiner nameSb = new StringJoiner(",");
        		StringBuilder idSb = new StringBuilder();
        		// Names are joined with commas and ids with a trailing ';', so templates 11 and 12
        		// give "11;12;". String.split drops the trailing empty piece, so getTempNameFromId
        		// reads this back as 11 and 12.
        		for (DynamicObject dy : load) {
					nameSb.add(dy.getString("name"));
					idSb.append(dy.getLong("id")).append(';');
				}
        	
        		String json = this.getPageCache().get("linkTempSelectRows");
        		
        		// The cached value holds the grid row indexes chosen before the template form
        		// opened. Every one of them receives the same template names and ids.
        		int[] selectRows = (int[])deSerializedBytes(json);
        		for (int i : selectRows) {
        			this.getModel().setValue("linktemptxt"+selectKey, nameSb.toString(),i);
					this.getModel().setValue("linktempid"+selectKey, idSb.toString(),i);
				}
        		// 6,7,8分类不写入模板缓存
        		if (!"6".equals(selectKey) && !"7".equals(selectKey) && !"8".equals(selectKey)) {
        			handleTempCache(selectKey, idSb.toString(), selectRows);
        		}
        		
        		this.getView().updateView("entryentity"+selectKey);
        		setDataChanged(true);
        	}
        }
        else if (StringUtils.equalsIgnoreCase(evt.getActionId(), "bcm_mergestructcopy")) {
            this.handleCopyAllData((Map)evt.getReturnData());
        }else if ("structexport_confirm".equals(evt.getActionId())) {
            final Object data = evt.getReturnData();
            if (data != null) {
                // Only a return value of "2" passes true. Any other non-null value passes false.
                this.exportStructData("2".equals(data));
            }
        }else if ("nodeexport_confirm".equals(evt.getActionId())) {
            final Object data = evt.getReturnData();
            if (data != null) {
                this.exportNodeData((String)data);
            }
        }else if("importdataback".equals(evt.getActionId())) {
        	rebuildList();
        }
    }
    
    private void handleCopyAllData(final Map returnData) {
        if (returnData == null) {
            return;
        }
        // A node must already be selected. With no cached node id, Long.valueOf fails before
        // anything is copied.
        final String selectedNodeId = this.getPageCache().get("nodeSelected");
       final DynamicObject selectedNode = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(selectedNodeId), "bcm_entitymembertree", "name, number, longnumber");
        final Long mode = this.getModelId();
        final DynamicObject scenario = (DynamicObject)this.getModel().getValue("scenario");
        final DynamicObject year = (DynamicObject)this.getModel().getValue("year");
        final DynamicObject period = (DynamicObject)this.getModel().getValue("period");
        final String copyway = (String)returnData.get("copyway");
        
        final Tuple<Boolean, String,String> tuple = InvestServiceHelper.PeriodCopy(returnData, selectedNode, mode, scenario.getLong("id"), year.getLong("id"), period.getLong("id"));
        final Boolean resultStatus = tuple.p1;
        final String header = tuple.p2;
        final String detail = tuple.p3;
        
        String logStatus = "";
        // A blank header counts as success. A false status means the source period had no data. A
        // true status with a header is shown as a confirm box but still logged as failed. A log
        // entry and a rebuild follow in every case.
        if(StringUtils.isBlank(header)) {
        	 this.getView().showSuccessNotification(ResManager.loadKDString("\u590d\u5236\u6210\u529f\u3002", "InvRelationSearchPlugin_28", "fi-bcm-formplugin", new Object[0]));
        	 logStatus = getOperationStstusSuccess();
        }else {
        	 if (!resultStatus) {
                 this.getView().showTipNotification(
                         ResManager.loadKDString("\u6240\u9009\u590d\u5236\u81ea\u7684\u8d22\u5e74\u671f\u95f4\u672a\u8bbe\u7f6e\u6570\u636e\u3002", "InvRelationSearchPlugin_27", "fi-bcm-formplugin", new Object[0]));
                 logStatus = getOperationStstusFail();
             }else {
            	 this.getView().showConfirm(header, detail, MessageBoxOptions.None, ConfirmTypes.Default,null);
            	 logStatus = getOperationStstusFail();
             }
        }
        final String yearNameFrom = (String)returnData.get("yearName");
        final String periodNameFrom = (String)returnData.get("periodName");
        final String periodNameTo = period.getLocaleString("name").getLocaleValue();
        final String yearNameTo = year.getLocaleString("name").getLocaleValue();
        final String orgName = selectedNode.getLocaleString("name").getLocaleValue();
        writeCopyLog(copyway,yearNameFrom,periodNameFrom, periodNameTo,yearNameTo, orgName,logStatus);
        this.rebuildList();
    }

    private void writeCopyLog( String copyway,String yearNameFrom, String periodNameFrom, String periodNameTo,String yearNameTo, String orgName,String status){
    	final  String from = ResManager.loadKDString("\u4ece", "InvRelationSearchPlugin_39","fi-bcm-formplugin",new Object[0]);
    	final  String copyTo = ResManager.loadKDString("\u590d\u5236\u5230", "InvRelationSearchPlugin_38","fi-bcm-formplugin",new Object[0]);  	
    	// Produces "[org]" + from + copy way + "," + source year and period + copy-to + target
    	// year and period + "," + status.
    	final String	log=	String.format("[%s]%s%s,%s%s%s%s%s,%s",orgName,from,InvCopyWayEnum.getCopyWayEnumBy(copyway).desc(),yearNameFrom,periodNameFrom,copyTo,yearNameTo,periodNameTo,status);
    	writeLog(getOperationCopy(), log);
    }
    
    /**
     * Maps each selected row's relation id to the template id string, so a later choice for the
     * same relation overwrites an earlier one. Rows without a relation are skipped.
     */
    private void handleTempCache(String selectKey,String sb,int[] selectRows) {
		// 获取缓存的模版映射
		 String json = this.getPageCache().get("tempCacheMap");
		Map<Long,String> map = null;
		if ((map = (Map<Long,String>)deSerializedBytes(json)) == null) {
			map = new HashMap<Long,String>(16);
		}
		for (int i : selectRows) {
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity" + selectKey);
			DynamicObject invrelation = ((DynamicObject) entryEntity.get(i)).getDynamicObject("invrelation" + selectKey);
			if (invrelation != null) {
				map.put(invrelation.getLong("id"), sb);
			}
		}
		//缓存修改数据
		this.getPageCache().put("tempCacheMap",toByteSerialized(map));
	}
	
    /**
     * Reapplies edits held in the page cache after the grids are reloaded, so unsaved values are
     * not lost. Each of the four maps is optional. Entries removed while applying them come off
     * the deserialized copy only, because the cache is never rewritten here.
     */
    private void refillChangeValue() {
    	
    	String json = getPageCache().get("valueCacheMap");
    	String json2 = this.getPageCache().get("usedInvRuleCacheMap");
    	String json3 = this.getPageCache().get("confirmedCacheMap");
    	String json5 = this.getPageCache().get("minValueCacheMap");
    	Map<Long, BigDecimal> valueMap = null;
    	Map<Long, BigDecimal> minValueMap = null;
    	Map<Long,Boolean> usedInvRuleMap = null;
    	Map<Long,Boolean> confirmedMap = null;
    	if(json != null) {
			valueMap = (Map<Long,BigDecimal>)deSerializedBytes(json);
    	}
    	if(json2 != null) {
    		usedInvRuleMap =  (Map<Long,Boolean>)deSerializedBytes(json2);
    	}
    	if(json3 != null) {
    		confirmedMap =  (Map<Long,Boolean>)deSerializedBytes(json3);
    	}
    	
    	if( json5 != null) {
    		minValueMap = (Map<Long, BigDecimal>)deSerializedBytes(json5);
    	}
    	
    	// 四个变量都为null，直接return出去
    	if(valueMap == null && usedInvRuleMap == null && confirmedMap == null  && minValueMap == null) {
    		return;
    	}
   	
    	if(valueMap != null) {
    		this.resetBigDecimal(valueMap);
    	}
    	
    	if(minValueMap != null) {
    		this.resetMinBigDecimal(minValueMap);
    	}

    	// 使用影响力规则，控制按钮
    	if(usedInvRuleMap != null) {
    		resetButton(usedInvRuleMap, "isusedinvrule2");
    	}
    	// 已确认，控制按钮
    	if(confirmedMap != null) {
    		resetButton(confirmedMap, "isconfirmed2");
    	}
			
		
    	this.getView().updateView("entryentity1");
    	this.getView().updateView("entryentity2");
    	this.getView().updateView("entryentity3");
    	this.getView().updateView("entryentity4");
    	this.getView().updateView("entryentity5");
    	this.getView().updateView("entryentity6");
    	this.getView().updateView("entryentity7");
    	this.getView().updateView("entryentity8");
	}

	/**
	 * Only entryentity2 is searched. Ids without a matching row stay in the map and are ignored.
	 */
	private void resetMinBigDecimal(Map<Long, BigDecimal> minValueMap) {
		for (Iterator<Map.Entry<Long, BigDecimal>> it = minValueMap.entrySet().iterator(); it.hasNext();){
	        Map.Entry<Long,BigDecimal> en = it.next();
	        Long id = en.getKey();
	        BigDecimal value = en.getValue();
	 
	        DynamicObjectCollection entryEntity1 = this.getModel().getEntryEntity("entryentity2");
	        for (DynamicObject dy : entryEntity1) {
				DynamicObject inv = (DynamicObject)dy.get("invrelation2");
				int index = (int)dy.get("seq");
				Long invId = inv.getLong("id");
				// Iterator.remove keeps the outer loop valid while applied entries are taken out.
				// break stops at the first matching row.
				if(invId.equals(id)) {
					this.getModel().setValue("minconfirmscale2", value, index-1);
					// 移除已处理的项
					it.remove();
					break;
				}
			}
		}
	}
	
	private String getTempNameFromId(String idStr) {
		String[] split = idStr.split(";");
		Long[] convert = (Long[])ConvertUtils.convert(split,Long.class);
    	DynamicObject[] load = BusinessDataServiceHelper.load(convert,EntityMetadataCache.getDataEntityType("bcm_invelimtemplatebase"));
		StringJoiner sb = new StringJoiner(",");
    	for (DynamicObject dy : load) {
			sb.add(dy.getString("name"));
		}
    	return sb.toString();
	}

	/**
	 * Reapplies cached confirm ratios, trying entryentity1 first and entryentity3 only when no row
	 * there matches. The min ratio is the complement to 100, so 60 gives 40. Ids found in neither
	 * grid stay in the map and are ignored.
	 */
	private void resetBigDecimal(Map<Long,BigDecimal> valueMap) {
		for (Iterator<Map.Entry<Long, BigDecimal>> it = valueMap.entrySet().iterator(); it.hasNext();){
	        Map.Entry<Long,BigDecimal> en = it.next();
	        Long id = en.getKey();
	        BigDecimal value = en.getValue();
	 
	        DynamicObjectCollection entryEntity1 = this.getModel().getEntryEntity("entryentity1");
	        
	        DynamicObjectCollection entryEntity3 = this.getModel().getEntryEntity("entryentity3");
	        boolean flag = false;
	        for (DynamicObject dy : entryEntity1) {
	        	// Matching assumes every row holds an invrelation1 value; a row without one throws
	        	// here. seq is 1-based, hence the setValue row index seq-1.
	        	DynamicObject inv = (DynamicObject)dy.get("invrelation1");
	        	int index = (int)dy.get("seq");
	        	Long invId = inv.getLong("id");
	        	if(invId.equals(id)) {
	        		this.getModel().setValue("confirmscale1", value,index-1);
	        		this.getModel().setValue("minconfirmscale1", BigDecimal.valueOf(100).subtract(value), index-1);
	        		it.remove();
	        		flag = true;
	        		break;
	        	}
	        }
	        if(!flag) {
	        	for (DynamicObject dy : entryEntity3) {
	            	DynamicObject inv = (DynamicObject)dy.get("invrelation3");
	            	int index = (int)dy.get("seq");
	            	Long invId = inv.getLong("id");
	            	if(invId.equals(id)) {
	            		this.getModel().setValue("confirmscale3", value,index-1);
	            		this.getModel().setValue("minconfirmscale3", BigDecimal.valueOf(100).subtract(value), index-1);
	            		it.remove();
	            		break;
	            	}
	    		}
	        }
		}
	}

	/**
	 * Sets the given check column on entryentity2 rows by relation id. A null Boolean in the map
	 * fails on unboxing.
	 */
	private void resetButton(Map<Long,Boolean> map,String key) {
		for (Iterator<Map.Entry<Long, Boolean>> it2 = map.entrySet().iterator(); it2.hasNext();){
	        Map.Entry<Long,Boolean> en = it2.next();
	        Long id = en.getKey();
	        boolean usedInvRule = en.getValue();

	        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity2");
	        for (DynamicObject dy : entryEntity) {
	        	DynamicObject inv = (DynamicObject)dy.get("invrelation2");
	        	int index = (int)dy.get("seq");
	        	Long invId = inv.getLong("id");
	        	if(invId.equals(id)) {
	        		this.getModel().setValue(key, usedInvRule,index-1);
	        		it2.remove();
	        		break;
	        	}
	        }
		}
	}

	private boolean reCalInv(final int calcType, final int calcRange) {
        return this.calculateShareRela(calcType, calcRange, true);
    }
	
	/**
	 * When orgId is empty, the filter compares orgunit with that empty value itself. Otherwise it
	 * uses the base member id.
	 */
	private void refreshBillListByTabKey(String orgId) {
		final QFilter qf = new QFilter("orgunit", "=", StringUtils.isNotEmpty(orgId) ?
				getEntityBaseMemberId(Long.valueOf(Long.parseLong(orgId))) : orgId);
        qf.and("isdelete", "=", "0");
        this.refreshBillList(qf);
        // 刷新活页数据
        refillChangeValue();
	}
	
	/**
	 * A null model id clears the tree and the permitted-organization cache. getQFilter then
	 * returns no filters until the tree is built again.
	 */
	private void refreshTree(final String modelid) {
        if (modelid != null) {
            this.buildLeftTree(Long.valueOf(modelid));
        }
        else {
            final TreeView tree = (TreeView)this.getControl("tree_org");
            tree.deleteAllNodes();
            this.getPageCache().remove("delOrgMenberPerm");
        }
    }

}
