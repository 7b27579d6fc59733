/*
 * Shows the merge methods (bcm_mergemethod) of the model passed in the "model" custom parameter as
 * a read-only entry grid, with add, edit and delete buttons. Clicking a row caches a value of the
 * first selected row under "number", and edit and delete combine it with the model id to find the
 * method. Add and edit open the bcm_mergemethod form modally, and closing it clears and reloads
 * the grid. Delete asks for confirmation, then confirmCallBack runs deleteMethod, which refuses
 * methods referenced in bcm_mergestructinfo. Each reload goes through refrush, which also clears
 * the cached selection.
 */
package kd.fi.bcm.formplugin.invest;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

import org.apache.commons.lang3.StringUtils;

public class InvestMergeMethodTreePlugin extends AbstractBaseListPlugin {
    private static final String btn_addgroup = "btn_addmtehod";
    private static final String btn_editgroup = "btn_editmtehod";
    private static final String btn_delgroup = "btn_delmtehod";
    private static final String entryentity = "entryentity";
    private static final String bcm_mergemethod = "bcm_mergemethod";
    private static final String bcm_mergestructinfo = "bcm_mergestructinfo";

    private static String getOperationDelete() {
        return ResManager.loadKDString("删除", "InvestMergeMethodTreePlugin_4", "fi-bcm-formplugin", new Object[0]);
    }
    private static String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "InvestMergeMethodTreePlugin_5", "fi-bcm-formplugin", new Object[0]);
    }

    @Override
    public void initialize(){
        super.initialize();
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        // A newly created model has no entry rows yet, so rows are loaded without clearing first.
        refrush();
    }
    /**
     * Appends one entry row per merge method of the model, so callers reloading a filled grid must
     * delete the entry data first or rows are duplicated; the model id is also cached under
     * KEY_MODEL_ID.
     */
    private void constructorData(IDataModel iDataModel){
        Object modelId = getView().getFormShowParameter().getCustomParam("model");
        this.getPlugin().getPageCache().put("KEY_MODEL_ID", modelId.toString());
        QFilter qModelId = new QFilter("model", QCP.equals, modelId);
        DynamicObjectCollection querys = QueryServiceHelper.query(bcm_mergemethod,
                "id ,number,name,remark", qModelId.toArray());
        // With no methods the grid is left as it is and stays enabled; the disabling below only
        // runs after rows are added.
        if(querys.size()<=0){
            return;
        }
        // 初始化entryentity 数据
        int[] ints = iDataModel.batchCreateNewEntryRow(entryentity, querys.size());
        // batchCreateNewEntryRow returns the indexes of the new rows, and query row i is written
        // into row ints[i]. For example, three methods give three rows filled in query order.
        for (int i = 0; i < querys.size(); i++) {
            iDataModel.setValue("number",querys.get(i).get("number"),ints[i]);
            iDataModel.setValue("name",querys.get(i).get("name"),ints[i]);
            iDataModel.setValue("remark",querys.get(i).get("remark"),ints[i]);
        }
        this.getView().setEnable(false, entryentity);// 禁用单据体
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The grid is emptied first because constructorData appends rows; this runs for every
        // closed child form without checking the callback id.
        this.getModel().deleteEntryData(entryentity);
        refrush();
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册新增、修改、删除按钮的点击事件
        this.addClickListeners(btn_addgroup, btn_editgroup, btn_delgroup);
        EntryGrid entryGrid = this.getControl(entryentity);
        entryGrid.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                List<DynamicObject> entrySelectedAndResultList = getEntrySelectedAndResultList(entryentity);
                // Only the first selected row counts: the value at property index 2 of its row
                // entity is stored as text under "number".
                InvestMergeMethodTreePlugin.this.getPageCache().put("number",entrySelectedAndResultList.get(0).get(2).toString());
            }
        });
    }
    /**
     * 获取分录中选中的行数据
     * @param entityid 单据体ID
     * @return 选中行的数据
     */
    private List<DynamicObject> getEntrySelectedAndResultList(String entityid) {
        int[] rows = getEnterySelectRows(entityid);
        List<DynamicObject> list = new ArrayList<>();
        // Row indexes without an entity are skipped, so the list can be shorter than the
        // selection.
        for (int row : rows) {
            DynamicObject dd = getModel().getEntryRowEntity(entityid, row);
            if (dd != null) {
                list.add(dd);
            }
        }
        return list;
    }
    /**
     * 获取分录中选中的行号
     * @param entityid 单据体ID
     * @return 选中行的行号
     */
    private int[] getEnterySelectRows(String entityid) {
        EntryGrid eg = this.getControl(entityid);
        return eg.getSelectRows();
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        // Keys are lowercased with a fixed locale, so matching against the lowercase button
        // constants does not depend on the user's locale.
        this.getPageCache().put("btn", c.getKey().toLowerCase(Locale.ENGLISH));
        String c1 = c.getKey().toLowerCase(Locale.ENGLISH);
        String fNumber = this.getPageCache().get("number");
        if (btn_addgroup.equals(c1)) {
            jumpMethod();
        } else if (btn_editgroup.equals(c1)) {
            // A null number means no row has been clicked since the last refrush, which resets it.
            if(null == fNumber){
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录。", "InvestMergeMethodTreePlugin_6", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            Object modelId = getView().getFormShowParameter().getCustomParam("model");
            QFilter qFilterNumber = new QFilter("number", QCP.equals, fNumber);
            QFilter qFilterModelId = new QFilter("model", QCP.equals, modelId);
            // Number plus model id identify the method; if no record matches, a business exception
            // aborts the edit before any form opens.
            DynamicObject dyNumber = QueryServiceHelper.queryOne(bcm_mergemethod, "id",
                    new QFilter[] {qFilterNumber,qFilterModelId});
            if(null == dyNumber){
                throw new KDBizException(ResManager.loadKDString("选中记录不存在", "InvestMergeMethodTreePlugin_0", "fi-bcm-formplugin", new Object[0]));
            }
            // The id is cached under focusnodeid before the form opens, and refrush clears it
            // again after the form closes.
            this.getPageCache().put("focusnodeid", dyNumber.getString("id"));
            jumpMethod();
        } else if (btn_delgroup.equals(c1)) {
            if(null == fNumber){
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录。", "InvestMergeMethodTreePlugin_6", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // The callback id lets confirmCallBack recognise this confirmation; the deletion
            // itself happens only in deleteMethod.
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(btn_delgroup,this);
            this.getView().showConfirm(ResManager.loadKDString("您确认删除该合并方法吗？","InvestMergeMethodTreePlugin_1", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo,confirmCallBackListener);
        }
    }
    /**
     * Reloads entries and resets number, btn and focusnodeid, so after any reload edit and delete
     * need a fresh row click; it does not remove existing rows itself.
     */
    public void refrush(){
        IDataModel model = this.getModel();
        this.constructorData(model);
        this.getPageCache().put("number", null);
        this.getPageCache().put("btn", null);
        this.getPageCache().put("focusnodeid", null);
    }
    /**
     * Passes on the same model parameter; the close callback leads back to closedCallBack, which
     * reloads the grid.
     */
    public void jumpMethod(){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(bcm_mergemethod);
        showParameter.setCustomParam("model", getView().getFormShowParameter().getCustomParam("model"));
        showParameter.setCloseCallBack(new CloseCallBack(this,bcm_mergemethod));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }
    public void deleteMethod(){
        /**
         * 1.根据选中的编码在合并方法数据中查询该数据
         * 2.判断该合并方法是否在合并架构表被引用，如果被引用则提示并退出
         * 3.未被引用时，根据id在合并方法表中删除该数据实现合并方法的删除。
         */
        Object modelId = getView().getFormShowParameter().getCustomParam("model");
        String fNumber = this.getPageCache().get("number");
        QFilter qFilterNumber = new QFilter("number", QCP.equals, fNumber);
        QFilter qFilterModelId = new QFilter("model", QCP.equals, modelId);
        DynamicObject dyNumber = QueryServiceHelper.queryOne(bcm_mergemethod, "id,name",
                new QFilter[] {qFilterNumber,qFilterModelId});
        if(null == dyNumber){
            throw new KDBizException(ResManager.loadKDString("选中记录不存在", "InvestMergeMethodTreePlugin_0", "fi-bcm-formplugin", new Object[0]));
        }
        // 根据该id去bcm_mergestructinfo中查询是否被引用，如果被引用则提示并退出。
        QFilter qFilter = new QFilter("mergemethod", QCP.equals, dyNumber.get("id"));
        // Any bcm_mergestructinfo row pointing at this method's id blocks the delete, and the user
        // only gets a tip.
        DynamicObject dy = QueryServiceHelper.queryOne(bcm_mergestructinfo,
            "mergemethod",qFilter.toArray());
        if(dy != null){
            this.getView().showTipNotification(ResManager.loadKDString("该方法已经被合并架构设置引用。", "InvestMergeMethodTreePlugin_2", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The delete filters by id; the number is only used to find the record.
        DeleteServiceHelper.delete(bcm_mergemethod, new QFilter("id", QCP.equals, dyNumber.get("id")).toArray());
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "InvestMergeMethodTreePlugin_3", "fi-bcm-formplugin", new Object[0]));
        String name = dyNumber.getString("name");
        // Joins number, name, the delete text and the success text. For example, number M01 and
        // name Equity give "M01 Equity," followed by the two localized words.
        String log = String.format("%s %s,%s%s", fNumber,name, getOperationDelete(), getOperationStstusSuccess());
        // The model id is cast to Long, so the "model" parameter must hold a Long here.
        OperationLogUtil.writeOperationLog(this.getView(), getOperationDelete(), log, (Long)modelId);
        // Rows are removed before refrush because constructorData appends rows.
        this.getModel().deleteEntryData(entryentity);
        refrush();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The delete runs only for this confirmation and only on Yes; No leaves the data
        // unchanged.
        if (StringUtils.equals(btn_delgroup, messageBoxClosedEvent.getCallBackId())
                && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            deleteMethod();
        }
    }
}
