/*
 * Shows, in a read-only grid, the consolidation models and budget models that share the current
 * model's data source, and refreshes the list on demand. Both form creation and the btn_refresh
 * toolbar item rebuild the grid through initEntryRows. It gathers the consolidation model ids the
 * user is allowed to see, loads both kinds of model for the same data source, and writes them as
 * rows with a type label. It then replaces the whole entry and disables the grid.
 */
package kd.fi.bcm.formplugin.disclosure.model;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.serviceHelper.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.util.ModelUtil;

public class IsoModelListPlugin extends AbstractBaseDMFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The grid is filled before the dmmodel field is locked and set to the current model id,
        // so the field is shown read-only from the start.
        initEntryRows(getDMModel());
        this.getView().setEnable(false, "dmmodel");
        setValue("dmmodel", this.getDMModelId());
    }

    /**
     * Rebuilds the entryentity grid from scratch for the given model. A model whose type name is
     * fidm_model, or a null model, leaves the grid untouched.
     */
    private void initEntryRows(DynamicObject dmModel) {
        if (dmModel == null || dmModel.getDynamicObjectType().getName().equalsIgnoreCase("fidm_model"))
            return;
        // A modeltype of "3" has no same-source models, so the user only gets a tip and the grid
        // keeps its previous rows.
        if (!"3".equals(dmModel.getString("modeltype"))) {
            // Holds the union of ids granted through roles and ids from the user's limited model
            // list, with duplicates merged by the set.
            Set<Long> modelIds = new HashSet<>(10);

            // 查询有权限的体系
            /* 根据角色获得对应体系 */
            modelIds.addAll(BcmFunPermissionHelper.getRoleModel(RequestContext.get().getCurrUserId(), "bcm_model", ModelUtil.queryApp(this.getView()), "bcm_dimensionmanager", "47150e89000000ac"));
            modelIds.addAll(MemberPermHelper.getLimitedModelListByUser());
            QFBuilder qb = new QFBuilder("datasource", "=", dmModel.getLong("datasource.id"));
            // The budget models are loaded while the builder still holds only the datasource
            // filter. The id restriction is added after this call, so it narrows only the
            // consolidation query below.
            Map<Object, DynamicObject> rptModelList = BusinessDataServiceHelper.loadFromCache("epm_model", qb.toArray());
            qb.add(new QFilter("id", "in", modelIds));
            Map<Object, DynamicObject> bcmModelList = BusinessDataServiceHelper.loadFromCache("bcm_model", qb.toArray());

            TableValueSetter ts = new TableValueSetter();
            // One row index is shared by both loops, so budget rows continue after the
            // consolidation rows. For example, two consolidation models and one budget model fill
            // rows 0 and 1 with the first label and row 2 with the second.
            int index = 0;
            if (bcmModelList.size() > 0) {
                for (DynamicObject model : bcmModelList.values()) {
                    ts.set("number", model.getString("number"), index);
                    ts.set("shownumber", model.getString("shownumber"), index);
                    ts.set("name", model.getString("name"), index);
                    ts.set("startfy", model.getString("startfy"), index);
                    ts.set("presetyear", model.getInt("presetyear"), index);
                    ts.set("beginyearofmonth", model.getString("beginyearofmonth"), index);
                    ts.set("datasource", model.getString("datasource.name"), index);
                    ts.set("description", model.getString("description"), index);
                    ts.set("modifier", model.getString("modifier.name"), index);
                    ts.set("modifytime", model.getDate("modifytime"), index);
                    ts.set("creator", model.getString("creator.name"), index);
                    ts.set("createtime", model.getDate("createtime"), index);
                    // The index is advanced only on apptype, the last field set for each row, so
                    // every field of one model lands on the same row.
                    ts.set("apptype", ResManager.loadKDString("合并体系", "IsoModelListPlugin_0", "fi-bcm-formplugin", new Object[0]), index++);
                }
            }
            if (rptModelList.size() > 0) {
                for (DynamicObject model : rptModelList.values()) {
                    ts.set("number", model.getString("number"), index);
                    ts.set("shownumber", model.getString("shownumber"), index);
                    ts.set("name", model.getString("name"), index);
                    ts.set("startfy", model.getString("startfy"), index);
                    ts.set("presetyear", model.getInt("presetyear"), index);
                    ts.set("beginyearofmonth", model.getString("beginyearofmonth"), index);
                    ts.set("datasource", model.getString("datasource.name"), index);
                    ts.set("description", model.getString("description"), index);
                    ts.set("modifier", model.getString("modifier.name"), index);
                    ts.set("modifytime", model.getDate("modifytime"), index);
                    ts.set("creator", model.getString("creator.name"), index);
                    ts.set("createtime", model.getDate("createtime"), index);
                    ts.set("apptype", ResManager.loadKDString("预算体系", "IsoModelListPlugin_1", "fi-bcm-formplugin", new Object[0]), index++);
                }
            }
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // Old rows are deleted first, so a refresh replaces the list rather than appending to
            // it.
            model.deleteEntryData("entryentity");
            model.batchCreateNewEntryRow("entryentity", ts);
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
            // Returns the grid to its first page and drops the previous row state, because the
            // rebuilt rows may be fewer than before.
            entryGrid.setPageIndex(1);
            entryGrid.clearEntryState();
            this.getView().setEnable(false, "entryentity");
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("当前体系无同源体系", "IsoModelListPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_refresh":
                initEntryRows(getDMModel());
                break;
            case "btn_close":
                this.getView().close();
                break;
            default:
                break;
        }
    }
}
