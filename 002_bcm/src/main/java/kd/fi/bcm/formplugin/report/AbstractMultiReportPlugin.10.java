package kd.fi.bcm.formplugin.report;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.ORM;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.scheme.AbstractScheme;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberTreeNode;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.util.EffectCombChecker;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener{
    /**
     * Read once per plugin instance from the global config.
     */
    private boolean supportNewLink =
            ConfigServiceHelper.getGlobalBoolParam(
                    (ConfigEnum.IS_SUPPORT_NEWLINK.getNumber()));

    private Map<String,Map<String,Map<String,String>>> result = new HashMap<>(8);

    /**
     * 根据报表状态做按钮显示状态变化
     *
     * @param report
     */
    private void execBtnDisplayStrategy(DynamicObject report) {
        // A null report is handled as UNWEAVE.
        ReportStatusEnum rptStatus = report == null ? ReportStatusEnum.UNWEAVE : ReportStatusEnum.getStatusEnumBy(report.getString("reportstatus"));

        // Read-only and usage-query templates disable only the attachment panel. Otherwise the
        // buttons are enabled first, and the status cases below then set which ones are visible.
        if (isOnlyReadTemplate() || isUsageQueryTemplate()) {
            getView().setEnable(Boolean.valueOf(false), new String[]{"attachmentpanelap"});
        } else {
            getView().setEnable(Boolean.valueOf(true), new String[]{"btn_complete", "btn_weaving", "btn_commit", "btn_datacollect", "btn_checkupchk", "btn_convert", "attachmentpanelap"});
        }

        switch (rptStatus) {
            case BACK:
            case WEAVING:
            case UNWEAVE:
                if (this.isCsl()) {
                    if (getTemplateModel().isSaveByDim()) {
                        visibleBtn("btn_save","btn_complete","btn_refresh","allclean","btn_allclean","btn_export","btn_import");
                    } else {
                        visibleBtn("btn_save","btn_complete","btn_refresh","allclean","btn_allclean","btn_export","btn_import","btn_datacollect");
                    }
                } else if(isCSTE()){
                    visibleBtn("btn_save","btn_complete","btn_refresh","allclean","btn_allclean","btn_export","btn_import");
                } else {
                    visibleBtn("btn_save", "btn_complete","btn_calculate","btn_datacollect","allclean","btn_allclean");
                }
                hideBtn("btn_weaving", "btn_commit", "btn_back");
                break;
            case COMPLETE:
                // Complete reports lock attachments even though they were enabled above.
                getView().setEnable(Boolean.valueOf(false), new String[]{"attachmentpanelap"});
                visibleBtn("btn_weaving", "btn_commit","btn_export","btn_import");
                if(isCsl()){
                    hideBtn("btn_save", "btn_complete", "btn_back","btn_refresh","allclean", "btn_allclean","btn_datacollect","btn_ybcarried");
                } else {
                    hideBtn("btn_save", "btn_complete", "btn_back","btn_calculate","btn_datacollect","allclean", "btn_allclean","btn_ybcarried");
                }

                break;
            case COMMIT:
                visibleBtn("btn_back","btn_export","btn_import");
                if(isCsl()){
                    hideBtn("btn_save", "btn_weaving", "btn_complete", "btn_commit","btn_refresh","allclean", "btn_allclean","btn_datacollect","btn_ybcarried");
                } else {
                    hideBtn("btn_save", "btn_weaving", "btn_complete", "btn_commit","btn_calculate","btn_datacollect","allclean", "btn_allclean","btn_ybcarried");
                }
                break;
        }
        // Non-consolidation reports offer conversion only for leaf entities.
        if(!isCsl() && !isLeafNodeOfEntity()){
            hideBtn("btn_convert");
        }
        // Runs last, so link button visibility overrides the status branches.
        hideLinkQueryBtn();
    }

    protected void hideLinkQueryBtn(){
        // With new link support, the old link buttons are hidden. Without it, only the combined
        // linkquery button is hidden.
        if(supportNewLink){
            hideBtn("linkgl","linkdetailaccount","linkcashflow");
        } else {
            hideBtn("linkquery");
        }
    }

    protected void hideBtn(String... ctlKeys) {
        getView().setVisible(Boolean.valueOf(false), ctlKeys);
    }

    protected void visibleBtn(String... ctlKeys) {
        getView().setVisible(Boolean.valueOf(true), ctlKeys);
    }


    /**
     * 处理快捷方式及上下文维度成员的值改变
     *
     * @param e 包含值改变的相关参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // before_processtype keeps the process type that was in place before a CSTE shortcut
        // switched it, so it can be restored later.
        Object beforeType = getView().getFormShowParameter().getCustomParam("before_processtype");
        Object type = getView().getFormShowParameter().getCustomParam("processtype");
        if("shortcut_select".equals(e.getProperty().getName())){
        	String newvalue = (String)e.getChangeSet()[0].getNewValue();
            // The process type is reset before the save prompt, so it changes whatever the user
            // answers.
            resetFormShowParameter(beforeType, type,newvalue);
        	//快捷方式选择发生改变时，首先检查内存态数据是否已保存，保存提示选择是/否
            if(needAutoSave() && !checkPeriodCanNotSave()) {
            	String oldvalue = (String)e.getChangeSet()[0].getOldValue();
            	// The cached value is "new;old" for the confirm callback. For example, new "A" and
            	// old "B" are stored as "A;B".
            	this.getPageCache().put("shortcutchangevalue",newvalue+';'+ oldvalue);
            	this.showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16", "fi-bcm-formplugin"), "shortcutchgcallback");
            } else {
            	loadReportDataSelectScheme(newvalue,true);
            }
        }else if(!"spreadf7type".equals(e.getProperty().getName()) && !isTrueFlagInCache("isIgnoreChangeSaved") && isModified()
                && !isWorkPaperTemplate()
                && !"attachmenttype".equals(e.getProperty().getName())){
            DynamicObject newMember = (DynamicObject)e.getChangeSet()[0].getNewValue();
            if(newMember == null){
                newMember = (DynamicObject)e.getChangeSet()[0].getOldValue();
                getModel().setValue(e.getProperty().getName(), newMember.get("id")); // 提示后给上一个值
            }
        } else if (checkControlKeyPrefix(getView(),e.getProperty().getName()) && !e.getProperty().getName().endsWith("_id")) { // 上下文维度改变时
        	//若选中的是非本页面范围的维度成员则不允许修改
            DynamicObject member = (DynamicObject) e.getChangeSet()[0].getNewValue();
            String propname = e.getProperty().getName();
            if(member!=null) {
                Set<Long> ids = getAllMemberByRange(propname);
                if(!ids.contains(member.getLong("id"))) {
                    // After reverting, the rest of this branch runs with the old member.
                    member = (DynamicObject) e.getChangeSet()[0].getOldValue();
                    getModel().setValue(e.getProperty().getName() , member.get("id")); // 提示后给上一个值
                }
                // Marks this property as chosen by the user in the current thread, so that
                // loadReportDataSelectScheme skips it and a scheme does not overwrite the user's
                // choice.
                ThreadCache.put(propname, propname); // 设置是否点击了下拉框（ps:默认值时不判断）

                // Both values are captured before reInitModel runs. A period or year switch that
                // changes the template version is then found by comparing version numbers, and the
                // old period/scene members are checked against the new version.
                List<IDimension> pageDimensions = getSpreadModel().getFilter().getPageDomain().getDimensions();
                BigDecimal versionNumber = getTemplateModel().getVersionNumber();// 获取当前版本号
                if ("bcm_processmembertree".equals(propname) || "bcm_audittrialmembertree".equals(propname)) {
                    resetFormShowParameter(beforeType, type,member.getString("number"));
                }

                // 场景被改变时根据场景重新设置期间
                if ("bcm_scenemembertree".equals(propname) && checkPeriodInPage()){
                    // beginInit/endInit wrap the period update so the scene change sets the period
                    // without handling a nested period change. The first sceneperiod entry is
                    // used.
                    getModel().beginInit();
                    if(((DynamicObjectCollection)member.get("sceneperiod")).size()!=0){
                        Long periodid = ((DynamicObjectCollection)member.get("sceneperiod")).get(0).getDynamicObject("fbasedataid").getLong("id");
                        getModel().setValue("bcm_periodmembertree", periodid);
                        getView().updateView("bcm_periodmembertree");
                    }
                    getModel().endInit();
                }
                if (isReportPropertyChanged(propname) || isWorkPaperTemplate()) {  // 维度属性
                    boolean result = reInitModel(); // 是否需要重新加载(包括上下文权限校验不通过返回False)
                    // False also covers a failed context permission check. The old id is restored
                    // and processing continues.
                    if(!result){
                        member = (DynamicObject) e.getChangeSet()[0].getOldValue();
                        getModel().setValue(e.getProperty().getName() , member.get("id"));
                    }
                } 
                //期间或财年切换时判断本期组织是否生效
                if("bcm_periodmembertree".equals(propname) 
                        || "bcm_fymembertree".equals(propname)) {
                    boolean isEffect = checkEffivePeriod();
                    if(!isEffect) {
                    	if (isWorkPaperTemplate()) {
                    		// Work paper templates return here without restoring the old value or
                    		// refreshing, and also skip removeCache and forcePushCache below.
                    		return;
                    	} else {
	                        getView().showTipNotification(ResManager.loadKDString("当前组织在所选财年期间未生效。", "MultiTabWorkPaperPlugin_2", "fi-bcm-formplugin"));
	                        member = (DynamicObject) e.getChangeSet()[0].getOldValue();
	                        // The old member is written straight to the data entity inside
	                        // beginInit/endInit with dataChanged cleared. This restores the value
	                        // without starting another change cycle, and the return skips the
	                        // refresh.
	                        getModel().beginInit();
	                        getModel().setDataChanged(false);
	                        getModel().getDataEntity().set(e.getProperty().getName(),member); // 提示后给上一个值
	                        getView().updateView(propname);
	                        getModel().endInit();
	                        return;
                    	}
                    }
                }

                // 确保非变动维的上下文维度切换时需要设置到SPREAD的过滤集合
                rememberPageViewDimFilter(e.getProperty().getName(), convertDyna2Map(member));
                // The page filter is always remembered, but only non-variable dimensions are
                // pushed into the spread filter.
                if(!isVarDimension(propname)){
                    setDynaFilter2SpreadFilter(member);
                }

                if(!isWorkPaperTemplate()
                        && ("bcm_periodmembertree".equals(propname) || "bcm_fymembertree".equals(propname))){
                    //单据期间或财年切换会触发单据重新初始化,应优先得到公共维度变动生成的参数重新加载单据确保账本的正确切换
                    //版本号可能变化,需要进行判断处理
                    BigDecimal newVersionNumber = getTemplateModel().getVersionNumber();// 获取当前版本号
                    // A different version needs a full reload. The serialized postman must be in
                    // the form's custom params, or a KDBizException is thrown. The order matters:
                    // period/year are set on the postman, common dimension info is rebuilt, the
                    // old period/scene are checked, the report loads, and then the updated postman
                    // is stored back.
                    if(!newVersionNumber.equals(versionNumber)){
                        String postmanSerial = (String) getFormCustomParam("reportpostman");
                        if (StringUtils.isEmpty(postmanSerial)) {
                            throw new KDBizException("not found ReportPostman Info!");
                        }
                        AbstractReportPostman postman = (AbstractReportPostman) deSerializedBytes(postmanSerial);
                        Long mId = (Long) member.get("id");
                        if("bcm_periodmembertree".equals(propname)){
                            postman.setPeriodPK(mId);
                        }
                        if("bcm_fymembertree".equals(propname)){
                            postman.setYearPK(mId);
                        }
                        //清空并重新收集公共维度信息,走一边加载报表的流程,得到变动维、账页过滤器的信息
                        clearCommonDimensionInfo();
                        collectCommonDimensionInfo(postman);
                        getCommonFilterDimensionInfo();

                        //版本在当前期间或情景下不存在时报错
                        checkPeriodAndScene(pageDimensions);

                        loadReport();
                        getView().getFormShowParameter().setCustomParam("reportpostman", toByteSerialized(postman));
                        this.destory();
                        return;
                    }
                }

                // 被切换的变动任务/变动过程需要重新构建快捷方式
                if ("bcm_processmembertree".equals(propname)
                        || "bcm_audittrialmembertree".equals(propname)
                        || "bcm_currencymembertree".equals(propname)
                        || propname.startsWith("bcm_userdefinedmembertree")) {
                    // Shortcuts depend on these dimensions, so they are rebuilt when one of them
                    // changes.
                    initShortcutSelectCombo(); // 重新加载快捷方式
                }

                // 判断是否需要重新加载报表模型
                if(isWorkPaperTemplate() || isReportPropertyChanged(propname)){
                    reloadReportSchema();
                }

                refreshReport(); // 重新加载
                if ("bcm_entitymembertree".equals(propname)
                        || "bcm_fymembertree".equals(propname)
                        || "bcm_periodmembertree".equals(propname)
                        || "bcm_currencymembertree".equals(propname)) {
                    // Entity, year, period and currency changes re-evaluate every button. Audit
                    // trial and process changes affect only saving.
                    initBtnState(); // 初始化按钮
                } else if ("bcm_audittrialmembertree".equals(propname)
                        || "bcm_processmembertree".equals(propname)) {
                    setSaveBtnEnabe(); // 保存按钮不可用逻辑
                }
                intWeaveInfo();
                changeDataUnitDisplay(); // 显示当前币种和单位
                // Without an entity, the spread values and style are not sent to the client.
                if (!noEntity()) {
                    if(!isWorkPaperTemplate()){// 工作底稿不需要填值
                        updateClientSpreadValues(); // 后台spread填值到前台
                    }
                    callBackControlSpreadStyle(null);
                }

                if(DimEntityNumEnum.ENTITY.getEntityNum().equals(propname)) {
                    setPageComponentEnable();
                }
            } else {
                // Here the new member is null, so the old member is put back directly on the data
                // entity.
                member = (DynamicObject) e.getChangeSet()[0].getOldValue();
                getModel().getDataEntity().set(e.getProperty().getName() , member); // 提示后给上一个值
            }
            removeCache("isIgnoreChangeSaved");
        }
        // Runs on every path except the early returns above.
        forcePushCache();
    }

    public void initFilterDomainWhenChangeReport(){
        this.getModel().setDataChanged(false);
        this.getModel().beginInit();
        ORM orm = ORM.create();
        this.initDefaultFirstFilterDomain(orm);

        ReportTabInfo tabInfo = this.getReportTabInfoManager()
                .getCurrSelectReportTabInfo();
        for (FilterDimensionEntry e : this.getTemplateModel()
                .getFilterDimensionEntries()) {
            // Filter dimensions without members are skipped.
            if (e.getMembers() == null || e.getMembers().isEmpty()) {
                continue;
            }
            String entityNum = e.getDimension().getMemberEntityNumber();
            DynamicObject filterDy = (DynamicObject) this.getModel().getValue(sugarF7Key(entityNum, e.getDimension().getNumber()));

            IDimMember member = ObjectConvertUtils.toDimMember(filterDy, ObjectConvertUtils.toIDimension(e.getDimension()));
            IDimension valDim = ObjectConvertUtils.toIDimension(e.getDimension());
            valDim.addMember(member);
            // Each filter's current F7 value is pushed into the spread filter and the selected
            // tab's filter map, all inside beginInit with the data marked unchanged.
            getSpreadModel().getFilter().changeFilterDim(valDim, getSpreadModel());
            tabInfo.putFilter(sugarF7Key(entityNum, e.getDimension().getNumber()), convertDyna2Map(filterDy));
        }
        this.cacheSpreadModel();
        this.getModel().endInit();
    }

	/**
     * 根据快捷方式与当前组织设置处理类型参数
     *
     * @param type
     */
    private void resetFormShowParameter(Object beforeType, Object type,String numOrEntity) {
    	Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
        IDNumberTreeNode entity = MemberReader.findEntityMemberById(getModelNumber(), currentReportCommonParam4Pair.get(DimTypesEnum.ENTITY.getNumber()).p1);
        // A dimension placed on rows or columns has no single page value, so its number is treated
        // as "".
        DynamicObject audObj = isOnRowOrColDim(DimTypesEnum.AUDITTRIAL.getNumber())? null : (DynamicObject) getModel().getValue("bcm_audittrialmembertree");
        String audNumber = audObj ==null ? "":audObj.getString("number");
        DynamicObject processObj = isOnRowOrColDim(DimTypesEnum.PROCESS.getNumber()) ? null : (DynamicObject)getModel().getValue("bcm_processmembertree");
        String processNumber = processObj == null ? "":processObj.getString("number");
        //快捷方式可能来自任务+EntityInput或者EntityInput+变动过程
        if("CSTE#EntityInput".equals(numOrEntity) || ((("CSTE".equalsIgnoreCase(numOrEntity) && "EntityInput".equals(audNumber))
                || ("EntityInput".equalsIgnoreCase(numOrEntity) && "CSTE".equals(processNumber))) && !entity.isLeaf())) {
            // before_processtype is saved only the first time, so moving between CSTE shortcuts
            // keeps the original type.
            if(beforeType == null) {
            	this.getView().getFormShowParameter().setCustomParam("before_processtype",type);
            }
            this.getView().getFormShowParameter().setCustomParam("processtype","cste");
        } else {
        	// before_processtype is never cleared, so later non-CSTE shortcuts keep restoring that
        	// same type.
        	if(beforeType != null) {
        		this.getView().getFormShowParameter().setCustomParam("processtype",beforeType);
        	}
        }
        // Caches the show parameter so the processtype change persists across requests.
        this.getView().cacheFormShowParameter();
    }

    /**
     * 判断更改了版本之后，是否与原期间、场景符合
     * */
    private void checkPeriodAndScene(List<IDimension> dimensions) {
		//统计未参与包含判断的维度
        Set<String> excludedDims = new HashSet<>();
		// The fiscal year is never checked against the new version's range.
		excludedDims.add("bcm_fymembertree");
		String period = "Period";
		String scenario = "Scenario";
        Map<String, String> maps = new HashMap<>(16);
        for(IDimension dimension : dimensions) {
            // Only the first member of each page dimension is used, and only Period and Scenario
            // are recorded.
            IDimMember dimMember = dimension.getMembers().get(0);
            if(!"Period".equals(dimMember.getDimension().getNumber()) && !"Scenario".equals(dimMember.getDimension().getNumber()))
                continue;
            maps.put(dimMember.getDimension().getNumber(), dimMember.getNumber());
        }
		for (PageDimensionEntry e : this.getTemplateModel().getPageDimensionEntries()) {
			List<Member> members = e.getMembers();
			if(members == null || members.isEmpty())
				continue;
			String entityNum = e.getDimension().getMemberEntityNumber();
			//未参与包含的维度直接跳过
			if(excludedDims.contains(entityNum))
				continue;
			Member m = members.get(0);
            // 得到原模板中选中的成员编码
            String oldDimMemberNum = maps.get(m.getDimension().getNumber());
			String ctrlKey = sugarF7Key(entityNum, e.getDimension().getNumber());
			Set<String> allMembers = getAllMemberNumbers(ctrlKey, entityNum);
			// Only the period and scene controls can fail this check.
			if(!allMembers.contains(oldDimMemberNum) && (entityNum.equals("bcm_periodmembertree") || entityNum.equals("bcm_scenemembertree"))) {
				throw new KDBizException(ResManager.loadKDString("该版本在当前情景或期间不存在", "AbstractMultiReportPlugin_832", "fi-bcm-formplugin"));
			}
		}
    }

    //期间或财年切换时判断本期组织是否生效
    protected boolean checkEffivePeriod() {
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        long yearid = (Long)idMap.get(DimTypesEnum.YEAR);
        long periodid = (Long)idMap.get(DimTypesEnum.PERIOD);
        // The query asks for currency number, name and simplename, but the mapper keeps only the
        // currency name and number.
        Map<Long,MemberTreeNode> orgCache = TreeStructureServiceHelper.getOrgInYearAndPeriod(getModelId(), getSchemeId(), yearid,periodid,Pair.onePair((Supplier<String>) () -> {
            String query = "currency.number, currency.name, simplename,";
            return query;
        }, (Function<DynamicObject, Map>) obj -> {
            Map<String, Object> map = new HashMap<String, Object>(16);
            map.put("currency.name", obj.getString("currency.name"));
            map.put("currency.number", obj.getString("currency.number"));
            return map;
        }));
        // Returns false only when the current org is absent from the org tree for the selected
        // year and period.
        MemberTreeNode currentOrgNode = orgCache.get(getCurrentOrgInfo().p1);
        //当前组织无效
        if(currentOrgNode == null) {
        	return false;
        }
        return true;
    }
    
    
    /**
     * 更新底稿列表选择工作方案中的底稿
     * @param combine 工作底稿选择方案
     */
    protected String loadReportDataSelectScheme(String combine,boolean isRefresh) {
    	// "custom" is returned when it was requested or when the page cache holds no scheme.
    	if("custom".equals(combine)){
    		return "custom";
    	}
    	ReportDataSelectScheme rdss = ReportDataSelectScheme.getReportDataSelectScheme(getPageCache());
        if(rdss == null){
        	return "custom";
        }
        // A non-empty combine is looked up by number. An empty one is matched by org and page
        // filter, and combine becomes the matched scheme's number.
        Map<String, DynamicObject> details = null;
        if(StringUtils.isNotEmpty(combine)){
        	details = rdss.searchSchemeByNumber(combine);
        }else{
        	AbstractScheme scheme = rdss.searchSchemeByFilter(getRealOrgInfo().p1, getSpreadModel().getFilter());
            if (scheme != null) {
            	details = scheme.getSchemeDetails();
            	combine = scheme.getNumber();
            }
        }
        if (details != null && !details.isEmpty()) {
        	DynamicObject dy = getModel().getDataEntity();
            details.forEach((k, v) -> {
                String realKey = ReportDataSelectScheme.getCtrlKey(k);
                // A detail is applied only if three things hold: the user did not just change this
                // key in the current thread, the form has the property, and the member number is
                // within the scheme's dimension scope.
                if ((ThreadCache.get(realKey) == null || !ThreadCache.get(realKey).toString().equals(realKey))
                        && dy.getDynamicObjectType().getProperty(realKey) != null
                        && rdss.getDimensionscope(realKey).contains(v.getString("number"))) {
                	setDynaFilter2SpreadFilter(v);
                	dy.set(realKey, v);
                	this.getView().updateView(realKey);
                	rememberPageViewDimFilter(realKey, convertDyna2Map(v));
                }
            });
            if(reInitModel()){
                reloadReportSchema();
            }
            
        	// Page members may have changed, so the cached member list is reset.
        	this.getSpreadModel().getFilter().getPageDomain().resetCachedMemberList();

			setSaveBtnEnabe();
			if(isRefresh){
				refreshReport();
				changeDataUnitDisplay();
				updateClientSpreadValues();
				callBackControlSpreadStyle(null);
			}
        }
        // May return an empty or null combine when no scheme matched.
        return combine;
    }
    
    /** 
     * 设置保存按钮并且根据审计维成员判断当前用户是否有填制权限
     */
    private void setSaveBtnEnabe() {
        if(isNormal() && !noEntity()) {
            boolean existAuditTrailDimension = isExistAuditTrailDimension();
            Map<String, Pair<Long, String>> pageViewMemberMap = getPageViewMember();
            String auditTrailMemberNumber = pageViewMemberMap.get(DimTypesEnum.AUDITTRIAL.getNumber()) != null ? pageViewMemberMap.get(DimTypesEnum.AUDITTRIAL.getNumber()).p2 : "";
            String processMemberNumber = pageViewMemberMap.get(DimTypesEnum.PROCESS.getNumber()) != null ? pageViewMemberMap.get(DimTypesEnum.PROCESS.getNumber()).p2 : "";
            // With no audit-trail member or dimension, save is enabled and the return skips the
            // org permission and template read-only steps.
            if (StringUtils.isEmpty(auditTrailMemberNumber) || !existAuditTrailDimension){
                getView().setEnable(Boolean.valueOf(true),new String[]{"btn_save"});
                return ;
            }
            EffectCombChecker ecc = new EffectCombChecker(getModelId());
            if(!ecc.checkAtCanWrite(auditTrailMemberNumber) && existAuditTrailDimension){
                getView().setEnable(Boolean.valueOf(false),new String[]{"btn_save"});
            } else {
                getView().setEnable(Boolean.valueOf(true),new String[]{"btn_save"});
            }
        }
        // 根据组织上下文权限
        getView().setEnable(Boolean.valueOf(!isOnlyRead()), new String[] { "btn_save", "btn_complete", "btn_checkupchk","btn_convert","btn_datacollect" });
        // 根据底稿模型只读
        if (!isOnlyRead() && getTemplateModel().getIsOnlyRead()) {
            getView().setEnable(Boolean.valueOf(!getTemplateModel().getIsOnlyRead()), new String[] { "btn_save" });
        }
    }

    // 组织上下文只读
    private boolean isOnlyRead() {
        boolean isOnlyRead = false;
        String orgPermValue = (String) getView().getFormShowParameter().getCustomParam("orgpermvalue");
        // A missing orgpermvalue param counts as not read-only.
        if (String.valueOf((PermEnum.READONLY).getValue()).equals(orgPermValue)) {
            isOnlyRead = true;
        }
        return isOnlyRead;
    }

    protected boolean isWorkPaperTemplate() {
        // A null template type means not a work paper. Only the MSN type counts as a work paper.
        if(getTemplateModel().getTemplateType() == null) {
            return false;
        }
        return getTemplateModel().getTemplateType().intValue() == TemplateTypeEnum.MSN.getType();
    }

}
