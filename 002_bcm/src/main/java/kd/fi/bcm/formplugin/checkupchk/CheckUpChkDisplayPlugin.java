/*
 * Builds a form where the user ticks, for one model, which dimensions belong to a left and a right
 * side, then saves the choice and rebuilds the check formulas. After new data is created,
 * buildPage reads the model's dimensions and puts two check-box areas into a dynamic Page stored
 * on the view. setDefValue then ticks boxes from saved bcm_chkdisplaysetting rows. On save, every
 * ticked boolean property becomes a ';'-joined dimension list, stored as a type 1 (left) and a
 * type 2 (right) row. Every bcm_chkformulasetting formula of the model is then regenerated from
 * those rows, and the change is logged on the parent view.
 */
package kd.fi.bcm.formplugin.checkupchk;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.CheckBox;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

public class CheckUpChkDisplayPlugin extends AbstractBaseFormPlugin implements DynamicPage {

    /**
     * Suffix added to a dimension number to form a left check-box key, e.g. "account" + "left" =
     * "accountleft"; save strips it off again by its length.
     */
    private static final String LEFT = "left";

    /**
     * Suffix for right-side keys; save strips these five characters to get the dimension number
     * back.
     */
    private static final String RIGHT = "right";

    /**
     * The system dimensions offered first in each area, in this order. They are lower-cased so
     * they match the lower-cased keys of the sys map built in buildPage.
     */
    private static final List<String> sysDims = Arrays
            .asList(new String[] { SysDimensionEnum.Account.getNumber().toLowerCase(Locale.ENGLISH),
                    SysDimensionEnum.Process.getNumber().toLowerCase(Locale.ENGLISH),
                    SysDimensionEnum.AuditTrail.getNumber().toLowerCase(Locale.ENGLISH), SysDimensionEnum.ChangeType.getNumber().toLowerCase(Locale.ENGLISH) });

    @Override
    public void initialize() {
        super.initialize();

        // Only a page already stored on the view is rebound here; a new page is built later, in
        // afterCreateNewData.
        if (getPage(this.getView()) != null) {
            getPage(this.getView()).bindCtrlMapping(this.getView());
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("save");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A model id of 0 means there is no model, so no check boxes are built or filled.
        if (getModelId() == 0) {
            return;
        }
        // Order matters: setDefValue sets values on check-box keys that only exist once buildPage
        // has added them to the page.
        buildPage();
        setDefValue(getModelId());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        // Only the "save" button has a click listener, so no other key reaches this branch.
        if (key.equals("save")) {
            save(getModelId());
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        try {
            // The view gets a clone of the original entity type. The checked clone exception is
            // rethrown unchecked because this event method declares no exceptions.
            e.setNewEntityType(e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }

    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        if (getPage(this.getView()) != null) {
            // Dynamic check boxes are resolved by matching the requested key against the sign of a
            // page element, so keys such as "entityleft" get their control from the page.
            Element c = getPage(this.getView()).findElementBySign(e.getKey());
            if (c != null && Element.class.isAssignableFrom(c.getClass())) {
                e.setControl(c.getControl(this.getView()));
            }
        }
    }

    /**
     * 构建页面元素
     */
    private void buildPage() {
        QFilter qFilter = new QFilter("model", QCP.equals, getModelId());
        // All dimensions of the model are split into system and custom maps, keyed by lower-cased
        // number with the display name as value. A number repeated after lower-casing keeps the
        // last name read.
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_dimension", "number,name,issysdimension", new QFilter[] { qFilter });
        Map<String, String> sys = new HashMap<>();
        Map<String, String> defined = new HashMap<>();
        for (DynamicObject dot : col) {
            if (dot.getBoolean("issysdimension")) {
                sys.put(dot.getString("number").toLowerCase(Locale.ENGLISH), dot.getString("name"));
            } else {
                defined.put(dot.getString("number").toLowerCase(Locale.ENGLISH), dot.getString("name"));
            }
        }
        // 构建page
        Page page = this.getPage(this.getView());
        // An existing page on the view is reused; otherwise a new one is created. Both areas are
        // then added, left first, and the page is stored before it updates the view.
        if (page == null) {
            page = new Page();
        }
        page.addArea(setHalfDim(LEFT, sys, defined));
        page.addArea(setHalfDim(RIGHT, sys, defined));
        setPage(this.getView(), page);
        page.updatePage(this.getView());
    }

    /**
     * 设置默认值
     *
     * @param modelid
     */
    private void setDefValue(long modelid) {
        QFilter qFilter = new QFilter("model", QCP.equals, modelid);
        // Rows come sorted by type, so when both exist the first is left (1) and the second is
        // right (2).
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_chkdisplaysetting", "*", new QFilter[] { qFilter }, "type");
        if (col.isEmpty()) {
            // 默认勾选左右两边的科目
            getModel().setValue("accountleft", true);
            getModel().setValue("accountright", true);
            if (isExistChangeTypeDimension()) {
                getModel().setValue("changetyperight", true);
            }
        } else {
            // With only one saved row, the missing side gets its default. If the row is type 1,
            // the right side gets account (and change type); otherwise the left side gets account.
            if (col.size() == 1) {
                if (col.get(0).getInt("type") == 1) {
                    getModel().setValue("accountright", true);
                    if (isExistChangeTypeDimension()) {
                        getModel().setValue("changetyperight", true);
                    }
                } else {
                    getModel().setValue("accountleft", true);
                }
            }

            for (DynamicObject dot : col) {
                // 未选维度的跳过
                if (StringUtils.isEmpty(dot.getString("selectdims"))) {
                    continue;
                }
                // Each stored entry becomes a key. For example, "account;entity" in a type 1 row
                // ticks "accountleft" and "entityleft"; any other type ticks the "right" keys.
                String[] dims = dot.getString("selectdims").split(";");
                for (String dim : dims) {
                    // Audit trail and change type are skipped when the model lacks them, because
                    // setHalfDim built no check box for those keys.
                    if ("audittrail".equals(dim) && !isExistAuditTrailDimension()) {
                        continue;
                    }
                    if ("changetype".equals(dim) && !isExistChangeTypeDimension()) {
                        continue;
                    }
                    getModel().setValue(dim + (dot.getInt("type") == 1 ? LEFT : RIGHT), true);
                }
            }

        }
    }

    /***
     * 定义一半的勾选
     */
    private Area setHalfDim(String suffix, Map<String, String> sys, Map<String, String> defined) {
        // Area key is "flex" plus the suffix, e.g. "flexleft". Box order is: the listed system
        // dimensions, then internal company when checkIC holds, then multigaap when the model has
        // it as a system dimension, then custom dimensions in HashMap iteration order. The caption
        // of a system box is the name from sys, which is null if the model has no such dimension.
        Area area = new Area("flex" + suffix);
        for (String key : sysDims) {
            if (SysDimensionEnum.AuditTrail.getNumber().equalsIgnoreCase(key) && !isExistAuditTrailDimension()) {
                continue;
            }
            if (SysDimensionEnum.ChangeType.getNumber().equalsIgnoreCase(key) && !isExistChangeTypeDimension()) {
                continue;
            }
            CheckBox checkBox = new CheckBox(sys.get(key), key + suffix);
            area.addElement(checkBox);
        }
        if (checkIC(getModelId())) {
            // This box has a fixed key and a localized caption rather than one taken from the
            // dimension query.
            CheckBox checkBox = new CheckBox(ResManager.loadKDString("往来组织", "CheckUpChkDisplayPlugin_0", "fi-bcm-formplugin"), "internalcompany" + suffix);
            area.addElement(checkBox);
        }

        if (sys.containsKey("multigaap")) {
            CheckBox checkBox = new CheckBox(ResManager.loadKDString("准则", "CheckUpChkDisplayPlugin_1", "fi-bcm-formplugin"), "multigaap" + suffix);
            area.addElement(checkBox);
        }

        // Custom dimensions use their own lower-cased number as key prefix and their name as
        // caption.
        for (Map.Entry<String, String> entry : defined.entrySet()) {
            CheckBox checkBox = new CheckBox(entry.getValue(), entry.getKey() + suffix);
            area.addElement(checkBox);
        }
        return area;
    }

    private boolean checkIC(long modelid) {
        // 只要不是只选了4个默认的，都要选往来组织
        QFilter qFilter = new QFilter("model", QCP.equals, modelid);
        // Returns true only when the model has more than four internal company member rows: 5 rows
        // gives true, 4 gives false.
        DynamicObjectCollection iccol = QueryServiceHelper.query("bcm_icmembertree", "*", new QFilter[] { qFilter });
        if (iccol.size() > 4) {
            return true;
        }
        return false;
    }

    /**
     * 记录勾选的维度，保存到bcm_chkdisplaysetting； type=1 为左边，2为右边
     *
     * @param modelid
     */
    private void save(long modelid) {
        StringBuilder lresult = new StringBuilder();
        StringBuilder rresult = new StringBuilder();
        List<String> keys = new ArrayList<>();
        // Every BooleanProp on the entity type is treated as a check box, so its name must be a
        // dimension number plus "left" or "right".
        MainEntityType mainEntityType = getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();

        DynamicObjectCollection dimensionCol = QueryServiceHelper.query("bcm_dimension", "number,name",
                new QFilter[] { new QFilter("model", QCP.equals, getModelId()) });

        Map<String, String> dimensionNameMap = new HashMap<>();
        for (DynamicObject dot : dimensionCol) {
            dimensionNameMap.put(dot.getString("number").toLowerCase(Locale.ENGLISH), dot.getString("name"));
        }
        // 需要筛选出来所有的checkbox
        for (IDataEntityProperty pro : props) {
            if (pro instanceof BooleanProp) {
                keys.add(pro.getName());
            }
        }
        List<String> leftNames = new ArrayList<>(dimensionCol.size());
        List<String> rightNames = new ArrayList<>(dimensionCol.size());
        for (String key : keys) {
            // A key not ending in "left" counts as right; without the "right" suffix the whole key
            // is kept. For example, "entityright" gives "entity" and "entityleft" gives "entity".
            if (getModel().getValue(key).equals(true)) {
                if (key.endsWith(LEFT)) {
                    String dimensionNumber = key.substring(0, key.length() - LEFT.length());
                    lresult.append(dimensionNumber).append(';');
                    // Only keys matching a dimension number get a name for the log. Keys such as
                    // internalcompany are still saved in the dimension string.
                    if (dimensionNameMap.get(dimensionNumber) != null) {
                        leftNames.add(dimensionNameMap.get(dimensionNumber));
                    }
                } else {
                    String dimensionNumber = key.endsWith(RIGHT) ? key.substring(0, key.length() - RIGHT.length()) : key;
                    rresult.append(dimensionNumber).append(';');
                    if (dimensionNameMap.get(dimensionNumber) != null) {
                        rightNames.add(dimensionNameMap.get(dimensionNumber));
                    }
                }
            }
        }

        String leftLog = Joiner.on(",").join(leftNames);
        String rightLog = Joiner.on(",").join(rightNames);

        // Removes the trailing ';' added after each entry, e.g. "account;entity;" becomes
        // "account;entity". An empty builder stays "".
        String lresultStr = lresult.length() == 0 ? "" : lresult.substring(0, lresult.length() - 1);
        String rresultStr = rresult.length() == 0 ? "" : rresult.substring(0, rresult.length() - 1);

        QFilter qFilter = new QFilter("model", QCP.equals, modelid);
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_chkdisplaysetting", "*", new QFilter[] { qFilter }, "type");
        DynamicObject ldot = BusinessDataServiceHelper.newDynamicObject("bcm_chkdisplaysetting");
        DynamicObject rdot = BusinessDataServiceHelper.newDynamicObject("bcm_chkdisplaysetting");
        // Existing rows are reloaded and updated in place; otherwise new objects are created. With
        // two rows the type ordering puts the left row first. After the save there is always one
        // row of each type.
        if (!col.isEmpty()) {
            // exist but not complete
            if (col.size() == 1) {
                if (col.get(0).getInt("type") == 1) {
                    ldot = BusinessDataServiceHelper.loadSingle(col.get(0).get("id"), "bcm_chkdisplaysetting");

                } else {
                    rdot = BusinessDataServiceHelper.loadSingle(col.get(0).get("id"), "bcm_chkdisplaysetting");
                }
            } else {
                ldot = BusinessDataServiceHelper.loadSingle(col.get(0).get("id"), "bcm_chkdisplaysetting");
                rdot = BusinessDataServiceHelper.loadSingle(col.get(1).get("id"), "bcm_chkdisplaysetting");
            }

        }

        ldot.set("type", 1);
        ldot.set("selectdims", lresultStr);
        ldot.set("model", modelid);

        rdot.set("type", 2);
        rdot.set("selectdims", rresultStr);
        rdot.set("model", modelid);

        // Both rows are saved in one call before changeFormulas, which reads the settings back
        // from the database.
        SaveServiceHelper.save(new DynamicObject[] { ldot, rdot });

        changeFormulas(modelid);

        // 提示成功
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "CheckUpChkDisplayPlugin_2", "fi-bcm-formplugin"));
        IFormView parentView = this.getView().getParentView();
        // The operation log needs the parent view, so nothing is logged when the form has none.
        // The entry lists left names, right names and the success text, separated by ';'.
        if (parentView != null) {
            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append(OpItemEnum.RPTDIMSEL.getName()).append(leftLog)
                    .append(";").append(OpItemEnum.FORMULADIMSEL.getName()).append(rightLog)
                    .append(";").append(OpItemEnum.SETSUCCESS.getName());
            OperationLogUtil.writeOperationLog(parentView, OpItemEnum.DIMSELECT.getName(), logBuilder.toString(), getModelId());
        }
    }

    /**
     * 修改公式，公式重新填充
     */
    private void changeFormulas(long modelid) {
        QFilter qFilter = new QFilter("model", QCP.equals, modelid);
        // The type 1 row drives chineseformula and the type 2 row drives vformula; with several
        // rows of a type, the last one read wins.
        DynamicObjectCollection settings = QueryServiceHelper.query("bcm_chkdisplaysetting", "type,selectdims", new QFilter[] { qFilter });
        DynamicObject vSetting = null;
        DynamicObject chineseSettring = null;
        for (DynamicObject dot : settings) {
            if (dot.getInt("type") == 1) {
                chineseSettring = dot;
            }
            if (dot.getInt("type") == 2) {
                vSetting = dot;
            }
        }
        List<String> dimList = new ArrayList<>();
        if (chineseSettring != null) {
            // dimList joins both sides' entries so the members of every selected dimension are
            // fetched in one call.
            dimList.addAll(Arrays.asList(chineseSettring.getString("selectdims").split(";")));
        }
        if (vSetting != null) {
            dimList.addAll(Arrays.asList(vSetting.getString("selectdims").split(";")));
        }

        // Dimensions, templates and members are loaded once and passed to every translation,
        // instead of being queried per formula.
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "number,shortnumber", new QFilter[] { qFilter });
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "number,name", new QFilter[] { qFilter });
        Map<String, Map<String, DynamicObject>> allMember = DimensionServiceHelper.queryAllDimMember(dimList, modelid, "shortnumber", "number", "name,number,dimension.name");

        DynamicObject[] cols = BusinessDataServiceHelper.load("bcm_chkformulasetting",
                "id,lformulatemp,comparetype,rformulatemp,vformula,chineseformula", new QFilter[] { qFilter });
        for (DynamicObject dot : cols) {
            // 分别转化2个公式
            String vFormula = ChkFormulaServiceHelper.tranFormulasQuick(dot.getString("lformulatemp"), modelid, 2, vSetting, dims, templates, allMember)
                    + ChkFormulaServiceHelper.changeNum2Symbol(dot.getString("comparetype"))
                    + ChkFormulaServiceHelper.tranFormulasQuick(dot.getString("rformulatemp"), modelid, 2, vSetting, dims, templates, allMember);
            String chineseFormula = ChkFormulaServiceHelper.tranFormulasQuick(dot.getString("lformulatemp"), modelid, 1, chineseSettring, dims, templates, allMember)
                    + ChkFormulaServiceHelper.changeNum2Symbol(dot.getString("comparetype"))
                    + ChkFormulaServiceHelper.tranFormulasQuick(dot.getString("rformulatemp"), modelid, 1, chineseSettring, dims, templates, allMember);
            dot.set("vformula", vFormula);
            dot.set("chineseformula", chineseFormula);
        }
        // All regenerated formulas of the model are saved in one batch.
        SaveServiceHelper.save(cols);
    }

}
