package kd.fi.bcm.formplugin.template.multiview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.convertor.CvtInfluenceConvertor;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.MembSettingBaseDetail;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {

    /**
     * 处理标记（取消标记）变动的数据。
     */
    @Override
    public void dealMsg(CommandParam com) {
        // Only the changeMark operation is handled; any other operation does nothing.
        if("changeMark".equals(com.getOperation())) { //取消标记
            String returnpositioninfo = getPageCache().get("returnpositioninfo");
            SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(returnpositioninfo);
            // 找到区域对应的 PositionInfo 及其上一次的 PositionInfo
            PositionInfo current_positioninfo;
            PositionInfo last_positioninfo;
            for (PositionInfo ps : spreadManager.getAreaManager().getPostionInfoSet()) {
                current_positioninfo = null;
                last_positioninfo = null;
                if (null != ps) {
                    current_positioninfo = ps;
                }
                SpreadManager lastsm = getSpreadModel();
                for (PositionInfo pif : lastsm.getAreaManager().getPostionInfoSet()) {
                    // The area from the returned positions is matched to its previous state by
                    // equals against the cached model's positions. If no match is found,
                    // last_positioninfo stays null and no old mark is removed.
                    if (null != pif && pif.equals(current_positioninfo)) {
                        last_positioninfo = pif;
                        break;
                    }
                }

                // 去除锁定
                TemplateFloatUtil.setFloatAreaCellLock(getView(), "template_spread", current_positioninfo, last_positioninfo);

                //上一次的区域，把标记去掉
                if(last_positioninfo != null) {
                    MarkSpecialCell.markSpecialCells(last_positioninfo, false, getView(), "template_spread");
                }
                // The first command parameter must be a SpreadManager. Its first sheet is edited
                // and then cached.
                SpreadManager sm = (SpreadManager) com.getParam().get(0);

                if (null != current_positioninfo) { // 标记当前区域，并移除区域内单元格对应的成员
                    MarkSpecialCell.markSpecialCells(current_positioninfo, true, getView(), "template_spread");
                    List<Map<String, Object>> lockCells = TemplateFloatUtil.getAbountCells(current_positioninfo);
                    Sheet sheet = sm.getBook().getSheet(0);
                    String startpoint = current_positioninfo.getStartPosition();
                    for (Map<String, Object> m : lockCells) {
                        // The lock-cell maps must hold Integer values under "r" and "c", or the
                        // cast fails.
                        int r = (int) m.get("r");
                        int c = (int) m.get("c");
                        // xy2Pos takes the column first and then the row.
                        String point = ExcelUtils.xy2Pos(c, r);
                        // The start cell's members are removed according to its area and the
                        // direction of the first base point. Every other cell in the area has its
                        // members cleared. Both lose cross_nums.
                        if (startpoint.equals(point)) { // 找到开始格，移除掉该格子里面对应的成员。
                            TemplateFloatUtil.removeStartPointMem(sheet.getCell(r, c), getAreaByStratpoint(startpoint), ((BasePointInfo) current_positioninfo.getBasePoints().get(0)).isDirectHoriz());
                            sheet.getCell(r, c).removeUserObject("cross_nums");
                            continue;
                        } else if (null != sheet.getCell(r, c).getMemberFromUserObject()) {
                            sheet.getCell(r, c).getMemberFromUserObject().clear();
                            sheet.getCell(r, c).removeUserObject("cross_nums");
                        }
                    }
                }
                // The edited model is cached after each area, not once at the end.
                cacheSpreadModel(sm);
            }
        }
    }

    private AreaRangeEntry getAreaByStratpoint(String sp) {
        for (AreaRangeEntry ar : getTemplateModel().getAreaRangeEntries()) {
            if (ar.getStartPosition().equals(sp)) {
                return ar;
            }
        }
        // Every start position passed in must match an area range entry's start position, or the
        // operation stops with a business exception.
        throw new KDBizException(ResManager.loadKDString("找不到区域","MultiViewTemplateProcess_64","fi-bcm-formplugin",new Object[0]));
    }

    /**
     * 将模板中期初维度设置保存到DB
     */
    private void saveBopOfTemplate(long templateId) {
        QFilter filter = new QFilter("model", "=", getModelId());
        filter.and(new QFilter("template", "=", templateId));
        // Existing rows for this model and template are deleted first, so saving replaces the
        // previous set instead of adding to it.
        DeleteServiceHelper.delete("bcm_beginperioddims", new QFilter[]{filter});
        getTemplateModel().getAreaRangeEntries().forEach(
                e -> {
                    Set<String> changeTypes = new HashSet<>();
                    Set<Long> accountIds = new HashSet<>();
                    e.getRowDimEntries().forEach(r -> {setAreaRangeValue(changeTypes, accountIds, r);});
                    e.getColDimEntries().forEach(c -> {setAreaRangeValue(changeTypes, accountIds, c);});
                    // An area saves rows only when it has at least one change type and one
                    // account. It saves one row per pair: 2 change types and 3 accounts give 6
                    // rows. The sets are rebuilt per area, so a pair found in two areas is saved
                    // once for each area.
                    if(changeTypes.size() > 0 && accountIds.size() > 0) {
                        List<DynamicObject> beginPeriodDims = new ArrayList<>();
                        changeTypes.forEach(changeTyp -> accountIds.forEach(accountId -> {
                            DynamicObject beginPeriodDim = BusinessDataServiceHelper.newDynamicObject("bcm_beginperioddims");
                            beginPeriodDim.set("model", getModelId());
                            beginPeriodDim.set("template", templateId);
                            beginPeriodDim.set("changetype", changeTyp);
                            beginPeriodDim.set("account", accountId);
                            beginPeriodDims.add(beginPeriodDim);
                        }));
                        SaveServiceHelper.save(beginPeriodDims.toArray(new DynamicObject[0]));
                    }
                }
        );
    }

    private void setAreaRangeValue(Set<String> changeTypes, Set<Long> accountIds, MembSettingBaseDetail cell) {
        String dimNum = cell.getDimension().getNumber();
        if(PresetConstant.ACCOUNT_DIM.equals(dimNum)) {
            cell.getMembers().forEach(m -> accountIds.add(m.getId()));
        }
        else if (PresetConstant.CHANGETYPE_DIM.equals(dimNum)) {
            cell.getMembers().forEach(m -> {
                // Change-type members count only when the model has a change type dimension. The
                // three CP members map to one value, and the three FY members map to another.
                if(MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(getModelId()))) {
                    if("BOP".equals(m.getNumber()))
                        changeTypes.add(CvtInfluenceConvertor.ChangeTypeSort.BOP.getValue());
                    else if("CPIncrease".equals(m.getNumber()) || "CPDecrease".equals(m.getNumber()) || "CPTraDif".equals(m.getNumber()))
                        changeTypes.add(CvtInfluenceConvertor.ChangeTypeSort.CPCHANGES.getValue());
                    else if("FYIncrease".equals(m.getNumber()) || "FYDecrease".equals(m.getNumber()) || "FYTraDif".equals(m.getNumber()))
                        changeTypes.add(CvtInfluenceConvertor.ChangeTypeSort.FYCHANGES.getValue());
                }
            });
        }
    }



    /**
     * This only updates the server-side cell and queues an R/C/F package in cellValues. The caller
     * must send the list to the client for the change to appear there.
     */
    private void formulaSetting(int r, int c, String formula, List<Map<String, Object>> cellValues) {
        Cell cell = getEffectiveSheet().getCell(r, c);
        cell.setFormula(formula);

        Map<String, Object> formulaPackage = new HashMap<>();
        formulaPackage.put(SpreadProperties.SetFormulaMethod.R.k(), r);
        formulaPackage.put(SpreadProperties.SetFormulaMethod.C.k(), c);
        formulaPackage.put(SpreadProperties.SetFormulaMethod.F.k(), formula);
        cellValues.add(formulaPackage);
    }

    public void syncFormulas() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_sync_template");
        param.setCaption(ResManager.loadKDString("模板同步","MultiViewTemplateProcess_72","fi_bcm_formplugin",new Object[0]));
        param.setCloseCallBack(new CloseCallBack(this, "bcm_sync_template"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }

    public void doSyncByModel() {
        new TemplateVerification(this, "template_spread").syncAreaRangeByModel();
    }

    public void doSyncFormulasBySample(String json) {
        new TemplateVerification(this, "template_spread").syncFormulasBySample(json);
    }

    public void doSyncValueAndMember(String json) {
        new TemplateVerification(this, "template_spread").doSyncValueAndMember(json);
    }

    public void lookBackgroundConfig() {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("bcm_configsetting");
        param.setShowTitle(true);
        param.setCustomParam("isBackParam", "true");
        param.setCaption(ResManager.loadKDString("后台参数设置列表","AbstractMultiReportPlugin_4","fi-bcm-formplugin",new Object[0]));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

    /**
     * 添加单元格公式之前，给sheet里带公式的单元格添加唯一标识
     * 将新添加的单元格公式信息转化为dy返回
     */
    protected DynamicObject[] addSpreadManageCellId(SpreadManager sm, long templateId){
        //map的key是cellId，value是单元格坐标和单元格公式内容组成的Pair
        Map<Integer, Pair<String, String>> cellAndFormula = new HashMap<>();
        Sheet sheet = sm.getBook().getSheet(0);
        AtomicInteger cellId = new AtomicInteger();
        //添加cellId标识
        if(sheet.getUserObject().get("mcid") == null){
            sheet.iteratorCells(cell -> {
                if (cell.hasFormula()){
                    String coordinate = cell.getRow() + "|" + cell.getCol();
                    cell.getUserObject().put("cid",cellId.incrementAndGet());
                    Pair<String, String> pair = new Pair<>(coordinate, cell.getFormula());
                    cellAndFormula.put((Integer) cell.getUserObject().get("cid"),pair);
                }
            });
            sheet.putUserObject("mcid", cellId.get());
        }
        // This is also empty when the sheet has no formula cells at all.
        if(cellAndFormula.size() == 0){
            return new DynamicObject[0];
        }
        //将信息添加到dy
        long modelId = getModelId();
        DynamicObject[] cellFormulas = new DynamicObject[cellAndFormula.size()];
        int index = 0;
        long userId = getUserId();
        for (Integer cell : cellAndFormula.keySet()) {
            // Cells numbered here are saved with a single-space org number instead of a real one.
            createCellFormulaDy(templateId, " ", cellAndFormula, modelId, index, userId,
                    cellFormulas, cell);
            index ++;
        }
        return cellFormulas;
    }

    /**
     * 获取所有需要生成的单元格公式的数据对象。
     */
    protected DynamicObject[] getAllCellFormulasDy(SpreadManager sm, long templateId, String orgNumber,
                                                   List<Integer> changeFormulaCellIds) {
        Sheet sheet = sm.getBook().getSheet(0);
        //添加cell标识并缓存起来
        Map<Integer, Pair<String, String>> allCellAndFormulas =
                getAllCellFormulas(sheet, changeFormulaCellIds);
        //将信息添加到dy
        long modelId = getModelId();
        DynamicObject[] allCellFormulasDy = new DynamicObject[allCellAndFormulas.size()];
        int index = 0;
        long userId = getUserId();
        for (Integer id : allCellAndFormulas.keySet()) {
            createCellFormulaDy(templateId, orgNumber, allCellAndFormulas, modelId, index, userId,
                    allCellFormulasDy, id);
            index ++;
        }
        // The model is cached again because getAllCellFormulas wrote cid, mcid and c_f changes
        // into the sheet.
        cacheSpreadModel(sm);
        return allCellFormulasDy;
    }

    /**
     * 获取所有带公式的cell，并记录带 c_f 标识（公式被修改）的已有cell的id
     */
    private Map<Integer, Pair<String, String>> getAllCellFormulas(Sheet sheet,
                                                                 List<Integer> changeFormulaCellIds){
        Map<Integer, Pair<String, String>> allCellAndFormula = new HashMap<>();
        AtomicInteger cellId = new AtomicInteger();
        // mcid holds the highest cid handed out so far. With no counter yet, every formula cell is
        // numbered from 1 in iteration order: three formula cells get cids 1, 2 and 3, and mcid
        // becomes 3.
        if(sheet.getUserObject().get("mcid") == null){// 首次保存单元格公式
            sheet.iteratorCells(cell -> {
                if (cell.hasFormula()){
                    String coordinate = cell.getRow() + "|" + cell.getCol();
                    cell.getUserObject().put("cid", cellId.incrementAndGet());
                    Pair<String, String> pair = new Pair<>(coordinate, cell.getFormula());
                    allCellAndFormula.put((Integer) cell.getUserObject().get("cid"), pair);
                    cell.getUserObject().remove("c_f");
                }
            });
        }else{// 非首次保存单元格公式
            // The stored counter is read through toString before parsing, so it is accepted
            // whether it comes back as a number or as text; new cells continue from it.
            cellId.set(Integer.parseInt(sheet.getUserObject().get("mcid").toString()));
            sheet.iteratorCells(cell -> {
                if (cell.hasFormula()){
                    Object templateCellId = cell.getUserObject().get("cid");
                    Pair<String, String> pair = new Pair<>(cell.getRow() + "|" + cell.getCol(), cell.getFormula());
                    // A formula cell without a cid was added since the last save. It takes the
                    // next number after mcid, so ids already saved are never reused.
                    if(templateCellId == null){// 新增的cell
                        cell.getUserObject().put("cid", cellId.incrementAndGet());
                        allCellAndFormula.put(cellId.get(),pair);
                    }else{
                        allCellAndFormula.put((Integer) templateCellId, pair);
                        Object isChangeFormula = cell.getUserObject().get("c_f");
                        if(isChangeFormula != null && Boolean.parseBoolean(isChangeFormula.toString())){
                            //记录被修改了单元格公式的id
                            changeFormulaCellIds.add((Integer)templateCellId);
                        }
                    }
                }
                // c_f is removed from every visited cell after being read, so the next save
                // reports only formulas changed after this one.
                cell.getUserObject().remove("c_f");
            });
        }
        // The counter is written back even when nothing new was numbered, so it always equals the
        // largest cid assigned.
        sheet.putUserObject("mcid", cellId.get());
        return allCellAndFormula;
    }

    /**
     * dy单元格公式信息
     */
    private void createCellFormulaDy(long templateId, String orgNumber, Map<Integer, Pair<String, String>> addCellAndFormula, long modelId, int index, long userId, DynamicObject[] addCellFormulas, Integer id) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_cellformula");
        dynamicObject.set("cell", id);
        dynamicObject.set("formula", addCellAndFormula.get(id).p2);
        dynamicObject.set("orgnumber", orgNumber);
        dynamicObject.set("model", modelId);
        dynamicObject.set("template", templateId);
        dynamicObject.set("coordinate", addCellAndFormula.get(id).p1);
        // 存储修改人id
        dynamicObject.set("modifier", userId);
        addCellFormulas[index] = dynamicObject;
    }

    /**
     * 清空单元格公式。
     */
    public void clearCellFormula() {
        // A missing "read" parameter means the template is editable. A read-only view never clears
        // formulas.
        if(getFormCustomParam("read") == null) { //区分只读非只读
            Sheet sheet = getEffectiveSheet();
            SpreadSelector selector = getSpreadSelector();
            List<Map<String, Integer>> selections = selector.getSelections();
            List<Map<String, Object>> cellFormulas = JudgeNeedClearFormula(sheet, selector, selections, null);
            // The client is updated, the model cached, and formulaedit set only when at least one
            // formula was actually cleared.
            if (cellFormulas.size() > 0) {
                SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "template_spread", cellFormulas);
                cacheSpreadModel();
                //设置修改公式后缓存标识
                getPageCache().put("formulaedit", "true");
            }
        }
    }

    /**
     * 获取页面维度信息
     */
    public String getPageDimension() {
        List<PageDimensionEntry> list = getTemplateModel().getPageDimensionEntries();
        List<Map<String, String>> pageDimensions = new ArrayList<>();
        // With no page dimensions the result is an empty JSON array rather than null.
        if(kd.bos.orm.util.CollectionUtils.isEmpty(list)){
            return JacksonUtils.toJson(pageDimensions);
        }
        list.forEach(e->{
            Map<String, String> map = new HashMap<>();
            // The dimension id is written as a string, so every value in the map is text.
            map.put("dim_id", String.valueOf(e.getDimension().getId()));
            map.put("dim_number", e.getDimension().get("number"));
            map.put("memberentitynumber", e.getDimension().getMemberEntityNumber());
            map.put("dataentitynumber", e.getDimension().getDataEntityNumber());
            pageDimensions.add(map);
        });
        return JacksonUtils.toJson(pageDimensions);
    }
}
