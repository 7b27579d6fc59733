package kd.fi.bcm.formplugin.invest;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.batch.BatchInsertService;
import kd.fi.bcm.formplugin.batch.IValuesWrapper;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.spread.common.util.StringUtil;

public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements
        BeforeF7SelectListener, TabSelectListener, TreeNodeClickListener, IRefreshList, RowClickEventListener {

    /**
     * 刷新账单列表
     */
    private void refreshBillList(QFilter qf) {
        // Every entry is cleared before reloading, so rows from the previously selected node or
        // period cannot remain.
        getModel().deleteEntryData("entryentity1");
        getModel().deleteEntryData("entryentity2");
        getModel().deleteEntryData("entryentity3");
        getModel().deleteEntryData("entryentity4");
        getModel().deleteEntryData("entryentity5");
        getModel().deleteEntryData("entryentity6");
        getModel().deleteEntryData("entryentity7");
        getModel().deleteEntryData("entryentity8");
        getModel().deleteEntryData("mergeentry");

        DynamicObject[] collection = getInvData(qf);
        // Names must be swapped to their period versions before genEntity copies them into the
        // rows.
        changeNameByFyandPeriod(collection);

        genEntity(collection);
        chkInvesteeDataNotice(collection);
        loadMergeData();
        fillMergeStructInfo();
        // The reload is a programmatic fill. Clearing both change flags keeps it from being
        // treated as unsaved user input.
        this.setDataChanged(false);
        this.getModel().setDataChanged(false);
    }

    /**
     * 根据会计年度期间展示投资关系列表,名字展示对应期间的名称
     *
     * @param collection 数据
     */
    private void changeNameByFyandPeriod(DynamicObject[] collection) {
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        if (year == null || period == null) {
            return;
        }
        List<String> numbers = new ArrayList<>();
        Arrays.stream(collection).forEach(e -> {
            DynamicObject shareholder = (DynamicObject) e.get("shareholder");
            DynamicObject investeecompany = (DynamicObject) e.get("investeecompany");
            if (shareholder != null && investeecompany != null) {
                numbers.add(((DynamicObject) e.get("shareholder")).getString("number"));
                numbers.add(((DynamicObject) e.get("investeecompany")).getString("number"));
            }
        });

        String selectedNodeId = getPageCache().get("nodeSelected");
        // With no node selected the names stay unchanged.
        if (StringUtils.isEmpty(selectedNodeId)) {
            return;
        }
        DynamicObject unitOrg = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(selectedNodeId),
                "bcm_entitymembertree", "number,longnumber, storagetype, copyfrom.storagetype");

        QFBuilder qf = new QFBuilder();
        qf.add(new QFilter("number", "in", numbers));
        qf.add(new QFilter("model", "=", Long.valueOf(getModelId())));
        // Matches only descendants of the selected node. For longnumber "A!B" the pattern "A!B!%"
        // matches "A!B!C" but not "A!B" itself.
        qf.add("longnumber", "like", unitOrg.getString("longnumber") + "!%");

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_entitymembertree",
                "id,number,longnumber,parent", qf.toArray());

        // The ids are taken before filtering because filterVersionOrgTree removes members from the
        // collection. The difference is the set of members that are not in effect for the chosen
        // year and period.
        Set<Long> ids = dynamicObjects.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        EntityVersioningUtil.filterVersionOrgTree(dynamicObjects, getModelId(), year.getLong("id"), period.getLong("id"));
        Set<Long> effids = dynamicObjects.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        Sets.SetView<Long> diseffids = Sets.difference(ids, effids);

        String modelNumber = MemberReader.findModelNumberById(getModelIdCache());
        Map<String, String> orgNameByFYAndPeriod = EntityVersioningUtil.getOrgNameByFYAndPeriod(modelNumber, numbers,
                year.getString("number"), period.getString("number"));
        // Caches the marked name per number, so an org that appears in many rows is formatted
        // once.
        Map<String, String> invalidOrgName = new HashMap<>(16);
        Arrays.stream(collection).forEach(coll -> {
            DynamicObject shareholder = (DynamicObject) coll.get("shareholder");
            DynamicObject investeecompany = (DynamicObject) coll.get("investeecompany");
            if (shareholder != null && investeecompany != null) {
                String shareholdernumber = shareholder.getString("number");
                String investeecompanynumber = investeecompany.getString("number");
                String shareholderName = orgNameByFYAndPeriod.get(shareholdernumber);
                String investeecompanyName = orgNameByFYAndPeriod.get(investeecompanynumber);
                if (StringUtils.isBlank(shareholderName)) {
                    shareholderName = invalidOrgName.get(shareholdernumber);
                    if (StringUtils.isBlank(shareholderName)) {
                        shareholderName = String.format(ResManager.loadKDString("%s(当前期间已失效)", "InvRelationSearchPlugin_55", "fi-bcm-formplugin"), coll.getString("shareholder.name"));
                        invalidOrgName.put(shareholdernumber, shareholderName);
                    }
                }
                // An investee that lies in the selected subtree but was dropped by the version
                // filter is marked as lapsed even when it has a period name. Shareholders are only
                // marked when no period name is found.
                if (StringUtils.isBlank(investeecompanyName) || diseffids.contains(investeecompany.getLong("id"))) {
                    investeecompanyName = invalidOrgName.get(investeecompanynumber);
                    if (StringUtils.isBlank(investeecompanyName)) {
                        investeecompanyName = String.format(ResManager.loadKDString("%s(当前期间已失效)", "InvRelationSearchPlugin_55", "fi-bcm-formplugin"), coll.getString("investeecompany.name"));
                        invalidOrgName.put(investeecompanynumber, investeecompanyName);
                    }
                }

                String msg = ResManager.loadKDString("(当前期间已失效)", "InvRelationSearchPlugin_56", "fi-bcm-formplugin");
                // A name that already carries the lapsed marker is left alone. Rebuilding it from
                // "shareholder.name" would add the marker a second time.
                if (!shareholder.getString("name").contains(msg)) {
                    shareholder.set("name", shareholderName);
                }

                if (!investeecompany.getString("name").contains(msg)) {
                    investeecompany.set("name", investeecompanyName);
                }
            }
        });
    }

    /**
     * 加载合并工作表1
     */
    private void loadMergeData() {
        String orgid = this.getPageCache().get("nodeSelected");
        if (orgid == null || !checkOrgMemberIsReadWrite(orgid)) {
            return;
        }
        DynamicObject orgobj = BusinessDataServiceHelper.loadSingle(orgid, "bcm_entitymembertree");
        if (orgobj != null) {
            String model = getPageCache().get("KEY_MODEL_ID");
            DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
            DynamicObject year = (DynamicObject) this.getModel().getValue("year");
            DynamicObject period = (DynamicObject) this.getModel().getValue("period");
            if (scenario == null || year == null || period == null) {
                return;
            }

            // 当前组织、上级组织及控制组织
            ArrayList<String> orgs = new ArrayList<>();
            orgs.add(orgobj.getString("number"));
            // The parent or control org may be absent. Its number is then null and the name lookup
            // yields nothing.
            orgs.add(orgobj.getString("parent.number"));
            orgs.add(orgobj.getString("ctrlorg.number"));

            // 获取组织名称
            Map<String, String> orgNameByFYAndPeriod = EntityVersioningUtil.getOrgNameByFYAndPeriod(((DynamicObject) orgobj.get("model"))
                    .getString("number"), orgs, year.getString("number"), period.getString("number"));
            // mergeentry was just cleared by refreshBillList, so the new row is always at index 0.
            this.getModel().createNewEntryRow("mergeentry");

            DynamicObject entryentity = this.getModel().getEntryRowEntity("mergeentry", 0);
            entryentity.set("orgid", MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(Long.valueOf(model)), orgobj.getString("number")).getId());
            entryentity.set("orgnumber", orgobj.get("number"));
            entryentity.set("orgname", orgNameByFYAndPeriod.get(orgobj.get("number")));
            entryentity.set("parentorgnumber", orgobj.get("parent.number"));
            entryentity.set("parentorgname", orgNameByFYAndPeriod.get(orgobj.get("parent.number")));
            entryentity.set("ctrlorgnumber", orgobj.get("ctrlorg.number"));
            entryentity.set("ctrlorgname", orgNameByFYAndPeriod.get(orgobj.get("ctrlorg.number")));

            // Used when no stored merge setting exists for this org, scenario, year and period.
            Object mergedatasource = "1";
            QFBuilder qf = new QFBuilder("org", "=", entryentity.getLong("orgid"));
            qf.add("model", "=", LongUtil.toLong(model));
            qf.and("scenario", "=", scenario.getPkValue());
            qf.and("year", "=", year.getPkValue());
            qf.and("period", "=", period.getPkValue());
            DynamicObject mergeobj = BusinessDataServiceHelper.loadSingle("bcm_mergesetentity",
                    "org, mergedatasource, modifier, modifytime", qf.toArray());
            if (mergeobj != null) {
                mergedatasource = mergeobj.get("mergedatasource");
                entryentity.set("modifier", mergeobj.get("modifier"));
                entryentity.set("modifytime", mergeobj.get("modifytime"));
            }

            entryentity.set("mergedatasource", mergedatasource);

            // The row now reflects stored data, so any pending change flag for it is discarded.
            this.getPageCache().remove("changedOrgMerge");

            this.getView().updateView("mergeentry");
        }
    }

    /**
     * 填充合并工作表2数据
     * 批量插入
     */
    private void fillMergeStructInfo() {
        // 先删除,在加载数据
        this.getModel().deleteEntryData("mergestruct");

        IPageCache pageCache = this.getPageCache();
        String selectedNodeId = pageCache.get("nodeSelected");
        if (StringUtil.isEmptyString(selectedNodeId)
                || !checkOrgMemberIsReadWrite(selectedNodeId) || !checkValue())
        {
            // Copying is only allowed for a selected, writable node with valid dimension values.
            this.getView().setEnable(false, "copymergestruct");
            return;
        }

        this.getView().setEnable(true, "copymergestruct");

        DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(selectedNodeId),
                "bcm_entitymembertree", "number, storagetype, copyfrom.storagetype");

        // load父节点信息
        String parentNumber = parent.getString("number");
        String parentStoragetype = parent.getString("storagetype");
        // A shared member takes its storage type from the member it was copied from.
        if (parentStoragetype.equals(StorageTypeEnum.SHARE.getOIndex())) {
            parentStoragetype = parent.getString("copyfrom.storagetype");
        }

        // 查询子节点列表
        String selectStr = "id, name, number,longnumber, bizchangerds.changetype, "
                + "bizchangerds.bizeffdate, currencychangerds.currencyrds, "
                + "currencychangerds.currencyeffdate, currencychangerds.currencyexpdate";
        QFBuilder qf = new QFBuilder("parent", "=", Long.parseLong(selectedNodeId));
        qf.add("isexchangerate", "=", false);
        if (this.getModel().getValue("cslscheme") != null) {
            qf.add("cslscheme", "=", ((DynamicObject) this.getModel().getValue("cslscheme")).getLong("id"));
        }
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree", selectStr,
                qf.toArray(), "dseq");

        // Two separate lists are needed because filterVersionOrgTree removes entries from the list
        // it is given. orgSourceList keeps every child for when lapsed orgs are shown.
        List<DynamicObject> orgFilterList = new ArrayList<>(Arrays.asList(orgs));
        List<DynamicObject> orgSourceList = new ArrayList<>(Arrays.asList(orgs));

        // 判断是否展示无效组织
        String showinvalidentity = this.getPageCache().get("showinvalidentity");
        // Any cached value other than "true" (case-insensitive), or no value at all, hides lapsed
        // orgs.
        boolean showFlag = StringUtils.isBlank(showinvalidentity) ? false : Boolean.parseBoolean(showinvalidentity);

        // 计算展示的有效组织
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        if (year == null || period == null) {
            return;
        }
        String yearNum = year.getString("number");
        String perodNum = period.getString("number");
        EntityVersioningUtil.filterVersionOrgTree(orgFilterList,
                Long.valueOf(Long.parseLong(pageCache.get("KEY_MODEL_ID"))), yearNum,
                Long.valueOf(period.getLong("id")), getOrgChangeRecords(orgFilterList));

        List<DynamicObject> orgList = !showFlag ? orgFilterList : orgSourceList;
        List<String> orgnumbers = new ArrayList<>();
        if (orgList.size() > 0) {
            orgList.stream().forEach(org -> orgnumbers.add(org.getString("number")));
            String modelNumber = MemberReader.findModelNumberById(getModelIdCache());
            Map<String, String> orgNameByFYAndPeriod = EntityVersioningUtil.getOrgNameByFYAndPeriod(modelNumber, orgnumbers, yearNum,
                    perodNum);
            // 将数据插入到动态实体
            EntryType entityType = (EntryType) getModel().getDataEntityType().getAllEntities().get("mergestruct");
            DynamicObjectCollection result = new DynamicObjectCollection(entityType, this);
            // 查询父节点的合并工作表2数据
            QFilter qcf = this.getDimFilter(false);
            qcf.and("orgpnumber", "=", parentNumber);
            DynamicObjectCollection msis = QueryServiceHelper.query("bcm_mergestructinfo",
                    "orgpnumber, orgnumber,orglnumber, "
                            + "ismerge, mergemethod.id, userdefined1, userdefined2, "
                            + "userdefined3",
                    new QFilter[] { qcf });

            // 将查询结果,根据父节点和组织编号组成map
            Map<String, DynamicObject> mcMap = new HashMap<>(16);
            for (DynamicObject msi : msis) {
                // The key is parent number and child number joined by "|", for example "P01|C02".
                // Line 305 must build it the same way.
                String key = msi.getString("orgpnumber") + "|" + msi.getString("orgnumber");
                mcMap.put(key, msi);
            }

            // 查询当前期间的首尾日期
            DynamicObject modelDo = EntityVersioningUtil.getModelFilter(getPageCache().get("KEY_MODEL_ID"));
            DynamicObject periodDo = EntityVersioningUtil.getPeriodFilter(period.getLong("id"));
            Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
            Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
            // Without both period bounds, neither the change types nor the currencies can be
            // resolved, so no rows are added.
            if (firstDate == null || lastDate == null) {
                return;
            }

            for (DynamicObject org : orgList) {
                String key = parentNumber + "|" + org.getString("number");
                DynamicObject rowObj = new DynamicObject(entityType);
                DynamicObjectCollection bizchangerds = org.getDynamicObjectCollection("bizchangerds");
                String bizchangetypetext = null;
                for (DynamicObject bizrd : bizchangerds) {
                    // The last change record that applies to this period decides the type.
                    String temporaryChangeType = getBizchangetype(firstDate, lastDate, bizrd, yearNum);
                    if (temporaryChangeType != null) {
                        bizchangetypetext = temporaryChangeType;
                    }
                }

                // 组织最终的业务变动类型,如果是处置且已跨财年且不展示无效组织，不添加进list
                if (bizchangetypetext == null || (!showFlag && bizchangetypetext.equals("处置且已跨财年"))) {
                    continue;
                }
                rowObj.set("orgbizchangetype", bizchangetypetext);
                if (mcMap.containsKey(key)) {
                    DynamicObject msi = mcMap.get(key);
                    rowObj.set("ismerge", msi.get("ismerge"));
                    rowObj.set("mergemethod", msi.get("mergemethod.id"));
                    rowObj.set("userdefined1", msi.get("userdefined1"));
                    rowObj.set("userdefined2", msi.get("userdefined2"));
                    rowObj.set("userdefined3", msi.get("userdefined3"));
                } else {
                    // A label parent with no stored row for the child defaults the child to not
                    // merged. Other parents leave ismerge at its entry default.
                    if (parentStoragetype.equals(StorageTypeEnum.LABEL.getOIndex())) {
                        rowObj.set("ismerge", false);
                    }
                }
                rowObj.set("mergeorgnumber", org.get("number"));
                Object orgName = orgNameByFYAndPeriod.get(org.get("number"));
                // Falls back to the member's current name when no period name exists.
                rowObj.set("mergeorgname", StringUtils.isBlank(orgName) ? org.get("name") : orgName);

                String currency = null;
                DynamicObjectCollection currencychangerds = org.getDynamicObjectCollection("currencychangerds");
                for (DynamicObject currencyrd : currencychangerds) {
                    // 组织的币别变更是依据期末日期来判断的
                    if (currencyrd.getDate("currencyeffdate").getTime() > lastDate.getTime()) {
                        continue;
                    }
                    if ((currencyrd.getDate("currencyexpdate") != null
                            && currencyrd.getDate("currencyexpdate").getTime() < lastDate.getTime())) {
                        continue;
                    }
                    DynamicObject currencyrds = currencyrd.getDynamicObject("currencyrds");
                    // A matching record with no currency aborts the whole fill. The return drops
                    // every row built so far, so the mergestruct entry stays empty.
                    if (checkCurrency(orgName, currencyrds)) {
                        return;
                    }
                    currency = currencyrds.getString("name");
                }

                rowObj.set("orgcurrency", currency);
                result.add(rowObj);
            }

            List<String> properties = Arrays.asList("mergeorgnumber", "mergeorgname", "orglnumber",
                    "orgcurrency", "ismerge", "orgbizchangetype", "mergemethod", "userdefined1",
                    "userdefined2", "userdefined3");
            BatchInsertService<DynamicObject> bs = new BatchInsertService<>("mergestruct", properties.toArray(new String[0]));
            // Rows are inserted in the order of result. Because the entry was cleared first, the
            // row index equals the position in result.
            bs.batchCreateNewEntryRow(this.getView(), result, new IValuesWrapper<DynamicObject>() {
                @Override
                public Object[] wrapped(DynamicObject mcData) {
                    List<Object> mcRowData = new ArrayList<>(10);
                    properties.forEach(p -> mcRowData.add(mcData.get(p)));
                    return mcRowData.toArray();
                }
            });

            // When lapsed orgs are shown, their rows are listed but locked. Only orgs that
            // survived the version filter stay editable.
            if (showFlag) {
                AtomicInteger index = new AtomicInteger(0);
                List<String> numbers = orgFilterList.stream().map(o -> o.getString("number")).collect(Collectors.toList());
                result.stream().forEach(org -> {
                    // index must advance for every row, locked or not, to stay aligned with the
                    // entry rows.
                    if (!numbers.contains(org.getString("mergeorgnumber"))) {
                        this.getView().setEnable(false, index.get(), properties.toArray(new String[0]));
                    }
                    index.getAndIncrement();
                });
            }
        }
    }

    /**
     * Returns true only when the currency is null. In that case it shows the error and steps back
     * one node in the "selectorgs" history, refocusing the previous node if there is one. The node
     * that failed is then removed from the history.
     */
    private boolean checkCurrency(Object orgName, DynamicObject currencyrds) {

        if (Objects.nonNull(currencyrds)) {
            return Boolean.FALSE;
        }

        if (getPageCache().get("selectorgs") != null) {
            List<String> selectNodes = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
            String lastNode = selectNodes.get(selectNodes.size() - 1);
            // With a single node in the history there is nothing to go back to. It is only
            // removed, and "nodeSelected" keeps its value.
            if (selectNodes.size() > 1) {
                String upNode = selectNodes.get(selectNodes.size() - 2);
                getPageCache().put("nodeSelected", upNode);
                focus(upNode);
                TreeView tree = getControl("tree_org");
                tree.focusNode(new TreeNode("", upNode, ""));
            }
            selectNodes.remove(lastNode);

            getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selectNodes));
        }

        this.getView().showErrorNotification(ResManager.loadKDString("组织[%s]币别变更记录币别有误，请到系统设置维度中修正。",
                "InvRelationSearchPlugin_49", "fi-bcm-formplugin", orgName));
        return Boolean.TRUE;
    }

    /**
     * Returns the name and business change records for the given orgs. The records are sorted by
     * dseq and then by record sequence, so changes come back in order.
     */
    public static DynamicObjectCollection getOrgChangeRecords(List<DynamicObject> orgs) {
        // The set drops duplicate ids.
        Set<Long> set = new HashSet<Long>(orgs.size());
        for (int i = 0; i < orgs.size(); i++)
            set.add(((DynamicObject) orgs.get(i)).getLong("id"));
        QFilter qcs = new QFilter("id", "in", set.toArray());
        return QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,isleaf,longNumber,"
                        + "bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate, "
                        + "namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate",
                new QFilter[] { qcs }, "dseq, bizchangerds.seq, namechangerds.seq");
    }
}
