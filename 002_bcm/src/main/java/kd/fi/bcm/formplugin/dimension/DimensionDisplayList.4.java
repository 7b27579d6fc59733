package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.log.SaveDimMemberHelper;
import kd.fi.bcm.business.olap.dynamic.DynamicOlapHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.action.DimemberBaseAction;
import kd.fi.bcm.formplugin.dimension.factory.DimensionFactory;

public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener,
        HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener {

    /**
     * This page-cache key holds the id of the currently selected dimension.
     */
    protected static String dimensionCacheKey = "select";

    /**
     * This page-cache key holds the member entity key; the cut branch also reads it as the entity
     * id.
     */
    protected static String memberformCacheKey = "memberformCache";

    private void memberCutAndPaste(String key) {
        List<Long> selectMembers = getSelectMembers();
        if (checkSelectMember(selectMembers, key)) {
            return;
        }
        if (checkOrgSelect(selectMembers)) {
            return;
        }
        String dimensionID = this.getPageCache().get(dimensionCacheKey);
        String selectFields = "number";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = {fdimenId};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_dimension", selectFields, filters, "");

        String dimensionNum = "";
        // dimensionNum stays empty unless exactly one dimension row matches the cached id.
        if (dcs != null && dcs.size() == 1) {
            dimensionNum = dcs.get(0).getString("number");
        }
        // checkSelectMember rejects more than one selected row, so index 0 is the single selected
        // member.
        Long selectMemberId = selectMembers.get(0);
        String memberFormKey = this.getPageCache().get(memberformCacheKey);
        // 剪切
        if ("baritemcut".equals(key)) {
            TreeView treeView = this.getControl("cslschemetree");
            // The focused node of the scheme tree supplies the scheme id used to validate the cut.
            Long schemeId = ConvertUtil.convertStrToLong(treeView.getTreeState().getFocusNodeId());
            // 做一遍校验
            DimemberBaseAction action = DimensionFactory.getMemberCutAction(String.valueOf(selectMemberId), "", memberFormKey, "", this.getPageCache().get("KEY_MODEL_ID"), schemeId);
            String message = action.checkCutOperation(selectMemberId, schemeId);
            if (!StringUtils.isEmpty(message)) {
                this.getView().showTipNotification(message);
                return;
            }

            // The ids from getpks for the selected member drive both the data check and the stored
            // "allcutmember" list.
            Set<String> lsStrSet = getpks(Collections.singletonList(selectMembers.get(0)));
            Set<Long> ls = lsStrSet.stream().map(LongUtil::toLong).collect(Collectors.toSet());
            String entityId = this.getPageCache().get(memberformCacheKey);
            // 保存上级
            DynamicObject selectNode = BusinessDataServiceHelper.loadSingle(String.valueOf(selectMemberId), entityId);
            long parentId = selectNode.getLong("parent.id");
            String modelId = this.getPageCache().get("KEY_MODEL_ID");

            // Cutting is refused when a shared-storage member of this model was copied from the
            // selected member's parent.
            if (QueryServiceHelper.exists(entityId, new QFilter[]{new QFilter("model", "=", LongUtil.toLong(modelId)),
                    new QFilter("storagetype", "=", StorageTypeEnum.SHARE.index),
                    new QFilter("copyfrom", "=", LongUtil.toLong(parentId))
            })) {
                // Clearing both cut keys stops a later paste from reusing an earlier cut after
                // this one was refused.
                this.getPageCache().put("cutmember", null);
                this.getPageCache().put("allcutmember", null);
                this.getView().showTipNotification(ResManager.loadKDString("该维度成员父级已共享至其他成员下，不支持剪切。", "DimensionDisplayList_192", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            // The cut member and its parent are recorded before the data check, so a data failure
            // leaves "cutmember" updated while "allcutmember" is not.
            this.getPageCache().put("cutmember", String.valueOf(selectMemberId));
            this.getPageCache().put("cutMemberParentId", String.valueOf(parentId));
            // 校验是否有多维数据
            QFilter qcf = new QFilter("id", "in", ls);
            DynamicObjectCollection data = QueryServiceHelper.query(entityId, "id,number,name,storagetype", new QFilter[]{qcf});
            List<String> memberNums = new ArrayList<>(10);
            // A one-element array lets the forEach lambda record the selected member's storage
            // type, since a lambda cannot assign a local variable.
            String[] selectMemberStorageType = new String[]{""};
            if (data != null && data.size() > 0) {
                data.forEach(oneData -> {
                    if (selectMemberId.longValue() == oneData.getLong("id")) {
                        selectMemberStorageType[0] = oneData.getString("storagetype");
                    }
                    memberNums.add(oneData.getString("number"));
                });
            }
            if (checkHasDataB4DelMemb(memberNums, dimensionNum)) {
                // A member that already has multidimensional data can still be cut only when it is
                // a label member. In that case "ishasdata" is set to "yes" so that paste applies
                // the stricter target check.
                if (!StorageTypeEnum.LABEL.index.equals(selectMemberStorageType[0])) {
                    this.getView().showTipNotification(ResManager.loadKDString("该维度成员已存在多维数据，剪切失败。", "DimensionDisplayList_49", "fi-bcm-formplugin", new Object[0]));
                    return;
                } else {
                    this.getPageCache().put("ishasdata", "yes");
                }
            } else {
                this.getPageCache().put("ishasdata", "no");
            }
            //操作记录-剪切
            SaveDimMemberHelper.saveSingleMemberOperateLog(memberFormKey, selectMemberId, getUserId(), DimMemberOperateTypeEnum.CUT);
            String str = ls.toString();
            // ls.toString() gives text like "[101, 102]"; stripping the brackets and spaces stores
            // "101,102", which the paste branch splits on "," to get the cut ids.
            this.getPageCache().put("allcutmember", str.substring(1, str.length() - 1).replace(" ", ""));

        } else if ("baritempaste".equals(key)) {
            // 粘贴
            DynamicObject mem = QueryDimensionServiceHelper.getMemMsgById(String.valueOf(selectMemberId), this.getPageCache().get(memberformCacheKey));
            //校验粘贴到的成员是否可以添加新的下级
            DimemberBaseAction action = new DimemberBaseAction("", "", this.getPageCache().get(memberformCacheKey), "", this.getPageCache().get("KEY_MODEL_ID"));
            String message = action.checkAddEnable(mem.getString("number"), this.getPageCache().get("KEY_MODEL_ID"), mem.getString("dimension.number"), this.getPageCache().get(memberformCacheKey), "baritemaddsub", mem.getString("issysmember"), true);
            if (!StringUtils.isEmpty(message)) {
                this.getView().showTipNotification(message);
                return;
            }
            // Paste needs a completed cut in this page cache. "allcutmember" is written only at
            // the end of a cut that passed every check.
            if (StringUtils.isEmpty(this.getPageCache().get("allcutmember"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请先剪切维度成员。", "DimensionDisplayList_50", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // The target is checked against every cut id, not only the member that was selected at
            // cut time.
            message = action.checkPasteOperation(selectMemberId, this.getPageCache().get("allcutmember").split(","));
            if (!StringUtils.isEmpty(message)) {
                this.getView().showTipNotification(message);
                return;
            }

            // 校验非标签成员里是否有多维数据
            QFilter qcf = new QFilter("id", "in", selectMemberId);
            DynamicObjectCollection data = QueryServiceHelper.query(this.getPageCache().get(memberformCacheKey), "number,name,isleaf,storagetype,level", new QFilter[]{qcf});
            List<String> selectNums = new ArrayList<>(10);
            if (data != null && data.size() > 0) {
                data.forEach(oneData -> selectNums.add(oneData.getString("number")));
            }
            // 非标签名字成员下不能放标签成员
            if ("yes".equals(this.getPageCache().get("ishasdata"))) {
                // After cutting a label member with data, the target must be a label member or
                // have level "2", and must hold no data itself. Otherwise the paste is refused.
                if ((data != null && data.get(0) != null && !StorageTypeEnum.LABEL.index.equals(data.get(0).getString("storagetype")) && !"2".equals(data.get(0).getString("level"))) || checkHasDataB4DelMemb(selectNums, dimensionNum)) {
                    this.getView().showTipNotification(ResManager.loadKDString("被选中的对象非标签成员和根成员，或已存在数据，无法粘贴。", "DimensionDisplayList_190", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            } else if ("no".equals(this.getPageCache().get("ishasdata")) && data != null && data.get(0).getBoolean("isleaf")) {
                if (checkHasDataB4DelMemb(selectNums, dimensionNum)) {
                    this.getView().showTipNotification(ResManager.loadKDString("被选中的维度成员有多维数据并且为明细成员，不能粘贴至其下级，粘贴失败。",
                            "DimensionDisplayList_51", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            }
            // The target's level and storage type are cached for the paste handler and used with
            // the cut member's aggregation operator in checkCanPaste.
            DynamicObject dyTree = BusinessDataServiceHelper.loadSingle(selectMemberId, this.getPageCache().get(memberformCacheKey), "level,storagetype");
            // 记录被选中的要粘贴到的维度成员
            this.getPageCache().put("selectedpasteId", String.valueOf(selectMemberId));
            // 记录被选中的要粘贴到的维度成员级次
            this.getPageCache().put("selectedpastelevel", String.valueOf(dyTree.getInt("level")));

            // 校验剪切的成员的聚合运算和粘贴赋值的成员
            String cutid = this.getPageCache().get("cutmember");
            DynamicObject cutMem = BusinessDataServiceHelper.loadSingle(cutid, this.getPageCache().get(memberformCacheKey), "aggoprt");

            // A dynamically calculated target accepts only children whose aggregation is +, - or
            // ~.
            if (!DynamicOlapHelper.checkCanPaste(dyTree, cutMem)) {
                this.getView().showTipNotification(ResManager.loadKDString("动态计算的下级成员的聚合算法只可为加（+）、减（-）或忽略（~）。", "DimensionDisplayList_52", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            // This only asks for confirmation. The move runs in the confirm handler for callback
            // id "paste_comfirm", and that id must match the handler's key exactly.
            this.getView().showConfirm(ResManager.loadKDString("是否确定将剪切选择的成员编码及其所有下级成员移动作为粘贴选择的成员编码的下级成员？",
                    "DimensionDisplayList_53", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("paste_comfirm", this));
        }
    }

    /**
     * Returns true after showing a tip, and callers stop on true. This catches an empty selection
     * on the entity member tree for keys other than "introducesynchro", which checkSelectMember
     * lets through.
     */
    private boolean checkOrgSelect(List<Long> selectMembers) {
        DynamicObject dim = getSelectDimensionDynamicObject();
        if (dim != null) {
            String entityName = DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number"));
            if ("bcm_entitymembertree".equals(entityName) && selectMembers.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when a tip has been shown and the action must stop. More than one row is always
     * refused. An empty selection is refused for every dimension except the entity tree, where
     * only "introducesynchro" is refused here. When no dimension is found, it returns false.
     */
    private boolean checkSelectMember(List<Long> selectMembers, String key) {
        if (selectMembers.size() == 0) {
            DynamicObject dim = getSelectDimensionDynamicObject();
            if (dim != null) {
                String entityName = DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number"));
                if ("bcm_entitymembertree".equals(entityName)) {
                    if ("introducesynchro".equals(key)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
                        return true;
                    }
                } else if ("bcm_icmembertree".equals(entityName) || "bcm_accountmembertree".equals(entityName)) {
                    if ("introducesynchro".equals(key)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择需要同步的记录！", "DimensionDisplayList_172", "fi-bcm-formplugin", new Object[0]));
                        return true;
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
                        return true;
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
                    return true;
                }
            }
        } else if (selectMembers.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("该操作暂不支持多行。", "DimensionDisplayList_54", "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    private void enumEvent() {
        String dimensionID = this.getPageCache().get(dimensionCacheKey);
        String modelid = this.getPageCache().get("KEY_MODEL_ID");
        String selectFields = "name,number";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = {fdimenId};
        DynamicObjectCollection dcs1 = QueryServiceHelper.query("bcm_dimension", "issysdimension", filters);
        DynamicObjectCollection dcs2 = QueryServiceHelper.query("bcm_dimension", selectFields, filters);
        if (dcs2 != null && dcs2.size() == 1) {
            Boolean temp = (Boolean) dcs1.get(0).get("issysdimension");
            String dimensionName = dcs2.get(0).getString("name");
            String dimensionNumber = dcs2.get(0).getString("number");
            // The enum editor opens only for the account, scenario and change-type dimensions or
            // for a non-system dimension. Any other system dimension gets a tip listing the
            // allowed dimensions.
            if (!DimTypesEnum.ACCOUNT.getNumber().equals(dimensionNumber) && !DimTypesEnum.SCENARIO.getNumber().equals(dimensionNumber)
                    && !DimTypesEnum.CHANGETYPE.getNumber().equals(dimensionNumber) && temp) {
                Set<String> dimNums = new HashSet<>();
                dimNums.add(DimTypesEnum.ACCOUNT.getNumber());
                dimNums.add(DimTypesEnum.SCENARIO.getNumber());
                dimNums.add(DimTypesEnum.CHANGETYPE.getNumber());
                QFilter qf = new QFilter("number", "in", dimNums);
                QFilter qf1 = new QFilter("model", "=", LongUtil.toLong(modelid));
                QFilter[] qfs = {qf, qf1};
                DynamicObjectCollection doc = QueryServiceHelper.query("bcm_dimension", "name", qfs);
                if (doc != null && doc.size() != 0) {
                    StringBuilder sb = new StringBuilder();
                    // The tip names three dimensions when the model has a change-type dimension
                    // and two otherwise. Names are taken by row position from the query result.
                    if (isExistChangeTypeDimension(LongUtil.toLong(modelid))) {
                        sb.append(ResManager.loadKDString("只有", "DimensionDisplayList_40", "fi-bcm-formplugin", new Object[0]))
                          .append(doc.get(0).getString("name")).append('、')
                          .append(doc.get(1).getString("name")).append('、')
                          .append(doc.get(2).getString("name")).append('、')
                          .append(ResManager.loadKDString("拓展维", "DimensionDisplayList_191", "fi-bcm-formplugin", new Object[0]))
                          .append(ResManager.loadKDString("和自定义维度可以使用枚举。", "DimensionDisplayList_56", "fi-bcm-formplugin", new Object[0]));
                    } else {
                        sb.append(ResManager.loadKDString("只有", "DimensionDisplayList_40", "fi-bcm-formplugin", new Object[0]))
                          .append(doc.get(0).getString("name")).append('、')
                          .append(doc.get(1).getString("name")).append('、')
                          .append(ResManager.loadKDString("拓展维", "DimensionDisplayList_191", "fi-bcm-formplugin", new Object[0]))
                          .append(ResManager.loadKDString("和自定义维度可以使用枚举。", "DimensionDisplayList_56", "fi-bcm-formplugin", new Object[0]));
                    }
                    this.getView().showTipNotification(sb.toString());
                }
            } else {
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setFormId("bcm_enumedit");
                showParameter.setBillFormId("bcm_enumvalue");
                showParameter.setCustomParam("dimensionName", dimensionName);
                showParameter.setCustomParam("dimensionID", dimensionID);
                showParameter.setCustomParam("KEY_MODEL_ID", modelid);
                // The editor opens modally and receives the dimension name, id and model id as
                // custom params.
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCaption(String.format(ResManager.loadKDString("枚举-%s", "DimensionDisplayList_55", "fi-bcm-formplugin", new Object[0]), dimensionName));
                this.getView().showForm(showParameter);
            }
        }
    }

}
