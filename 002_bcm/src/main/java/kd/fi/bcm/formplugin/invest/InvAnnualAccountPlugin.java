/*
 * Edits a model's list of loss carry-over rules, shown as rows of the "entryentity" grid, and
 * saves them as bcm_annualaccount records. On new data the form renumbers stored dseq values if
 * needed, shows one before and one after column per dimension of the model, caches those
 * dimensions in the page cache, and loads one row per scheme from AdjustmentServiceHelper. Each
 * row keeps its whole LossCarryScheme serialized in the hidden "scheme" field, and every pick from
 * an F7 or list dialog updates both the visible text and that serialized scheme. Saving rebuilds
 * all the model's records from the rows, and closing or refreshing with unsaved edits asks first.
 */
package kd.fi.bcm.formplugin.invest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.MulTiF7FilterTempleUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.adjust.report.AbjustExportUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

@SuppressWarnings({"unchecked", "rawtypes"})
public class InvAnnualAccountPlugin extends AbstractBaseFormPlugin {
    // Key of the grid and entry entity that every row operation reads and writes.
    protected String ctl_entryentity = "entryentity";

    // Field keys of the before-carry dimension columns; deleteBlankRows uses them to spot empty
    // rows, and each key plus "after" names the matching target column.
    private static final String[] staticKeysString = {"account", "changetype", "multigaap", "dim1", "dim2", "dim3", "dim4", "dim5", "dim6"};
    private static final String[] staticKeysAfterString = {"accountafter", "changetypeafter", "multigaapafter", "dim1after", "dim2after", "dim3after", "dim4after", "dim5after", "dim6after"};
    // Callback ids that route confirmCallBack to save-then-refresh or save-then-close.
    private static final String CONFIRM_SAVE_THAN_REFRESH = "confirm_save_than_refresh";
    private static final String CONFIRM_SAVE_THAN_CLOSE = "confirm_save_than_close";

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(InvAnnualAccountPlugin.class);

    @Override
    public long getModelId() {
        // Reads the model_id field and parses it as a long; a value that is not numeric fails with
        // NumberFormatException.
        return Long.parseLong(this.getValue("model_id").toString());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Field clicks, btn_save and toolbar item clicks all end in click(String), which
        // dispatches on the control key.
        this.addClickListeners(staticKeysAfterString);
        this.addClickListeners(staticKeysString);
        this.addClickListeners("btn_save");
        this.addItemClickListeners("advcontoolbarap", "toolbarap");
    }


    // System dimensions to show besides the custom ones: MULTIGAAP and ACCOUNT always, plus
    // CHANGETYPE when isExistChangeTypeDimension reports true.
    protected String[] getToQuerySysDimension() {
        if (isExistChangeTypeDimension()) {
            return new String[] {DimTypesEnum.MULTIGAAP.getNumber(), DimTypesEnum.CHANGETYPE.getNumber(), DimTypesEnum.ACCOUNT.getNumber()};
        }
        return new String[] {DimTypesEnum.MULTIGAAP.getNumber(), DimTypesEnum.ACCOUNT.getNumber()};
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("model", this.getView().getFormShowParameter().getCustomParam("model"));
        // Every dimension column starts hidden; the loop below shows only the columns of
        // dimensions the query returns.
        this.getView().setVisible(Boolean.FALSE, staticKeysString);
        this.getView().setVisible(Boolean.FALSE, staticKeysAfterString);
        // Stored sequence numbers are repaired before rows are loaded, so the rows come back in a
        // consistent order.
        updateNoSeqData();
        DynamicObjectCollection dimensions = QueryServiceHelper.query("bcm_dimension", "id,issysdimension,name,number,fieldmapped,shortnumber", new QFilter[]{new QFilter("model","=", this.getModelId()),
                new QFilter("issysdimension", "=", false).or("number", "in", getToQuerySysDimension())});
        EntryGrid entryGrid = this.getControl(ctl_entryentity);
        Map<Long, Dimension> dimensionMap = new HashMap<>();
        dimensions.stream().forEach(dimension -> {
            Dimension dimensionDy = new Dimension(dimension);
            if(!dimensionDy.isIssys()) {
                // Custom dimensions take their own name as the header of both the before and the
                // after column; system columns keep their headers.
                entryGrid.setColumnProperty(dimensionDy.getFieldmapped(), "header", new LocaleString(dimensionDy.getName()));
                entryGrid.setColumnProperty(dimensionDy.getFieldmapped() + "after", "header", new LocaleString(dimensionDy.getName()));
            }
            this.getView().setVisible(Boolean.TRUE,new String[]{dimensionDy.getFieldmapped(), dimensionDy.getFieldmapped() + "after"});
            dimensionMap.put(dimensionDy.getId(), dimensionDy);
        });
        // The dimension map is cached by id so later lookups by field key need no new query.
        this.getPageCache().put("dimensions", ObjectSerialUtil.toByteSerialized(dimensionMap));
        this.refresh();
        // Loading rows in refresh marks the model as changed; clearing the flag keeps beforeClosed
        // from asking to save right after opening.
        this.getModel().setDataChanged(false);
        this.getModel().updateCache();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if(this.getModel().getDataChanged()) {
            e.setCancel(true);
            this.getView().showConfirm(ResManager.loadKDString("内容已变更，是否保存修改","InvAnnualAccountPlugin_9","fi-bcm-formplugin",new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(CONFIRM_SAVE_THAN_CLOSE, this));
        }
    }

    // Renumbers dseq for all of the model's records as 1..n, in the order load returns them, when
    // more than one record has dseq 1 or any has dseq 0. For example, records with dseq 1, 1, 2
    // give a count of 2, so all three become 1, 2, 3.
    private void updateNoSeqData() {
        QFilter model = new QFilter("model", "=", this.getModelId());
        QFilter noseq = new QFilter("dseq", "=", 1);
        QFilter noseq2 = new QFilter("dseq", "=", 0);
        DynamicObject count = QueryServiceHelper.queryOne("bcm_annualaccount", "count(*) as count", new QFilter[]{model, noseq});
        if(count.getInt("count") > 1 || QueryServiceHelper.exists("bcm_annualaccount", new QFilter[]{model, noseq2})) {
            DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_annualaccount", "dseq", new QFilter[]{model});
            int seq = 1;
            for (DynamicObject dy : dys) {
                dy.set("dseq", seq++);
            }
            SaveServiceHelper.update(dys);
        }
    }

    // Returns the dimensions cached by afterCreateNewData, keyed by id, or an empty map if nothing
    // is cached.
    protected Map<Long, Dimension> getDimesnionMap() {
        String cache = this.getPageCache().get("dimensions");
        if(StringUtils.isNotEmpty(cache)) {
            return (Map<Long, Dimension>) ObjectSerialUtil.deSerializedBytes(cache);
        }
        return new HashMap<>();
    }

    /**
     * 按结转配置重新加载分录
     */
    protected void refresh() {
        // Clears all rows, even when no schemes come back, in which case the grid stays empty.
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ctl_entryentity);
        dynamicObjects.clear();
        List<LossCarryScheme> lossCarrySchemes = AdjustmentServiceHelper.getOverYearCopyConfig(this.getModelId());
        if(lossCarrySchemes == null || lossCarrySchemes.size() == 0) {
            return;
        }
        for(LossCarryScheme lossCarryScheme : lossCarrySchemes) {
            DynamicObject currentRow = dynamicObjects.addNew();
            // Each scheme becomes one row: the open flag, the text of each before-dimension scope,
            // the after-dimension targets, and the serialized scheme itself.
            currentRow.set("isopen", lossCarryScheme.isOpen());
            lossCarryScheme.getSchemeDetails().forEach((dimKey, dimValue) -> {
                Dimension dimension = (Dimension) dimKey;
                DimensionScope dimensionScope = (DimensionScope)dimValue;
                if(dimValue != null){
                    currentRow.set(dimension.getFieldmapped(), dimensionScope.toString());
                }
            });
            Map<Dimension, DynamicObject> afterDimInfo = lossCarryScheme.getAfterDimenSopeInfo();
            for(Map.Entry<Dimension, DynamicObject> dim : afterDimInfo.entrySet()){
                String context = null;
                DynamicObject dy = dim.getValue();
                if(dy != null){
                    // Target members are shown as "number_name", the same format closedCallBack
                    // writes after a list pick; a missing member leaves the column null.
                    context = String.format("%s_%s", dy.getString("number"), dy.getString("name"));
                }
                currentRow.set(dim.getKey().getFieldmapped() + "after", context);
            }
            // The hidden copy is what save, duplicate checks and later edits read back, so the
            // visible columns are only display.
            currentRow.set("scheme", ObjectSerialUtil.toByteSerialized(lossCarryScheme));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        click(evt.getItemKey());
    }

    /**
     * 点击，编辑，事件统一处理
     * @param key 绑定控件key
     */
    public void click(String key){
        if ("btn_save".equals(key)) {
            // saveData throws KDBizException when two open rows share a dimension combination, so
            // the success notice and the flag reset run only when the save went through.
            saveData();
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功","InvAnnualAccountPlugin_0","fi-bcm-formplugin",new Object[0]));
            this.getModel().setDataChanged(false);
        } else if ("btn_import".equals(key)) {
            // The import dialog closes with action IMPORT_ANNUALACCOUNT, which closedCallBack
            // answers by reloading the rows.
            this.invokeOperation("bcm_annaccount_import", "kd.fi.bcm.formplugin.adjust.report.InvAnnualAccountImportPlugin",
                    ResManager.loadKDString("损益结转设置","InvAnnualAccountPlugin_1","fi-bcm-formplugin",new Object[0]), "IMPORT_ANNUALACCOUNT");
        } else if("btn_export".equals(key)){
            // Export reads stored data by row sequence, so unsaved edits must be saved first or
            // the file would not match the grid.
            if(this.getModel().getDataChanged()){
                this.getView().showTipNotification(ResManager.loadKDString("内容已变更，请保存后重试","InvAnnualAccountPlugin_10","fi-bcm-formplugin",new Object[0]));
                return;
            }
            EntryGrid billList = this.getControl("entryentity");
            int[] selectRows = billList.getSelectRows();
            try {
                String url = AbjustExportUtil.exportAnnualAccSetting(this.getBizAppId(), this.getModelId(),selectRow2Seq(selectRows));
                if(StringUtils.isNotEmpty(url)){
                    this.getClientViewProxy().addAction("download", url);
                    writeLog(ResManager.loadKDString("导出","RptAdjustdListPlugin_21","fi-bcm-formplugin",new Object[0]), ResManager.loadKDString("导出成功","RptAdjustdListPlugin_22","fi-bcm-formplugin",new Object[0]));
                }
            } catch (IOException e) {
                logger.error(e);
                this.getView().showErrorNotification(e.getMessage());
            }

        } else if("btn_refresh".equals(key)){
            // With unsaved edits the user picks save or discard in confirmCallBack before the
            // refresh operation runs.
            if(this.getModel().getDataChanged()){
                this.getView().showConfirm(ResManager.loadKDString("内容已变更，是否保存修改","InvAnnualAccountPlugin_9","fi-bcm-formplugin",new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(CONFIRM_SAVE_THAN_REFRESH, this));
            } else {
                this.getView().invokeOperation("refresh");
            }
        } else if("account".equalsIgnoreCase(key) || "changetype".equalsIgnoreCase(key) ||
                "multigaap".equalsIgnoreCase(key) || key.startsWith("dim") ||
                "accountafter".equalsIgnoreCase(key) || "changetypeafter".equalsIgnoreCase(key) ||
                "multigaapafter".equalsIgnoreCase(key)) {
            EntryGrid entryGrid = this.getControl(ctl_entryentity);
            // Expects at least one selected grid row; the first selected row is the one edited.
            DynamicObject currentRow = this.getModel().getEntryEntity(ctl_entryentity).get(entryGrid.getSelectRows()[0]);
            if(key.endsWith("after")){
                // Strips the suffix to get the field key, e.g. "accountafter" gives "account",
                // then finds the dimension whose fieldmapped equals it.
                Dimension dimension = this.getDimensionByNumber(key.substring(0, key.lastIndexOf("after")));
                ListShowParameter lsp = ShowFormHelper.createShowListForm(dimension.getEntity(), false);
                lsp.getListFilterParameter().setOrderBy("number");
                QFilter modelFilter = new QFilter("model", "=", this.getModelId());
                // Custom dimensions are limited to their own members, the target account to
                // accounts flagged islosscarry, and every target to leaf members of the model.
                if(!dimension.isIssys()){
                    modelFilter.and("dimension.id", "=", dimension.getId());
                }else if("accountafter".equals(key)){
                    modelFilter.and("islosscarry","=", Boolean.TRUE);
                }
                modelFilter.and("isleaf","=","1");
                lsp.getListFilterParameter().setQFilters(Collections.singletonList(modelFilter));
                lsp.setCaption(dimension.getName());
                CloseCallBack closeCallBack = new CloseCallBack(this,
                        String.format("AfterF7|%s|%s", dimension.getFieldmapped(), entryGrid.getSelectRows()[0]));
                lsp.setCloseCallBack(closeCallBack);
                this.getView().showForm(lsp);
            }else {
                Dimension dimension = this.getDimensionByNumber(key);

                String number = dimension.getNumber();
                // Before-carry fields use the multi-select F7, which can return several members
                // that form a DimensionScope.
                FormShowParameter para = MulTiF7FilterTempleUtils.createMulTiF7ShowParameter(this.getPageCache(), this.getModelId(), number, null);
                DimensionScope dimensionScope = getDimenScope(currentRow, key);
                if (dimensionScope != null) {
                    // Members already in the row's scope are cached under the dimension number;
                    // closedCallBack removes that entry when the dialog closes.
                    this.getPageCache().put(number, SerializationUtils.toJsonString(dimensionScope.getdimMembers()));
                }

                if (para != null) {
                    para.setCustomParam("sign", number);
                    CloseCallBack closeCallBack = new CloseCallBack(this,
                            String.format("%s|%s|%s|%s", "MulTiF7", entryGrid.getSelectRows()[0], key, number));
                    para.setCloseCallBack(closeCallBack);
                    this.getView().showForm(para);
                }
            }
        }
    }

    // Turns zero-based grid indexes into one-based sequences matching the saved seq values, e.g.
    // {0, 2} gives {1, 3}; an empty array is returned as is.
    private int[] selectRow2Seq(int[] selectRows) {
        if(selectRows.length > 0){
            return Arrays.stream(selectRows).map(row -> row + 1).toArray();
        }
        return selectRows;
    }

    /**
     * 数据保存
     */
    protected void saveData(){
        // Rebuilds every stored record for the model from the grid: removes blank rows, rejects
        // duplicate open rows, deletes the model's existing records, then saves one record per
        // row.
        DynamicObjectCollection dys = this.getModel().getEntryEntity(ctl_entryentity);
        // Blank rows are removed before the check, the delete and the rewrite, so they never get a seq.
        deleteBlankRows();
        if(checkRepeatDimComb()) {
            // All old records are deleted and rewritten, so rows removed from the grid vanish from
            // storage and each row's seq becomes its grid position plus one.
            DeleteServiceHelper.delete("bcm_annualaccount", new QFilter[]{new QFilter("model", "=", getModelId())});
            List<DynamicObject> annaccounts = new ArrayList<>(16);
            for (int i = 0; i < dys.size(); i++) {
                // A row with no serialized scheme yields a fresh LossCarryScheme for the model, so
                // it is still saved.
                LossCarryScheme loss = getLossCarryScheme(i);
                loss.setSeq(i + 1);
                loss.setOpen((Boolean)this.getModel().getValue("isopen", i));
                annaccounts.add(loss.toDy());
            }
            SaveServiceHelper.save(annaccounts.toArray(new DynamicObject[0]));
            writeLog(ResManager.loadKDString("结转","InvAnnualAccountPlugin_3","fi-bcm-formplugin",new Object[0]), ResManager.loadKDString("结转成功","InvAnnualAccountPlugin_4","fi-bcm-formplugin",new Object[0]));
        }
    }

    // Compares every pair of rows once, row i against each later row i+1+k; with three rows the
    // pairs are (1,2), (1,3), (2,3) in one-based terms. Throws on the first duplicate found,
    // naming both rows one-based, so it returns true only when no pair matches.
    protected boolean checkRepeatDimComb(){
        DynamicObjectCollection dcs = this.getModel().getEntryEntity(ctl_entryentity);
        for(int i = 0; i < dcs.size(); i++){
            for(int k = 0; k < dcs.size() - 1 - i; k++){
                DynamicObject rowData1 = dcs.get(i);
                DynamicObject rowData2 = dcs.get(i + 1 + k);
                if(checkRowDataEqual(rowData1, rowData2)){
                    throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行和第%2$s行存在相同的分录结转前维度组合。","InvAnnualAccountPlugin_5","fi-bcm-formplugin",new Object[0]), i + 1, i + 1 + k + 1));
                }
            }
        }
        return true;
    }

    // Rows match only when both are open and no dimension has non-null, unequal scopes in the two
    // rows. A dimension left empty in either row does not tell them apart, so an open row with
    // account scope X matches an open row whose account is empty if all other dimensions agree.
    protected boolean checkRowDataEqual(DynamicObject rowData1, DynamicObject rowData2) {
        if(!rowData1.getBoolean("isopen") || !rowData2.getBoolean("isopen")){
            return false;
        }
        for(Dimension dimension : this.getDimesnionMap().values()){
            DimensionScope r1Ds = getDimenScope(rowData1, dimension.getFieldmapped());
            DimensionScope r2Ds = getDimenScope(rowData2, dimension.getFieldmapped());
            if(r1Ds != null && r2Ds != null && !r1Ds.equals(r2Ds)){
                return false;
            }
        }
        return true;
    }

    // Base field keys that deleteBlankRows checks; subclasses may override this to change which
    // columns make a row non-blank.
    public String[] getStaticKeysString() {
        return staticKeysString;
    }

    // Collects every row in which none of the base dimension fields has a non-empty value, and
    // deletes them all in one call. Indexes are gathered in ascending order before deleting, so no
    // index shifts during the scan. An empty grid skips the loop, so dcs.get(0) is reached only
    // when rows exist.
    private void deleteBlankRows() {
        List<Integer> nullRow = new ArrayList<>(10);
        Set<String> keys = new HashSet<>(Arrays.asList(this.getStaticKeysString()));
        DynamicObjectCollection dcs = this.getModel().getEntryEntity(ctl_entryentity);
        for (int rowIndex = 0; rowIndex < dcs.size(); rowIndex++) {
            boolean deleteFlag = true;
            // All rows share one entity type, so the first row's properties describe every row.
            for (IDataEntityProperty property : dcs.get(0).getDataEntityType().getProperties()) {
                if (keys.contains(property.getName())) {
                    if (getModel().getValue(property.getName(), rowIndex) != null
                            && !StringUtil.isEmptyString(getModel().getValue(property.getName(), rowIndex).toString())) {
                        deleteFlag = false;
                    }
                }
            }
            if (deleteFlag) {
                nullRow.add(rowIndex);
            }
        }
        if (nullRow.size() > 0) {
            int[] rowIndexs = new int[nullRow.size()];
            for (int i = 0; i < nullRow.size(); i++) {
                rowIndexs[i] = nullRow.get(i);
            }
            this.getModel().deleteEntryRows(ctl_entryentity, rowIndexs);
        }
        this.getModel().updateCache();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Plain control clicks reuse the same key dispatch as toolbar items.
        click(((Control)evt.getSource()).getKey());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String action = closedCallBackEvent.getActionId();
        Object returndata = closedCallBackEvent.getReturnData();
        // A null return value means the dialog closed without a choice, and nothing changes.
        if (action.startsWith("MulTiF7") && returndata != null) {
            String[] actions = action.split("\\|");
            int row = Integer.parseInt(actions[1]);
            String keyNum = actions[2];
            String dimNum = actions[3];
            // Drops the member list cached when the F7 opened, so the next open starts from the
            // row's current scope.
            this.getPageCache().remove(dimNum);
            DynamicObjectCollection dynamicObjects = (DynamicObjectCollection)returndata;
            DimensionScope dimensionScope = null;
            String dimensionstr = null;
            getLossCarryScheme(row);
            Dimension dim = this.getDimensionByNumber(keyNum);
            // An empty selection clears both the visible field and the scheme entry for that
            // dimension.
            if(!dynamicObjects.isEmpty()) {
                dimensionScope = new DimensionScope(Long.toString(this.getModelId()), dim,  dynamicObjects);
                dimensionstr = dimensionScope.toString();
            }
            this.getModel().setValue(keyNum, dimensionstr, row);
            changeLossCarryScheme(keyNum, dimensionScope, row);
        }else if(action.startsWith("AfterF7")){
            // Only the first picked member is used; a null return value leaves the row unchanged.
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            String[] actions = action.split("\\|");
            String keyNum = actions[1];
            String row = actions[2];
            if(selectedRows != null){
                ListSelectedRow selectedRow = selectedRows.get(0);
                Object pkid = selectedRow.getPrimaryKeyValue();
                // The scheme stores the member's primary key; the text column gets "number_name"
                // so it reads the same as rows loaded by refresh.
                changeLossCarryScheme(keyNum + "after", pkid, Integer.parseInt(row));
                this.getModel().setValue(keyNum + "after", String.format("%s_%s", selectedRow.getNumber(), selectedRow.getName()), Integer.parseInt(row));
            }
        }else if("IMPORT_ANNUALACCOUNT".equals(action)){
            refresh();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch (callBackId){
            case CONFIRM_SAVE_THAN_REFRESH:
                // Yes saves before the reload; No reloads and drops the edits.
                if(result == MessageBoxResult.Yes){
                    this.saveData();
                }
                this.getView().invokeOperation("refresh");
                break;
            case CONFIRM_SAVE_THAN_CLOSE:
                // If saveData throws on duplicate rows, the lines after it do not run and the form
                // stays open.
                if(result == MessageBoxResult.Yes){
                    this.saveData();
                }
                // Clearing the flag stops beforeClosed from cancelling this close and asking
                // again.
                this.getModel().setDataChanged(false);
                this.getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is read.
        String key = e.getProperty().getName();
        Object newvalue = e.getChangeSet()[0].getNewValue();
        int row = e.getChangeSet()[0].getRowIndex();
        // Clearing a field by hand also clears the matching entry in the row's serialized scheme,
        // so the saved scheme stays in line with the visible text.
        if(ObjectUtils.isEmpty(newvalue)){
            changeLossCarryScheme(key, null, row);
        }
    }


    // Returns the row's scheme deserialized from its hidden field, or a new empty scheme for the
    // model if the field is empty.
    private LossCarryScheme getLossCarryScheme(int index) {
        Object lcs = this.getModel().getValue("scheme", index);
        if(ObjectUtils.isEmpty(lcs)) {
            return new LossCarryScheme(getModelId());
        }
        return (LossCarryScheme) ObjectSerialUtil.deSerializedBytes(lcs.toString());
    }

    // Deserializes the row's scheme and returns the scope stored under the dimension mapped to the
    // given field key; a row without a scheme, or without that dimension, gives null.
    private DimensionScope getDimenScope(DynamicObject dy, String keynumber) {
        String ds = dy.getString("scheme");
        if(StringUtils.isNotEmpty(ds)) {
            LossCarryScheme lossCarryScheme = (LossCarryScheme) ObjectSerialUtil.deSerializedBytes(ds);
            return (DimensionScope) lossCarryScheme.getSchemeDetails().get(this.getDimensionByNumber(keynumber));
        }
        return null;
    }

    // Matches on fieldmapped, the grid field key, not on dimension number, e.g. "dim2" returns the
    // dimension mapped to column dim2. Throws NoSuchElementException when no cached dimension has
    // that field key.
    protected Dimension getDimensionByNumber(String keyNumber){
        Map<Long, Dimension> dimensionMap = this.getDimesnionMap();
        Long dimensionid = dimensionMap.keySet().stream().filter(id -> dimensionMap.get(id).getFieldmapped().equals(keyNumber)).findFirst().get();
        return dimensionMap.get(dimensionid);
    }

    // Reads the row's scheme, changes one dimension, and writes the whole scheme back serialized,
    // so each edit replaces the hidden field. Keys ending in "after" set the target member, as an
    // object of the dimension's entity holding only the id, or null to clear it. Other keys set
    // the before scope, where null clears it.
    private void changeLossCarryScheme(String key, Object value, int index){
        LossCarryScheme lossCarryScheme = getLossCarryScheme(index);
        if(key.endsWith("after")){
            Dimension dimension = this.getDimensionByNumber(key.substring(0, key.lastIndexOf("after")));
            if(value != null){
                DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(dimension.getEntity());
                dy.set("id", value);
                lossCarryScheme.getAfterDimenSopeInfo().put(dimension, dy);
            }else {
                lossCarryScheme.getAfterDimenSopeInfo().put(dimension, null);
            }
        }else {
            Dimension dimension = this.getDimensionByNumber(key);
            lossCarryScheme.getSchemeDetails().put(dimension, value);
        }
        this.getModel().setValue("scheme", ObjectSerialUtil.toByteSerialized(lossCarryScheme), index);
    }

}
