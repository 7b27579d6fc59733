/*
 * Backs a consolidation adjustment query page that lists adjustment data grouped into
 * per-adjustment, per-currency totals, and opens the matching adjustment for editing when a grid
 * hyperlink is clicked. When the page is created, the model id is read from the caller and cached.
 * The adjustment data rows whose serialized primary keys were passed in are loaded and handed to
 * refreshAdjustDiffEntry, which writes one grid row per group with debit, credit and their
 * difference. A hyperlink click resolves the clicked number to a bcm_rptadjust key, and
 * openAdjustPage builds the form parameters and the serialized adjust model that the entry form
 * receives.
 */
package kd.fi.bcm.formplugin.adjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.adjust.report.AbstractAdjustBaseListPlugin;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;

/**
 * @description 合并调整表-查询页面
 */
public class ReportAdjustDiffQueryPlugin extends AbstractAdjustBaseListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid grid = this.getControl("entryentity");
        // The listener is only attached when the entryentity grid exists on the form, so a layout
        // without it simply has no hyperlink navigation.
        if (grid != null) {
            grid.addHyperClickListener(new HyperLinkClickListener() {
                //点击列表调整编号字段跳转至调整实例
                @Override
                public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
                    // The clicked cell's value is used as the adjustment number whichever
                    // hyperlink column was clicked, and the lookup is always limited to the
                    // current model.
                    String adjustNumber = getModel().getValue(hyperLinkClickEvent.getFieldName(), hyperLinkClickEvent.getRowIndex()).toString();
                    QFilter qf = new QFilter("number", "=" , adjustNumber).and("model", "=", getModelId());
                    // 点击调整编号时额外按年度和期间过滤
                    if ("adjustnumber".equals(hyperLinkClickEvent.getFieldName())) {
                        // For the adjustnumber column the match is further narrowed to the row's
                        // year and period, whose cells hold base data objects, so their ids are
                        // read.
                        qf.and("year", "=", ((DynamicObject) getModel().getValue("year", hyperLinkClickEvent.getRowIndex())).getLong("id"))
                                .and("period", "=", ((DynamicObject) getModel().getValue("period", hyperLinkClickEvent.getRowIndex())).getLong("id"));
                    }
                    
                    // At most one primary key is fetched, so if several adjustments match only the
                    // first returned one is opened.
                    List<Object> hyId = QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust", qf.toArray(), null, 1);
                    // No key means the adjustment no longer matches the row, for example after
                    // being deleted since the list loaded, so a tip is shown and nothing opens.
                    if (hyId.isEmpty()) {
                        getView().showTipNotification(ResManager.loadKDString("分录已不存在，请检查数据。", "ReportAdjustDiffQueryPlugin_0", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    openAdjustPage((Long) hyId.get(0));
                }
            });
        }
    }

    /**
     * 打开调整分录实例
     * @param pkId 调整单主键
     */
    protected void openAdjustPage(Object pkId) {

        // 查询分录实例，处理数据
        DynamicObject adjustDy = BusinessDataServiceHelper.loadSingle("bcm_rptadjust",
                "entity,multiplecurrency,process", new QFilter("id", "=", pkId).toArray());
        // The adjustment's process value is turned into the open type by getOpenTypeByProcess and
        // is also passed on unchanged as the process parameter.
        String sProcess = adjustDy.getString("process");
        String opentype = getOpenTypeByProcess(sProcess);

        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_adjustoffset_entry");
        param.setStatus(OperationStatus.EDIT);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        param.setCustomParam("KEY_MODEL_ID", getModelId());
        param.setCustomParam("opentype", opentype);
        param.setCustomParam("model", getModelId());
        param.setCustomParam("OpenSource", "offsetSearchHyperLink");//打开来源
        param.setCustomParam("selectedNodeId", adjustDy.getString("entity.id"));//实体ID
        param.setCustomParam("multiplecurrency", adjustDy.getString("multiplecurrency"));//多币别
        param.setCustomParam("process", sProcess);//合并流程
        // Without a stored adjust model a default one is built; a stored model with a nonzero
        // check record id first gets its check record details filled by setCheckrecordInfo.
        AdjustModel am = getAdjustModel(pkId);
        AdjustModel adjust;
        if(am == null){
            adjust = this.buildDefaultAdjustModel();
        }else{
            if(am.getCheckrecordId() != 0L) {
                setCheckrecordInfo(am);
            }
            adjust = am;
        }

        // The highest group index is looked up by the id of whichever model is passed, including
        // the default one.
        int maxgroup = AdjustModelUtil.getMaxGroupIndex(adjust.getId());
        param.setCustomParam("maxgroup", maxgroup);
        // The adjust model travels to the entry form as serialized bytes rather than as a live
        // object.
        param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjust));

        // The close callback is tagged openPage so this plugin can recognise when the opened entry
        // form closes.
        param.setCloseCallBack(new CloseCallBack(this, "openPage"));
        this.getView().showForm(param);
    }
    
    /**
     * 根据传入的分录数据主键加载数据并刷新列表
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // KEY_MODEL_ID must be supplied by the caller as a Long; it is kept in the page cache as a
        // string.
        Long modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");
        this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
        
        if (this.getView().getFormShowParameter().getCustomParam("pkids") != null) {

            // pkids arrives as a serialized string and is restored to an array of data primary
            // keys.
            Object[] pkids = (Object[]) deSerializedBytes((String)this.getView().getFormShowParameter().getCustomParam("pkids"));
            // Every field of bcm_rptadjustdata is requested so the refresh can read the
            // adjustment, year, period and currency references of each row.
            DynamicObject[] pageDatas = BusinessDataServiceHelper.load("bcm_rptadjustdata",
                    String.join(",", EntityMetadataCache.getDataEntityType("bcm_rptadjustdata").getAllFields().keySet()),
                    new QFilter("id", "in", pkids).toArray());
            // 刷新分录列表
            refreshAdjustDiffEntry(pageDatas);
        }
        else {
            // Without pkids the grid is emptied instead of being filled.
            this.getModel().deleteEntryData("entryentity");
        }
    }

    @SuppressWarnings("deprecation")
    private void refreshAdjustDiffEntry(DynamicObject[] result) {
        //调整业务类型动态设置
        ComboEdit ce = this.getControl("adjustbussnesstype");
        List<ComboItem> items = new ArrayList<>(10);
        // The business type combo is rebuilt from BusinessTypeEnum on each refresh so the stored
        // type names show their display text.
        Arrays.stream(BusinessTypeEnum.values()).forEach(type -> items.add(new ComboItem(new LocaleString(type.getText()), type.getName())));
        ce.setComboItems(items);
        
        if (result.length > 0) {
            // Rows are keyed as adjustment id and currency id joined by an underscore, for example
            // "100_7"; a missing currency id is formatted as the text "null", giving "100_null".
            // The grouping map does not keep the input order of the rows.
            Map<String, List<DynamicObject>> resultMap = Arrays.stream(result).collect(Collectors.groupingBy(data -> String.format("%s_%s", data.getString("adjust.id"), data.getString("currency.id"))));
            int row = 1;
            List<DynamicObject> adjustDataList = null;
            for (Map.Entry<String, List<DynamicObject>> entry : resultMap.entrySet()) {
                BigDecimal debit = BigDecimal.ZERO;
                BigDecimal crebit = BigDecimal.ZERO;
                adjustDataList = entry.getValue();
                // Debit and credit are summed over all rows of one adjustment and currency group.
                for(DynamicObject adjustData : adjustDataList) {
                    debit = debit.add(adjustData.getBigDecimal("debit"));
                    crebit = crebit.add(adjustData.getBigDecimal("credit"));
                }
                // The index returned for the new row replaces the initial value of row.
                row = this.getModel().createNewEntryRow("entryentity");
                // 调整单信息
                this.getModel().setValue("adjustnumber", adjustDataList.get(0).get("adjust.number"), row);//调整编号
                this.getModel().setValue("adjustjournaltype", adjustDataList.get(0).get("adjust.journaltype"), row);//日记账类型
                this.getModel().setValue("adjustbelongorg", adjustDataList.get(0).get("adjust.belongorg.id"), row);//所有者
                this.getModel().setValue("year", adjustDataList.get(0).get("year.id"), row);//会计年
                this.getModel().setValue("period", adjustDataList.get(0).get("period.id"), row);//会计期
                this.getModel().setValue("adjustbussnesstype", adjustDataList.get(0).get("adjust.bussnesstype"), row);//业务类型
                this.getModel().setValue("extend", adjustDataList.get(0).get("adjust.extendfrom"), row);//扩展分录来源
                this.getModel().setValue("adjustsourcetype", adjustDataList.get(0).get("adjust.sourcetype"), row);//分录来源类型
                this.getModel().setValue("adjustnumber", adjustDataList.get(0).get("adjust.number"), row);//调整编号
                this.getModel().setValue("adjustname", adjustDataList.get(0).get("adjust.name"), row);//调整标题
                // 币别不为空
                if (!"null".equals(entry.getKey().split("_")[1])) {
                    this.getModel().setValue("currency", LongUtil.toLong(entry.getKey().split("_")[1]), row);//币别
                }
                // 设置金额
                this.getModel().setValue("debit", debit, row);
                this.getModel().setValue("adjuststatus",adjustDataList.get(0).get("adjust.status"),row);
                this.getModel().setValue("crebit", crebit, row);
                // The difference is debit minus credit, so totals of 500 and 300 give 200.
                this.getModel().setValue("diff", debit.subtract(crebit), row);
            }
        } else {
            // An empty load clears the grid instead of keeping rows from an earlier fill.
            this.getModel().deleteEntryData("entryentity");
        }
        
        // Any grid rows left without data are removed after filling.
        this.getModel().clearNoDataRow();
    }
}
