/*
 * Lists every member of one model from a member entity in a tree entry and returns the chosen
 * member to the opener. afterCreateNewData fills the entry from the entity and modelId parameters;
 * the OK button runs exitAndReturn, which reloads the selected member by the id kept in its row.
 * Subclasses can override exitAndReturn to return something else.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 单选维度成员：按打开参数 entity（成员树实体）、modelId 列出体系下的成员，确定时把所选成员返回给父页面
 */
public class SingleMemberF7Plugin extends AbstractBaseFormPlugin {
    /**
     * Entry shared with subclasses; each row keeps memberid and pid, so the rows can form a tree.
     */
    protected static final String TREE_ENTRY = "treeentryentity";
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Name of the member entity; exitAndReturn reads the same parameter to reload the
        // selection.
        String memberModel = getFormCustomParam("entity");
        Object modelId = getFormCustomParam("modelId");
        IDataModel model = getModel();
        // Cleared first so the list holds only this model's members.
        model.deleteEntryData(TREE_ENTRY);
        // An empty object of the entity tells whether it has a datasource property; that field is
        // queried and copied only then.
        boolean hasDataSource = BusinessDataServiceHelper.newDynamicObject(memberModel).getDataEntityType().getProperties().containsKey("datasource");
        String fields = "id,number,name,isleaf,parent.id" + (hasDataSource ? ",datasource" : "");
        // Sorted by long number, so each parent row comes before its children's rows, a parent's
        // long number being a prefix of theirs.
        for (DynamicObject member : QueryServiceHelper.query(memberModel, fields, new QFilter("model", "=", modelId).toArray(), "longnumber")) {
            int row = model.createNewEntryRow(TREE_ENTRY);
            model.setValue("memberid", member.getLong("id"), row);
            model.setValue("number", member.getString("number"), row);
            model.setValue("name", member.getString("name"), row);
            model.setValue("isleaf", member.getBoolean("isleaf"), row);
            model.setValue("pid", member.getLong("parent.id"), row);
            if (hasDataSource) {
                model.setValue("datasource", member.getString("datasource"), row);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            exitAndReturn(getModel());
        }
    }

    /** 返回所选成员并关闭；未选行时直接关闭 */
    protected void exitAndReturn(IDataModel iDataModel) {
        // A negative index means no row is current, and nothing is returned.
        int row = iDataModel.getEntryCurrentRowIndex(TREE_ENTRY);
        DynamicObject selectedRow = row < 0 ? null : iDataModel.getEntryRowEntity(TREE_ENTRY, row);
        if (selectedRow != null) {
            String memberModel = getFormCustomParam("entity");
            // Returns the member loaded in full from the entity, not the entry row.
            getView().returnDataToParent(BusinessDataServiceHelper.loadSingle(selectedRow.getLong("memberid"), memberModel));
        }
        // Closes whether or not a member was returned.
        getView().close();
    }
}
