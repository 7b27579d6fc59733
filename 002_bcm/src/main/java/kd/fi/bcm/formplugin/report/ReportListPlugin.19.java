package kd.fi.bcm.formplugin.report;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.io.Serializable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList {

    private PairList<String, String> getExportPageInfo() {
        // The entity is taken from the node id cached under "entityselectedNodeId", not from the
        // model, so it depends on what was last stored there.
        Long orgId = LongUtil.toLong(getPageCache().get("entityselectedNodeId"));
        IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(getModelNum(), orgId);
        // Pairs are added in display order: model name, entity, scenario, year, period, currency.
        // Every model field read below is expected to be filled.
        PairList<String, String> pageInfo = new PairList<>();
        pageInfo.add(Pair.onePair(ResManager.loadKDString("体系", "ReportListPlugin_111", "fi-bcm-formplugin", new Object[0]), ((DynamicObject) this.getModel().getValue("model")).getString("name")));
        pageInfo.add(Pair.onePair(DimTypesEnum.ENTITY.getName(), entityMember.getName()));
        pageInfo.add(Pair.onePair(DimTypesEnum.SCENARIO.getName(), ((DynamicObject) this.getModel().getValue("scenario")).getString("name")));
        pageInfo.add(Pair.onePair(DimTypesEnum.YEAR.getName(), ((DynamicObject) this.getModel().getValue("year")).getString("name")));
        pageInfo.add(Pair.onePair(DimTypesEnum.PERIOD.getName(), ((DynamicObject) this.getModel().getValue("period")).getString("name")));
        pageInfo.add(Pair.onePair(DimTypesEnum.CURRENCY.getName(), ((DynamicObject) this.getModel().getValue("currency")).getString("name")));
        return pageInfo;
    }

    private static Long templateIdOf(DynamicObject t) {
        // Reads the id through the "template" reference path.
        return t.getLong("template.id");
    }

    private static Long primaryKeyOf(ListSelectedRow r) {
        // The cast assumes every list row's primary key is a Long; any other key type throws
        // ClassCastException here.
        return (Long) r.getPrimaryKeyValue();
    }

    /**
     * Tab页签分类对象
     *
     */
    static class TabInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Tab的id
         */
        @JsonProperty
        private long id;

        /**
         * Tab的名称
         */
        @JsonProperty
        private String name;

        /**
         * Defaults to true, so both label-only constructors keep the root selected and leave id at
         * 0.
         */
        @JsonProperty
        private boolean isSelcectRoot = true;


        TabInfo() {
            this.name = ResManager.loadKDString("模板分类", "ReportListPlugin_0", "fi-bcm-formplugin", new Object[0]);
        }

        TabInfo(boolean isCt) {
            this.name = isCt ? ResManager.loadKDString("套表", "ReportListPlugin_98", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("模板分类", "ReportListPlugin_0", "fi-bcm-formplugin", new Object[0]);
        }

        TabInfo(long id, String name, boolean isSelcectRoot) {
            this.id = id;
            this.name = name;
            this.isSelcectRoot = isSelcectRoot;
        }

        public static long getSerialVersionUID() {
            // Must stay equal to serialVersionUID.
            return (long) 1;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isSelcectRoot() {
            return isSelcectRoot;
        }

        public void setSelcectRoot(boolean selcectRoot) {
            isSelcectRoot = selcectRoot;
        }
    }
}
