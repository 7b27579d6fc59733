package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * The data type of a report cell: the type of the first of its members (the cell's own, then the page
 * and view point members) whose dimension gives it one other than the default. The members' types are
 * kept per dimension in the page cache or the thread.
 */
public class CellDataTypeUtil {

    private static final String CACHE_KEY = "DataTypeAcctCacheKey";
    private static final String USER_DEFINED_KEY = "celldatatype_userdefineddims";

    /** The type of the cell with those members (dimension number -> member number). */
    public static DataTypeEnum getCellDataType(long modelId, Map<String, String> dimMembers, Map<String, DataTypeAcctCacheInfo> cachemap) {
        for (Map.Entry<String, String> e : dimMembers.entrySet()) {
            String member = e.getValue();
            DataTypeAcctCacheInfo info = cachemap.get(e.getKey());
            if (member != null && info != null) {
                DataTypeEnum type = info.getMemberDataTypeEnum(e.getKey(), member);
                if (type != DataTypeEnum.DEFAULT) {
                    return type;
                }
            }
        }
        return DataTypeEnum.DEFAULT;
    }

    /** The same, with the members' types cached in the page cache. */
    public static DataTypeEnum getCellDataType(Long modelId, IPageCache pageCache, Map<String, String> dimMembers,
            Map<String, DataTypeAcctCacheInfo> cachemap) {
        if (cachemap.isEmpty()) {
            cachemap.putAll(getDataTypeCache(pageCache));
        }
        return getCellDataType(modelId.longValue(), dimMembers, cachemap);
    }

    /** The type of a cell of the report, from its own members and the report's page and view point members. */
    public static DataTypeEnum getCellDataType(long modelId, Cell cell, IPageCache pageCache, SpreadManager spread,
            HashMap<String, DataTypeAcctCacheInfo> cachemap) {
        Map<String, String> members = new LinkedHashMap<>(cell.getMemberFromUserObjectDimNumbers());
        getSpreadModelAllFilterDimNumbers(spread).forEach(members::putIfAbsent);
        return getCellDataType(modelId, pageCache, members, cachemap);
    }

    /** The same, with the members' types cached in the thread. */
    public static DataTypeEnum getCellDataTypeThreadCache(long modelId, Map<String, String> dimMembers,
            HashMap<String, DataTypeAcctCacheInfo> cachemap) {
        if (cachemap.isEmpty()) {
            cachemap.putAll(getDataTypeThreadCache(modelId));
        }
        return getCellDataType(modelId, dimMembers, cachemap);
    }

    public static HashMap<String, DataTypeAcctCacheInfo> getDataTypeThreadCache(long modelId) {
        HashMap<String, DataTypeAcctCacheInfo> map = ThreadCache.get(CACHE_KEY + modelId);
        return map == null ? new HashMap<>() : map;
    }

    public static void cacheDataTypeInfo2Thread(long modelId, HashMap<String, DataTypeAcctCacheInfo> cachemap) {
        ThreadCache.put(CACHE_KEY + modelId, cachemap);
    }

    public static HashMap<String, DataTypeAcctCacheInfo> getDataTypeCache(IPageCache pageCache) {
        String serial = pageCache.get(CACHE_KEY);
        if (serial == null || serial.isEmpty()) {
            return new HashMap<>();
        }
        return ObjectSerialUtil.deSerializedBytes(serial);
    }

    public static void cacheDataTypeInfo(IPageCache pageCache, HashMap<String, DataTypeAcctCacheInfo> cachemap) {
        pageCache.put(CACHE_KEY, ObjectSerialUtil.toByteSerialized(cachemap));
    }

    /** Dimension number -> member number of the report's view point and page members. */
    public static Map<String, String> getSpreadModelAllFilterDimNumbers(SpreadManager spread) {
        Map<String, String> members = new LinkedHashMap<>();
        FilterView filter = spread.getFilter();
        if (filter == null) {
            return members;
        }
        List<IDimMember> all = new ArrayList<>();
        if (filter.getViewPointDomain() != null) {
            all.addAll(filter.getViewPointDomain().getAllMembers());
        }
        if (filter.getPageDomain() != null) {
            all.addAll(filter.getPageDomain().getAllMembers());
        }
        for (IDimMember m : all) {
            if (m != null && m.getDimension() != null) {
                members.putIfAbsent(m.getDimension().getNumber(), m.getNumber());
            }
        }
        return members;
    }

    /** The numbers of the model's user-defined dimensions, read once per page. */
    public static List<String> getUserDefined(long modelId, IPageCache pageCache) {
        String key = USER_DEFINED_KEY + "_" + modelId;
        String cached = pageCache.get(key);
        List<String> dims = new ArrayList<>();
        if (cached == null) {
            for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number",
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter("membermodel", "=", "bcm_userdefinedmembertree")}, "dseq")) {
                dims.add(dim.getString("number"));
            }
            pageCache.put(key, String.join(",", dims));
            return dims;
        }
        for (String d : cached.split(",")) {
            if (!d.isEmpty()) {
                dims.add(d);
            }
        }
        return dims;
    }
}
