/*
 * Narrows the template member picker used for adjustments. For the Process dimension it builds the
 * tree itself, from a preset member list or from the numbers of the adjust types passed in
 * opentype. It then reparents orphaned members under the root and orders them by the preset list.
 * For Currency and Entity it drops members that cannot be chosen when the parent page's cache
 * names EntryCvtCurrencySettingPlugin as the opener, and it also filters Entity members by org
 * version for each cached year and period. Clicks on forbidden process or currency nodes are
 * unchecked with a tip, and the built list drops the blocked process and currency numbers.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.formplugin.template.MultipleMemberF7TemPlugin;

/**
 * description: 专门为调整定义的模板维度成员选择插件<br>
 *
 */
public class MultipleMemberF74AdjustPlugin extends MultipleMemberF7TemPlugin {

  //过程维度可选的预置成员及其展示顺序
  private static final List<String> processSelect = Arrays.asList(new String[]{
     "Process","IRpt", "CS", "DADJ", "DEJE", "ADJ", "CADJ", "CCADJ", "EJE", "EICA", "EIT", "EOE", "ECF","EOther"
  });
  /**
   * Currency numbers that cannot be chosen. They are removed in queryMember for the conversion
   * opener, removed from the built list, and unchecked on click when the radio field holds "10".
   */
  private static final Set<String> noChooseCurrency = Sets.newHashSet("EC", "PC", "DC","Currency");
  /**
   * Process numbers removed from the built list so they cannot be chosen.
   */
  private static final List<String> noChooseProcess = Arrays.asList(new String[]{"Process","EJE"});

  @Override
  protected DynamicObjectCollection queryMember(String dimensionid) {

    String dimNumber = QueryDimensionServiceHelper.getDimNumberById(dimensionid);
    // Process skips the base query entirely and is built from preset members.
    if ("Process".equals(dimNumber)) {
      return this.getPresetMemberDoc4Process(dimensionid);
    }
    DynamicObjectCollection doc = super.queryMember(dimensionid);
    // Settings come from the parent view's page cache: the opener name here and, for Entity,
    // yearNum, periodId and KEY_MODEL_ID.
    IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
    boolean isEntryCvt = "EntryCvtCurrencySettingPlugin".equals(pageCache.get("openViewPlugin"));
    // Collects and removes the root, CNone and every noChooseCurrency member. For example, a
    // member numbered EC is dropped even though it has a parent.
    if ("Currency".equals(dimNumber) && isEntryCvt) {
      List<DynamicObject> list = Lists.newArrayList();
      for (DynamicObject obj : doc) {
        if (!noChooseCurrency.contains(obj.getString("number")) && !"CNone".equals(obj.getString("number"))
            && obj.getLong("parent") != 0) continue;
        list.add(obj);
      }
      doc.removeAll(list);
    }
    if ("Entity".equals(dimNumber)) {
      if (isEntryCvt) {
        List<DynamicObject> leafList = Lists.newArrayList();
        for (DynamicObject obj : doc) {
          // Collects leaves and the root, so after removal only non-root parent entities are
          // offered.
          if (!obj.getBoolean("isleaf") && obj.getLong("parent") != 0) continue;
          leafList.add(obj);
        }
        doc.removeAll(leafList);
      }
      String yearNum = pageCache.get("yearNum");
      String periodId = pageCache.get("periodId");
      // yearNum and periodId hold comma-separated lists, and each year is paired with each period.
      // Two years and three periods therefore give six filtered copies.
      String[] splitYear = yearNum.split(",");
      String[] splitPeriod = periodId.split(",");
      List<DynamicObjectCollection> toFilterList = new ArrayList<>(10);
      //若含启用期,过滤出与时间相关组织版本
      DynamicObjectCollection orgChangeRecords = EntityVersioningUtil.getOrgChangeRecords(doc, 1);
      for (int i = 0; i < splitYear.length; i++) {
        for (int j = 0; j < splitPeriod.length; j++) {
          // Each pass filters its own clone, so one version filter does not change the input of
          // the next.
          DynamicObjectCollection clone = (DynamicObjectCollection)doc.clone();
          EntityVersioningUtil.filterVersionOrgTree(clone, pageCache.get("KEY_MODEL_ID"), splitYear[i], splitPeriod[j], orgChangeRecords);
          toFilterList.add(clone);
        }
      }
      DynamicObjectCollection result = new DynamicObjectCollection();
      List<String> tmpIds = new ArrayList<>(10);
      //将相同的组织过滤掉
      for (int i = toFilterList.size() - 1; i >= 0; i--) {
        DynamicObjectCollection tmp = toFilterList.get(i);
        tmp.forEach(d -> {
          if (!tmpIds.contains(d.getString("id"))) {
            result.add(d);
            tmpIds.add(d.getString("id"));
          }
        });
      }
      // Orders members by level and then by dseq, both ascending.
      result.sort(new Comparator<DynamicObject>() {
        @Override
        public int compare(DynamicObject o1, DynamicObject o2) {
          if (o1.getInt("level") < o2.getInt("level")) {
            return -1;
          }
          if (o1.getInt("level") == o2.getInt("level")) {
            if (o1.getInt("dseq") < o2.getInt("dseq")) return -1;
              if (o1.getInt("dseq") == o2.getInt("dseq")) {
                return 0;
              }
                return 1;
          }
          return 1;
        }
      });
      doc = result;
    }
    return doc;
  }

  @Override
  protected void setDefaultState() {
    super.setDefaultState();
    // When the Process dimension is selected, the range combo and entryentity1 are disabled.
    if ("Process".equals(this.getPageCache().get("mnumber"))) {
      this.getView().setEnable(Boolean.valueOf(false), new String[]{"memrangdecombo", "entryentity1"});
    }
  }

  @Override
  protected void afterBuildDataList(List<Map<String, String>> newmemberlist) {
    // Removes the dimension's blocked numbers from the list the base class built. Other dimensions
    // keep their list unchanged.
    switch (this.getPageCache().get("mnumber")) {
      case "Process":
        this.removeCanNotChooseMember(newmemberlist, noChooseProcess);
        break;
      case "Currency":
        this.removeCanNotChooseMember(newmemberlist, new ArrayList<>(noChooseCurrency));
        break;
      default:
        break;
    }
  }

  /**
   * Removes in place, through the iterator, every entry whose number value is in list.
   */
  private void removeCanNotChooseMember(List<Map<String, String>> newmemberlist, List<String> list) {
    Iterator<Map<String, String>> iter = newmemberlist.iterator();
    while (iter.hasNext()) {
      Map<String, String> map = iter.next();
      if (!list.contains(map.get("number"))) continue;
      iter.remove();
    }
  }

  private DynamicObjectCollection getPresetMemberDoc4Process(String dimensionid) {

    // The member entity to query is the one named in the page cache under membermodel.
    String entityName = this.getPageCache().get("membermodel");
    String selectFields = "id,name,number,parent,storagetype";
    QFilter filter1 = new QFilter("dimension", "=", dimensionid);
    QFilter filter2;
    Object openType = this.getView().getFormShowParameter().getCustomParam("opentype");
    // Without opentype the preset list bounds the query. With it, the numbers come from each
    // comma-separated adjust type, plus Process, plus EJE for the elimination type.
    if (openType == null) {
      filter2 = new QFilter("number", "in", processSelect.toArray());
    } else {
      String[] openTypes = openType.toString().split(",");
      List<String> numbers1 = new ArrayList<>(10);
      for (String openTypeTemp : openTypes) {
        AdjustTypeEnum type = AdjustTypeEnum.getAdjustTypeByVal(openTypeTemp);
        List<String> numbers = type.getNumbers();
        numbers1.addAll(numbers);
        numbers1.add("Process");
        if (type == AdjustTypeEnum.ELIM) {
          numbers1.add("EJE");
        }
      }
      filter2 = new QFilter("number", "in", numbers1.toArray());
    }
    QFilter[] filters = new QFilter[]{filter1, filter2};
    String orderBys = "level,dseq";
    DynamicObjectCollection doc = QueryServiceHelper.query(entityName, selectFields, filters, orderBys);
    // The root is the first member with parent 0 in level and dseq order. rootId stays 0 if no
    // such member was returned.
    long rootId = 0L;
    for (DynamicObject one : doc) {
      if (one.getLong("parent") != 0L) continue;
      rootId = one.getLong("id");
      break;
    }
    //父节点不在结果中的成员挂到根节点下
    int temp = 0;
    // Any member whose parent was not returned is hung on the root. The inner scan sets the parent
    // only when it reaches the last member without finding a match.
    for (DynamicObject one : doc) {
      long parentId = one.getLong("parent");
      if (parentId == 0L) continue;
      temp = 0;
      for (DynamicObject two : doc) {
        ++temp;
        if (two.getLong("id") == parentId) break;
        if (temp != doc.size()) continue;
        one.set("parent", rootId);
      }
    }
    // The returned order comes from orderByTheDataList, not from the query.
    return this.orderByTheDataList(doc);
  }

  /**
   * Rebuilds the list in processSelect order, taking the first member for each number. Members
   * whose number is not in processSelect are left out, even if an adjust type supplied them.
   */
  private DynamicObjectCollection orderByTheDataList(DynamicObjectCollection doc) {
    DynamicObjectCollection newdoc = new DynamicObjectCollection(doc.getDynamicObjectType(), null);
    for (String number : processSelect) {
      for (DynamicObject dd : doc) {
        if (!number.equals(dd.getString("number"))) continue;
        newdoc.add(dd);
        break;
      }
    }
    return newdoc;
  }

  @Override
  protected void memberNodeClick(TreeNodeEvent ev) {
    super.memberNodeClick(ev);
    String number = this.getPageCache().get("mnumber");
    switch (number) {
      case "Process": {
        // Warns and unchecks when the clicked node sits directly under tree node "0" or is EJE.
        // Other process nodes are accepted.
        if (!"0".equals(ev.getParentNodeId()) && !"EJE".equals(this.getNodeNumber(ev.getNodeId()))) break;
        this.resetTipMessage(ResManager.loadKDString("请选择明细节点。", "MultipleMemberF74AdjustPlugin_0",
            "fi-bcm-formplugin", new Object[0]), ev.getNodeId());
        break;
      }
      case "Currency": {
        // The currency check applies only when the radio field holds "10". It loads the clicked
        // member's number and refuses the noChooseCurrency members.
        String val = (String)this.getModel().getValue("radio");
        if (!"10".equals(val)) break;
        Object id = ev.getNodeId();
        if (!noChooseCurrency.contains(this.queryCurrencyMember(id).getString("number"))) break;
        this.resetTipMessage(ResManager.loadKDString("不可选择非实际币别成员。", "MultipleMemberF74AdjustPlugin_1",
            "fi-bcm-formplugin", new Object[0]), id);
        break;
      }
      default:
        break;
    }
  }

  private void resetTipMessage(String msg, Object id) {
    TreeView memberTree = (TreeView)this.getControl("membertreeap");
    // Unchecks only the clicked node, through unCheckNodeWithoutChild, before showing the tip.
    memberTree.unCheckNodeWithoutChild(String.valueOf(id));
    this.getView().showTipNotification(msg);
  }

  private DynamicObject queryCurrencyMember(Object id) {
    return BusinessDataServiceHelper.loadSingle(id, "bcm_currencymembertree", "number");
  }

  private String getNodeNumber(Object id) {
    QFilter filter = new QFilter("id", "=", id);
    // The id must exist, because the result's number is read without a null check.
    DynamicObject member = QueryServiceHelper.queryOne("bcm_processmembertree", "number", new QFilter[]{filter});
    return member.getString("number");
  }

  @Override
  protected boolean checkHasMembers(Set<Long> orgIds) {
    return true;
  }

}
