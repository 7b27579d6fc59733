/*
 * Holds a static registry of base-data sources offered for dimension import. Each BaseDataSource
 * pairs an index string and a localized name with a data entity number and a group entity number.
 * The static block fills the default set with indexes 0 to 15 and the extension set with 16 and
 * 17, then merges both into sourceList. Lookups by entity number or index scan that merged set.
 * ORG_FILTER and IC_SOURCE are entity-number subsets checked by the predicates at the end.
 */
package kd.fi.bcm.formplugin.dimension.imp;

import com.google.common.collect.Sets;

import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.formplugin.dimension.vo.BaseDataSource;

/**
 * 维度导入helper
 *
 */
public class DimensionImportHelper {
    /**
     * Entity number of source 12; isAssistantData compares against it.
     */
    public static final String ASSISTANT_DATA = "bos_assistantdata_detail";
    public static final String BD_CUSTOMER = "bd_customer";
    public static final String BD_SUPPLIER = "bd_supplier";
    public static final String BD_MATERIAL = "bd_material";
    public static final String BD_BIZ_PARTNER = "bd_bizpartner";
    public static final String BD_CURRENCY = "bd_currency";
    public static final String BOS_ORG = "bos_org";
    public static final String BD_ACCOUNT_VIEW = "bd_accountview";
    //使用了机构数据隔离的基础资料
    public static Set<String> ORG_FILTER = Sets.newHashSet(BD_MATERIAL, BD_CUSTOMER, BD_SUPPLIER);

    /**
     * Sources grouped as customer, supplier and business partner entities.
     */
    public static final Set<String> IC_SOURCE = Sets.newHashSet(BD_CUSTOMER, BD_SUPPLIER, BD_BIZ_PARTNER);
    /**
     * 数据源
     */
    private static final Set<BaseDataSource> sourceList = new TreeSet<>();

    /**
     * 默认数据源
     */
    private static final Set<BaseDataSource> defaultSourceList = new TreeSet<>();

    /**
     * 个性化数据源
     */
    private static final Set<BaseDataSource> extSourceList = new TreeSet<>();
    
    static {
        //默认数据源及成员类
        defaultSourceList.add(new BaseDataSource("0", ResManager.loadKDString("\u7269\u6599", "DefinedImpSourceEnum_0", "fi-bcm-common"), BD_MATERIAL, "bd_materialgroup"));
        // The fourth argument is the group entity, such as bd_materialgroup above; this source and
        // several after it pass an empty one.
        defaultSourceList.add(new BaseDataSource("1", ResManager.loadKDString("\u5546\u52a1\u4f19\u4f34", "DefinedImpSourceEnum_1", "fi-bcm-common"), BD_BIZ_PARTNER, ""));
        defaultSourceList.add(new BaseDataSource("2", ResManager.loadKDString("\u5ba2\u6237", "DefinedImpSourceEnum_2", "fi-bcm-common"), BD_CUSTOMER, "bd_customergroup"));
        defaultSourceList.add(new BaseDataSource("3", ResManager.loadKDString("\u4f9b\u5e94\u5546", "DefinedImpSourceEnum_3", "fi-bcm-common"), BD_SUPPLIER, "bd_suppliergroup"));
        defaultSourceList.add(new BaseDataSource("4", ResManager.loadKDString("\u91d1\u878d\u673a\u6784", "DefinedImpSourceEnum_4", "fi-bcm-common"), "bd_finorginfo", ""));
        defaultSourceList.add(new BaseDataSource("5", ResManager.loadKDString("\u884c\u540d\u884c\u53f7", "DefinedImpSourceEnum_5", "fi-bcm-common"), "bd_bebank", ""));
        defaultSourceList.add(new BaseDataSource("6", ResManager.loadKDString("\u7ed3\u7b97\u65b9\u5f0f", "DefinedImpSourceEnum_6", "fi-bcm-common"), "bd_settlementtype", ""));
        defaultSourceList.add(new BaseDataSource("7", ResManager.loadKDString("\u56fd\u5bb6", "DefinedImpSourceEnum_7", "fi-bcm-common"), "bd_country", ""));
        defaultSourceList.add(new BaseDataSource("8", ResManager.loadKDString("\u884c\u653f\u533a\u5212", "DefinedImpSourceEnum_8", "fi-bcm-common"), "bd_admindivision", ""));
        defaultSourceList.add(new BaseDataSource("9", ResManager.loadKDString("\u5e01\u522b", "DefinedImpSourceEnum_9", "fi-bcm-common"), BD_CURRENCY, ""));
        defaultSourceList.add(new BaseDataSource("10", ResManager.loadKDString("\u6c47\u7387", "DefinedImpSourceEnum_10", "fi-bcm-common"), "bd_exratetable", ""));
        defaultSourceList.add(new BaseDataSource("11", ResManager.loadKDString("\u9879\u76ee", "DefinedImpSourceEnum_11", "fi-bcm-common"), "bd_project", ""));
        defaultSourceList.add(new BaseDataSource("12", ResManager.loadKDString("\u8f85\u52a9\u8d44\u6599", "DefinedImpSourceEnum_12", "fi-bcm-common"), ASSISTANT_DATA, "bos_assistantdatagroup"));
        defaultSourceList.add(new BaseDataSource("13", ResManager.loadKDString("\u8ba1\u91cf\u5355\u4f4d", "DefinedImpSourceEnum_13", "fi-bcm-common"), "bd_measureunits", ""));
        defaultSourceList.add(new BaseDataSource("14", ResManager.loadKDString("\u79d1\u76ee", "DefinedImpSourceEnum_14", "fi-bcm-common"), BD_ACCOUNT_VIEW, ""));
        defaultSourceList.add(new BaseDataSource("15", ResManager.loadKDString("\u7ec4\u7ec7", "DefinedImpSourceEnum_15", "fi-bcm-common"), BOS_ORG, ""));

        //个性化数据源及成员类
        extSourceList.add(new BaseDataSource("16", ResManager.loadKDString("\u804c\u5458", "DefinedImpSourceEnum_16", "fi-bcm-common"), "bos_user", ""));
        // Kept in their own set so getExtSource can return the two extension sources apart from
        // the defaults.
        extSourceList.add(new BaseDataSource("17", ResManager.loadKDString("\u7f51\u94f6\u8d26\u53f7", "DefinedImpSourceEnum_17", "fi-bcm-common"), "am_accountbank", ""));

        //汇总
        sourceList.addAll(defaultSourceList);
        // Because these sets are TreeSets, BaseDataSource must be comparable. Their order follows
        // its compareTo rather than insertion order, and two entries that compare equal are stored
        // once.
        sourceList.addAll(extSourceList);
    }

    /**
     * Returns the shared static set itself, so a caller that changes it changes every later
     * lookup.
     */
    public static Set<BaseDataSource> getAllBaseDataSource() {
        return sourceList;
    }

    public static Set<BaseDataSource> getDefaultSource() {
        return defaultSourceList;
    }

    public static Set<BaseDataSource> getExtSource() {
        return extSourceList;
    }


    /**
     * 通过关联实体获取关联lookup的序号
     *
     * @param entityNum 基础资料标识
     * @return 序号
     */
    public static String getIndex(String entityNum) {
        // Linear scan of the merged set that returns the first match in its ordering. For example,
        // bd_customer yields "2". An unknown or null entity number matches nothing and yields
        // null.
        BaseDataSource baseDataSource = getAllBaseDataSource().stream().filter(
                f -> f.getEntityNum().equals(entityNum))
                .findFirst().orElse(null);
        if (baseDataSource != null) {
            return baseDataSource.getIndex();
        }
        return null;
    }

    /**
     * 通过序号获取数据源
     *
     * @param index 序号
     * @return 数据源，未找到时返回序号为2的数据源
     */
    public static BaseDataSource getSourceByIndex(String index) {
        BaseDataSource baseDataSource = getAllBaseDataSource().stream().filter(
                f -> f.getIndex().equals(index))
                .findFirst().orElse(null);
        if (baseDataSource != null) {
            return baseDataSource;
        }
        // Fallback for unknown indexes. For example, "99" returns the customer source, index 2.
        // The get() cannot fail here because the static block always adds index 2.
        return getAllBaseDataSource().stream().filter(f -> f.getIndex().equals("2")).findFirst().get();
    }

    public static boolean isOrgFilter(String source) {
        // True only for bd_material, bd_customer and bd_supplier, the entity numbers placed in
        // ORG_FILTER.
        return ORG_FILTER.contains(source);
    }

    public static boolean isAssistantData(String source) {
        // The constant is the receiver of equals, so a null source returns false instead of
        // throwing.
        return ASSISTANT_DATA.equals(source);
    }
}
