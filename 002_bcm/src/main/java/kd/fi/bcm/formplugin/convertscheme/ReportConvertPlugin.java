/*
 * Dialog for choosing the currency path of a report conversion for the entity, scene, year and
 * period passed in as form parameters. On binding, it asks ExchangeQueryService whether the entity
 * converts automatically. If so, it fills curr1 with the entity's currency and curr2 with its
 * parent's currency. The page cache keeps the currency dimension id and the number of currency
 * fields in the path, and the validators and the path builder read that count back. Pressing OK
 * runs three checks in turn, then returns the currency ids and numbers, in field order, to the
 * parent view.
 */
package kd.fi.bcm.formplugin.convertscheme;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.util.StringUtil;

public class ReportConvertPlugin extends AbstractBaseFormPlugin implements SingleMemberF7Util.ISingleMemberF7Handle {
    /**
     * These constants are the form custom parameter names, and they are also the keys of the map
     * built by getQueryParam.
     */
    private static final String model_id = "KEY_MODEL_ID";
    private static final String scene_id = "bcm_scenemembertree";
    private static final String year_id = "bcm_fymembertree";
    private static final String period_id = "bcm_periodmembertree";
    private static final String org_id = "bcm_entitymembertree";
    /**
     * This page cache key holds how many currency fields (curr1, curr2, ...) make up the path, as
     * a decimal string written by setModelValue.
     */
    private static final String currency_f7_count = "CURRENCY_F7_COUNT";
    /**
     * These are the fields that get the single-member currency F7 set up in initialize.
     */
    private static final List<String> keys = Lists.newArrayList("curr1", "curr2");

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Long> param = getQueryParam();
        // The cast unboxes the isautoconvert entry, so the query result must contain it.
        boolean isautoconvert = (Boolean) ExchangeQueryService
                .queryOrgRate(param.get(model_id), param.get(org_id), param.get(scene_id), param.get(year_id), param.get(period_id))
                .get("isautoconvert");
        setModelValue(isautoconvert, param);
    }

    @Override
    public void initialize() {
        super.initialize();
        addClickListeners("btn_ok");
        long modelId = this.getQueryParam().get(model_id);
        // The currency dimension id is loaded once per page and then served from the page cache on
        // later requests.
        String currencyDimId = this.getPageCache().get("currencyDimId");
        if(currencyDimId==null){
            QFilter filter1 = new QFilter("model", "=", modelId);
            QFilter filter2 = new QFilter("number", "=", DimTypesEnum.CURRENCY.getNumber());
            DynamicObject dimObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[]{filter1, filter2});
            currencyDimId = dimObj.getString("id");
            this.getPageCache().put("currencyDimId", currencyDimId);
        }
        // Binds the single-member F7 of curr1 and curr2 to the model's currency dimension, with
        // this plugin as the handler.
        SingleMemberF7Util.cacheSingleMemberF7ByModelId(getView(), getModel(), modelId, Long.parseLong(currencyDimId), keys, this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long modelId = this.getQueryParam().get(model_id);
        SingleMemberF7Util.cacheModelPrem(this.getPageCache(), modelId, this.getApplicationType());
        // An optional tip parameter is shown as a success notification for 3000 ms.
        if (getFormCustomParam("tip") != null) {
            this.getView().showSuccessNotification((String) getFormCustomParam("tip"), 3000);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "curr1":
            case "curr2":
                // Only the first change-set entry is used; its new value is the selected currency
                // member.
                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                propertyChangedDimUse(key, newValue);
                break;
            default:
                break;
        }
    }

    private void setModelValue(boolean isautoconvert, Map<String, Long> param) {
        this.setValueOnModel("isautoconvert", isautoconvert);
        // The path length is fixed at two here, so only curr1 and curr2 remain visible and the
        // count cached below is 2.
        this.setValueOnModel("convertpath", 2);
        int currSize = 2;
        if (isautoconvert) {
            Long orgId = param.get(org_id);
            Long yearId = param.get(year_id);
            Long periodId = param.get(period_id);
            // With automatic conversion, curr1 is locked to the entity's currency for the given
            // year and period, and curr2 starts at the parent's currency but stays editable.
            this.setValueOnModel("curr1", OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId,yearId,periodId).getLong("id"));
            this.setValueOnModel("curr2", OrgCurrencyServiceHelper.getParentCurrencyDynByIdThrow(orgId,yearId,periodId).getLong("id"));
            getView().setEnable(false, "curr1");
            getView().setEnable(true, "curr2");
        } else {
            getView().setEnable(true, "curr1","curr2");
        }
        setCurrVisible(currSize);
        this.getPageCache().put(currency_f7_count, Integer.toString(currSize));
    }

    /**
     * Hides every currency field and its label after startIndex, up to the tenth; with startIndex
     * 2 the loop runs for i = 3 to 10 and hides curr3..curr10 and lab3..lab10, 16 controls in all.
     */
    private void setCurrVisible(int startIndex) {
        List<String> ctls = new ArrayList<>(10);
        for (int i = startIndex + 1; i <= 10; i++) {
            ctls.add("curr" + i);
            ctls.add("lab" + i);
        }
        this.getView().setVisible(false, ctls.toArray(new String[0]));
    }

    private List<Pair<Long, String>> getCurrentConvertPath() {
        // Builds one (id, number) pair per path field, in order; a count of 2 gives [curr1,
        // curr2]. It runs after checkCurrencyValueNotEmpty, so every field it reads is filled.
        List<Pair<Long, String>> path = new ArrayList<>(Integer.parseInt(this.getPageCache().get("CURRENCY_F7_COUNT")));
        for (int i = 0; i < Integer.parseInt(this.getPageCache().get("CURRENCY_F7_COUNT")); i++) {
            path.add(getCurrencyIdAndNumberByKey("curr" + (i + 1)));
        }
        return path;
    }

    /**
     * Rejects an empty field and any member numbered EC, PC, DC or OC or that is not a leaf, so
     * the path holds only specific currencies. Nothing is checked when the page cache has no
     * count.
     */
    private void checkCurrencyValueNotEmpty() {
        if (!StringUtil.isEmptyString(this.getPageCache().get("CURRENCY_F7_COUNT"))) {
            for (int i = 0; i < Integer.parseInt(this.getPageCache().get("CURRENCY_F7_COUNT")); i++) {
                DynamicObject curr = (DynamicObject) this.getModel().getValue("curr" + (i + 1));
                if (curr == null) {
                    throw new KDBizException(ResManager.loadKDString("存在未设置的币别。", "ReportConvertPlugin_0", "fi-bcm-formplugin", new Object[0]));
                } else if ("EC".equals(curr.getString("number"))
                        || "PC".equals(curr.getString("number"))
                        || "DC".equals(curr.getString("number"))
                        || "OC".equals(curr.getString("number"))
                        || !curr.getBoolean("isleaf")) {
                    throw new KDBizException(ResManager.loadKDString("请选择具体币别", "ReportConvertPlugin_1", "fi-bcm-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Compares each neighbouring pair, so a count of 2 checks curr1 against curr2 exactly once;
     * equal neighbours would make a step with no conversion.
     */
    private void checkCurrencyIsNotSame() {
        if (!StringUtil.isEmptyString(this.getPageCache().get("CURRENCY_F7_COUNT"))) {
            for (int i = 0; i < Integer.parseInt(this.getPageCache().get("CURRENCY_F7_COUNT")) - 1; i++) {
                if (getCurrencyIdFromModel("curr" + (i + 1)).equals(getCurrencyIdFromModel("curr" + (i + 2)))) {
                    throw new KDBizException(ResManager.loadKDString("折算前后币别相同，不执行折算，如需折算，请检查并修改折算币别。", "ReportConvertPlugin_2", "fi-bcm-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * An empty field gives 0, so two empty neighbours would compare equal; in click the empty
     * check runs before this is used.
     */
    private Long getCurrencyIdFromModel(String f7Key) {
        Object o = this.getModel().getValue(f7Key);
        return o != null ? ((DynamicObject) o).getLong("id") : 0L;
    }

    /**
     * The field must be filled, because the member is read without a null test.
     */
    private Pair<Long, String> getCurrencyIdAndNumberByKey(String key) {
        DynamicObject curr = (DynamicObject) this.getModel().getValue(key);
        return Pair.onePair(curr.getLong("id"), curr.getString("number"));
    }

    /**
     * Builds a new map on each call, and the casts expect the caller to pass all five ids as Long
     * values.
     */
    private Map<String, Long> getQueryParam() {
        Map<String, Long> map = new HashMap<>();
        map.put(model_id, (Long) getFormCustomParam(model_id));
        map.put(scene_id, (Long) getFormCustomParam(scene_id));
        map.put(year_id, (Long) getFormCustomParam(year_id));
        map.put(period_id, (Long) getFormCustomParam(period_id));
        map.put(org_id, (Long) getFormCustomParam(org_id));
        return map;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String itemkey = control.getKey();
        if ("btn_ok".equals(itemkey)) {
            // The order matters: the empty check runs first, so checkPCMergeStatus can read curr2
            // and getCurrentConvertPath can read every field.
            checkCurrencyValueNotEmpty();
            checkPCMergeStatus();
            checkCurrencyIsNotSame();
            // The parent receives a List of Pair(id, number), one pair per path field.
            this.getView().returnDataToParent(getCurrentConvertPath());
            this.getView().close();
        }
    }

    /**
     * Adds no filtering to the currency F7 beyond what SingleMemberF7Util sets up.
     */
    @Override
    public void beforeSingleMemberF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // NOTHING TO DO
    }

    /**
     * 检查当前选择的折算币在对应的模型实体组织树下是否有提交的合并折算币别
     */
    private void checkPCMergeStatus() {
        long modelId = this.getQueryParam().get(model_id);
        long orgId = this.getQueryParam().get(org_id);
        long sceneId = this.getQueryParam().get(scene_id);
        long yearId = this.getQueryParam().get(year_id);
        long periodId = this.getQueryParam().get(period_id);
        DynamicObject targetCurrencyDy = (DynamicObject) getModel().getValue("curr2");
        String targetCurrencyNumber = targetCurrencyDy.getString("number");
        Map<String, Boolean> currencyCvtStatusMap = new HashMap<>(16);
        // The entity is found by id in the entity tree of the model, whose number is resolved from
        // the model id.
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), orgId);
        IDNumberTreeNode baseNode;
        // A shared node is swapped for its base node, so the base node and every share of the
        // entity are checked below.
        if (orgNode.isShare()) {
            baseNode = orgNode.getBaseTreeNode();
        } else {
            baseNode = orgNode;
        }
        IDNumberTreeNode baseParentNode = baseNode.getParent();
        // Skips a missing parent or the Entity root; otherwise it records the parent's currency
        // against whether this node's PC flow is submitted.
        if (baseParentNode != null && !"Entity".equals(baseParentNode.getNumber())) {
            McStatus mcStatus = McStatus.getMcStatus(modelId, baseNode.getId(), sceneId, yearId, periodId);
            currencyCvtStatusMap.put(baseParentNode.getCurrency(), mcStatus.getPcFlow().isSubmit());
        }
        List<IDNumberTreeNode> shareNodes = baseNode.getShareNodes();
        for (IDNumberTreeNode shareNode : shareNodes) {
            IDNumberTreeNode shareParentNode = shareNode.getParent();
            // A currency already recorded keeps its first status, so the base node's entry wins
            // over a share whose parent has the same currency.
            if (shareParentNode != null && !"Entity".equals(shareParentNode.getNumber()) && !currencyCvtStatusMap.containsKey(shareParentNode.getCurrency())) {
                McStatus mcStatus = McStatus.getMcStatus(modelId, shareNode.getId(), sceneId, yearId, periodId);
                currencyCvtStatusMap.put(shareParentNode.getCurrency(), mcStatus.getPcFlow().isSubmit());
            }
        }
        // For example, if a parent with currency X has a submitted PC flow for this entity and
        // curr2 has number X, conversion is refused; a currency with no entry passes.
        Boolean currentCvtCurrencyStatus = currencyCvtStatusMap.get(targetCurrencyNumber);
        if (currentCvtCurrencyStatus != null && currentCvtCurrencyStatus) {
            throw new KDBizException(ResManager.loadKDString("当前折算币在智能合并折算币别流程状态已提交，不允许折算。", "ReportConvertPlugin_3", "fi-bcm-formplugin", new Object[0]));
        }
    }
}
