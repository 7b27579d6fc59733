package kd.fi.bcm.formplugin.report;
import com.google.common.base.Joiner;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.database.SpreadMulItemClassEdit;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import org.apache.commons.collections.MapUtils;

/**
 * Handles multi-report tab switching, float (dynamic member) F7 selection and lock state
 * of the report spread sheet.
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab,BeforeF7SelectListener {

    /**
     * For each row or column index in the match, gathers one member per dimension and records a
     * delete entry for the float area. Members are keyed by dimension number in mem2dim, so a
     * later member of the same dimension replaces an earlier one.
     */
    private void deleteOlapData(MatchBaseInfo matchbaseinfo) {
        PositionInfo currentpositinfo = matchbaseinfo.getPositioninfo();
        BasePointInfo currentbasepositinfo = matchbaseinfo.getBasepoint();
        Map<String, String> mem2dim = new HashMap<String, String>(16);
        matchbaseinfo.getRowOrcols().forEach(val -> {
            // Stays -1 when no inner line is fixed. Otherwise it ends as the offset of the last
            // non-floated line, and that cell is skipped in the walk below.
            int offset = -1;
            List<String> fixmembers = new ArrayList<>();
            for (BasePointInnerLineInfo lineinfo : currentbasepositinfo.getBasePointInnerLineInfo()){
                if (!lineinfo.isFloated()){
                    offset = lineinfo.getOffset();
                    fixmembers.add(lineinfo.getDynaMembScopes().get(0).getMember().getNumber());
                    // A non-floated line takes the member of its first scope as the fixed member
                    // of its dimension.
                    mem2dim.put(lineinfo.getDynaMembScopes().get(0).getMember().getDimension().getNumber(), lineinfo.getDynaMembScopes().get(0).getMember().getNumber());
                }
            }

            RangeModel basepoint = SpreadAreaUtil.getRangModel(currentbasepositinfo.getDynaRange());
            // 1 means the float runs down a column: the walk covers rows Y_start..Y_end in column
            // val. Any other value walks columns X_start..X_end in row val.
            int direct = currentbasepositinfo.getDirect();
            Cell seqCell = null;
            //缓存为fix的维度为数据字段，因为这类维度为固定的
            if (direct == 1){
                // The first cell of the line is the one checked below for a "seqobject" member.
                seqCell = getSpreadModel().getBook().getSheet(0).getCell(basepoint.getY_start(), val);
                for (int i = basepoint.getY_start(); i <= basepoint.getY_end(); i++) {
                    // Skips the cell already covered by the fixed inner line. For example, Y_start
                    // 3 and offset 1 skip row 4.
                    if (i != basepoint.getY_start() + offset) {
                        if (getSpreadModel().getBook().getSheet(0).getCell(i, val).getMemberFromUserObject() != null){
                            getSpreadModel().getBook().getSheet(0).getCell(i, val).getMemberFromUserObject().forEach(e->{
                                fixmembers.add(e.getNumber());
                                mem2dim.put(e.getDimension().getNumber(), e.getNumber());
                            });
                        }
                    }
                }
            }else {
                seqCell = getSpreadModel().getBook().getSheet(0).getCell(val, basepoint.getX_start());
                for (int i = basepoint.getX_start(); i <= basepoint.getX_end(); i++) {
                    if (i != basepoint.getX_start() + offset) {
                        if(getSpreadModel().getBook().getSheet(0).getCell(val, i).getMemberFromUserObject() != null){
                            getSpreadModel().getBook().getSheet(0).getCell(val, i).getMemberFromUserObject().forEach(e->{
                                fixmembers.add(e.getNumber());
                                mem2dim.put(e.getDimension().getNumber(), e.getNumber());
                            });
                        }
                    }
                }
            }
            if (seqCell != null && seqCell.getUserObject("seqobject") != null){
                DimMember seqmem = (DimMember)seqCell.getUserObject("seqobject");
                fixmembers.add(seqmem.getNumber());
                mem2dim.put(seqmem.getDimension().getNumber(), seqmem.getNumber());
            }

            // mem2dim is not reset between keys, so each key's members are added on top of those
            // gathered so far.
            Map<Integer, List<IDimMember>> memberposition = currentbasepositinfo.getFixMemberPosition();

            memberposition.forEach((key, value) ->{
                value.forEach(member -> mem2dim.put(member.getDimension().getNumber(), member.getNumber()));
                PositionInfo ps = getSpreadModel().getAreaManager().searchStorePositionInfo(currentpositinfo);
                // A delete entry is recorded only once every column and row dimension of the
                // template has a member. Until then the member set is incomplete and this key is
                // skipped.
                if (getColAndRowNum() == mem2dim.size()){
                    List<String> newmems = FloatLogicImpl.sortMemByDim(getSpreadModel(), mem2dim, ps);
                    getSpreadModel().getAreaManager().putDynaDelVal(ps, newmems.toArray(new String[newmems.size()]), null);
                }
            });
        });
    }

    /**
     * Counts only the first area range entry. For example, 2 column and 3 row dimensions give 5.
     */
    private int getColAndRowNum() {
        return getTemplateModel().getAreaRangeEntries().get(0).getColDimEntries().size()
                + getTemplateModel().getAreaRangeEntries().get(0).getRowDimEntries().size();
    }

	protected void reportTabSelected(TabSelectEvent evt) {
    	String tabKey = evt.getTabKey();
		// Stored before the branch, because the tab is not switched here when the save prompt is
		// shown.
		getPageCache().put("tabkey_selected",tabKey);
		// Prompts only when there are unsaved changes, the period allows saving and the user has
		// the permission. Otherwise it switches straight away.
		if (needAutoSave() && !checkPeriodCanNotSave() && isHasPerm()) {  // 关闭或未启用不要弹出保存提示,附加权限判断
			showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16", "fi-bcm-formplugin", new Object[0]), "change_confirm");
		} else {
			 switchTab(tabKey);
		     showTipsUpdateTemplate();
		     loadReport();
		}
	}
    
    public boolean isHasPerm() {
        int isHasPerm = BcmBasePluginUtil.checkPermission((long)getUserId(), getModelId(), AppMetadataCache.getAppInfo("cm").getId(),
                "bcm_report_list", "4715a0df000000ac");
        // Only a result of exactly 1 counts as granted.
        return isHasPerm == 1 ;
    }

	@Override
    protected void setFloatF7Cell() {
        boolean hasCache = false;
        for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (positionInfo.getBasePoints()!=null&&positionInfo.getBasePoints().size()>0){
                for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                    setF7CellByBaseInfo(basePointInfo);
                    // The float direction is cached once, from the first base point found in any
                    // position.
                    if(!hasCache){
                        FloatLogicImpl.cacheFloatType(getPageCache(), basePointInfo.isDirectHoriz());
                        hasCache = true;
                    }
                }
            }
        }
    }
    
    private void setF7CellByBaseInfo(BasePointInfo basePointInfo){
        List<Integer> loca = new ArrayList<>();
        for (BasePointInnerLineInfo basePointInnerLineInfo : basePointInfo.getBasePointInnerLineInfo()) {
            // An offset of -1 means the line has no position in the area and gets no F7 cell.
            if (basePointInnerLineInfo.getOffset() != -1) {
                // The first line at an offset gets type 0 and later lines at the same offset get
                // type 1. The global "isNoTipFloatMem" flag forces type 1 for all of them.
                int f7type = (loca.contains(basePointInnerLineInfo.getOffset())) ? 1 : 0;
                if (ConfigServiceHelper.getGlobalBoolParam("isNoTipFloatMem")) {
                    f7type = 1;
                }
                loca.add(basePointInnerLineInfo.getOffset());
                // 获取innerLine区域，设置多成员F7
                String innerLineRange = TemplateFloatUtil.appendLineArea(basePointInnerLineInfo, basePointInfo);
                // An empty range would give no start cell, so the line is skipped.
                if (innerLineRange.isEmpty()) {
                    continue;
                }
                String[] innerLineRangeArr = innerLineRange.split(":");
                TemplateFloatUtil.invokeJsSetF7TypeCellMethod(innerLineRange, innerLineRangeArr[0], getClientViewProxy(), f7type);
            }
        }
    }

    @Override
    protected void enableControl() {
        boolean exitButNotisCSTE = false;
        String bpnumber = FloatLogicImpl.getBpNumber(getSpreadModel());
        // Locking applies only when a base point number exists and differs from "CSTE".
        if (bpnumber != null && !"CSTE".equals(bpnumber)){
            exitButNotisCSTE = true;
        }
        List<Map<String, Object>> cells = new ArrayList<>();
        Map<String, Object> cell = new HashMap<>(4);
        // One block from cell (0,0) spanning the sheet's maximum rows and columns, so the whole
        // sheet is locked or unlocked at once.
        cell.put(SpreadProperties.LockCellMethod.R.k(), 0);
        cell.put(SpreadProperties.LockCellMethod.C.k(), 0);
        cell.put(SpreadProperties.LockCellMethod.RC.k(), getEffectiveSheet().getMaxRowCount());
        cell.put(SpreadProperties.LockCellMethod.CC.k(), getEffectiveSheet().getMaxColumnCount());
        cells.add(cell);
		// Locks and disables saving only outside consolidation, for a non-CSTE base point and a
		// non-leaf entity. Every other case re-enables both.
		if (!isCsl() && exitButNotisCSTE && !isLeafNodeOfEntity()) {
		    getView().setEnable(false, "btn_save");
		    // 用光标锁定
		    SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(),"report", cells);
		} else {
			getView().setEnable(true, "btn_save");
			SpreadClientInvoker.invokeUnLockCellMethod(getClientViewProxy(), "report", cells);
        }
    }
    
    public void spreadF7Click(int row, int col) {
        Cell cell = getEffectiveSheet().getCell(row, col);
        // The period check runs before the data permission check, so a closed period shows its own
        // tip first.
        if (checkPeriodCanNotSave()) {
            getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "CslReportProcessPlugin_24", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (checkChangeFloatF7ByPerm(cell)) {
            getView().showTipNotification(ResManager.loadKDString("当前用户无此数据权限。", "CslReportProcessPlugin_24", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(getSpreadModel(), row, col);
        // Extended float dimensions take precedence. Inner float settings are used only when the
        // clicked column is not one of them.
        if (showExtFloatF7(row, col)) {
            return;
        }
        
        if (innerInfo == null || innerInfo.length == 0) {
            return;
        }
        // A single floating dimension opens the member F7 directly. Several dimensions open the
        // member-set list form instead.
        if (innerInfo.length == 1) {	
        	QFilter numberFilter = new QFilter("number", "=", innerInfo[0].getDimension().getNumber());
        	DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[]{getQFilterByModelID(), numberFilter});
        	getModel().setValue("spreadf7type", dimObj.get("membermodel"));
        	QFilter filter = null;
        	try {
        		filter = TemplateFloatUtil.getFilterByInnerInfo(innerInfo[0],getTemplateModel().getModelId(), (long)dimObj.getLong("id"));
        	} catch(Exception e) {
        		getView().showTipNotification(
        				String.format(ResManager.loadKDString("“%1$s”模板浮动设置异常，异常原因：%2$s", "AbstractMultiReportPlugin_17", 
        						"fi-bcm-formplugin", new Object[0]), getTemplateModel().getName(), e.getMessage()));
        		return;
        	}
            // Without a scope filter, the F7 offers every member of the dimension.
            if (filter == null) {
                filter = new QFilter("dimension", "=", dimObj.get("id"));
            }

        	ItemClassEdit bsEdit0 = (ItemClassEdit)this.getControl("spreadf7");
            SpreadMulItemClassEdit bsEdit = new SpreadMulItemClassEdit(bsEdit0);
            bsEdit.setQFilter(filter);
            bsEdit.addBeforeF7SelectListener(this);
            bsEdit.click();
        } else {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_template_membsetlist");
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            PositionInfo e = TemplateFloatUtil.getPositionInfobyMemberCell(getSpreadModel(), row, col);
            formShowParameter.setCustomParam("areaRange", e.getAreaRange());
            formShowParameter.setCustomParam("originalarearange", e.getOriginalAreaRange());
            List<Long> ids = TemplateFloatUtil.getMemIdsByCell(getEffectiveSheet().getCell(row, col), this.getModelId());
            if(ids != null) {
            	formShowParameter.setCustomParam("ids", Joiner.on(";").join(ids));
            }
            // Direction 1 of the first base point means a column float. Any other value is treated
            // as a row float.
            boolean isRowDim = e.getBasePoints().get(0).getDirect() != 1;
            if (isRowDim) {
                formShowParameter.setCustomParam("positionType", PositionTypeEnum.ONROW.getValue());
            } else {
                formShowParameter.setCustomParam("positionType", PositionTypeEnum.ONCOL.getValue());
            }
            formShowParameter.setCustomParam("isRowDim", isRowDim);
            formShowParameter.setCustomParam("isFloat", "true");
            String[] nums = new String[innerInfo.length];
            for (int i = 0; i < nums.length; i++) {
                nums[i] = innerInfo[i].getDimension().getNumber();
            }
            formShowParameter.setCustomParam("numbers", SerializationUtils.toJsonString(nums));
            formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, this.getTemplateModelSerial());
            formShowParameter.setCustomParam("innerInfo", ObjectSerialUtil.toByteSerialized(innerInfo));
            // The chosen members come back through the "cellF7" close callback.
            CloseCallBack closeCallBack = new CloseCallBack(this, "cellF7");
            formShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(formShowParameter);
        }
    }
    
    
    /**
     * 点击扩展浮动维度的单元格时打开F7，已处理时返回true
     */
    private boolean showExtFloatF7( int row, int col ) {
        PositionInfo posInfo = getSpreadModel().getInAreaPositionByXY(row, col);
        if (posInfo == null) {		//点击的单元格不在任意区域内
            return false;
        }
        int startRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[0]);
        // The extended dimension number sits in the row above the area. When the area starts at
        // row 0, row 0 itself is read. For example, an area starting at row index 5 reads row 4.
        int headerRow = startRowIndex >= 1 ? startRowIndex - 1 : startRowIndex;
        String extFloatDimNum = getEffectiveSheet().getCell(headerRow, col).getEXTColNumber();
        for (FloatDimInfo floatdim : posInfo.getExtendInfo().getFloatdims()) {
            if (floatdim.getDimension().getNumber().equals(extFloatDimNum)) {
                QFilter numberFilter = new QFilter("number", "=", extFloatDimNum);
                DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[]{getQFilterByModelID(), numberFilter});
                getModel().setValue("spreadf7type", dimObj.get("membermodel"));
                QFilter filter = null;
                try {
                    filter = TemplateFloatUtil.getFloatQFilter(getTemplateModel().getModelId(), (long) dimObj.getLong("id"), floatdim.getDynaMembScopes(), extFloatDimNum);
                } catch (Exception e) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("“%1$s”模板浮动设置异常，异常原因：%2$s", "AbstractMultiReportPlugin_17", "fi-bcm-formplugin", new Object[0]), getTemplateModel().getName(), e.getMessage()));
                    return true;
                }
                // A fixed member narrows the F7 to that one member number, leaving out
                // shared-storage members.
                if (filter != null && floatdim.isFixMember()) {
                    filter.and(new QFilter("number", "=", floatdim.getMember().getNumber()));
                    filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
                }
                if (filter == null) {
                		filter = new QFilter("dimension", "=", dimObj.get("id"));
                }

                ItemClassEdit bsEdit0 = (ItemClassEdit) this.getControl("spreadf7");
                SpreadMulItemClassEdit bsEdit = new SpreadMulItemClassEdit(bsEdit0);
                bsEdit.setQFilter(filter);
                //为了扩展浮动维度而做的变化
                bsEdit.setQueryInfo(this.getModelNumber(), extFloatDimNum, floatdim.getDynaMembScopes());
                bsEdit.addBeforeF7SelectListener(this);
                bsEdit.click();
                 // Returns true once a matching extended dimension has opened its F7, so the
                 // caller stops there.
                 return true;
            }
        }
        return false;
    }
    
    public String getExtColNumber(int row, int col) {
        PositionInfo posInfo = getSpreadModel().getInAreaPositionByXY(row, col);
        if (posInfo == null) {		//点击的单元格不在任意区域内
            // An empty string is returned when the cell lies outside every area.
            return "";
        }
        int startRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[0]);
        int headerRow = startRowIndex >= 1 ? startRowIndex - 1 : startRowIndex;
        String extFloatDimNum = getEffectiveSheet().getCell(headerRow, col).getEXTColNumber();
        return extFloatDimNum;
    }
    //F7 查找
    public void spreadF7LookUpData(LookUpDataArgs args) {
        // Lookup on extended float columns is handled first. When it applies, the inner float and
        // enum lookups are skipped.
        boolean isLookUp = CellEventService.extFloatF7LookUpData(args, this, getSpreadModel(), "report", getClientViewProxy());
        if (isLookUp){
            return;
        }
        BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(getSpreadModel(), args.getR(), args.getC());
        // Cells with float settings never fall through to the enum lookup. Only the
        // single-dimension case gets lookup members.
        if (innerInfo != null && innerInfo.length != 0) {
            if (innerInfo.length == 1) {
                CellEventService.setFloatLookUpMembers(args ,this
                        , "report", getClientViewProxy()
                        , innerInfo[0].getDimension().getNumber(), innerInfo[0].getDynaMembScopes());
            }
            return;
        }
        Map<String, Object> data = CellEventService.setEnumValues(getModelId(), getSpreadModel(), getPageCache(), args);
        // An empty enum result shows a tip instead of sending empty lookup data.
        if (MapUtils.isNotEmpty(data)) {
            this.getClientViewProxy().invokeControlMethod("report", "setLookupData", new Object[]{data});
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("没有枚举项。", "AbstractMultiReportPlugin_19", "fi-bcm-formplugin", new Object[0]));
        }
    }

}
