package kd.fi.bcm.formplugin.intergration.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataQueryService;
import kd.fi.bcm.business.extdata.ExtDataSaveService;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

/**
 * Links a report cell to the extension data rows (bcm_extenddata, bcm_extenddata_bus) stored under
 * the cell's members, the way ExtDataSaveService stores them.
 */
public class LinkExtDataUtil {

    private static final String[] EXT_ENTITIES = {"bcm_extenddata", "bcm_extenddata_bus"};

    /** Processes whose rows are stored under the compound "parent_org" org. */
    public static final List<String> processByAdj = ExtDataSaveService.processByAdj;

    /** The "parent_org" value the rows of the org are stored under, e.g. parent P01 and org E01 give "P01_E01". */
    public static String parent2ChildEntity(Long modelId, Long orgId) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        String org = MemberReader.findEntityMemberById(modelId, orgId).getNumber();
        return TreeStructureServiceHelper.getParentOrgBaseNumber(modelNumber, org) + "_" + org;
    }

    /** "dim:member" of each preset dimension of the model that the map holds, in dimension order, joined by '|'. */
    public static String getTotalDimStr(Map<String, String> dimMap, Long modelId) {
        List<String> parts = new ArrayList<>(16);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
            String number = dim.getString("number");
            if (SysDimensionEnum.getEnumByNumber(number) != null && dimMap.get(number) != null) {
                parts.add(number + ":" + dimMap.get(number));
            }
        }
        return String.join("|", parts);
    }

    public static boolean existExtData(String dimStr, Long modelId) {
        return getExtEntity(modelId, toDimMap(dimStr)) != null;
    }

    /** The list of the extension data rows of the cell. */
    public static ListShowParameter getLinkExtDataParameter(Long modelId, Map<String, String> dimMap, String dimStr) {
        Map<String, String> members = toDimMap(dimStr);
        dimMap.forEach(members::putIfAbsent);
        String entity = getExtEntity(modelId, members);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity == null ? EXT_ENTITIES[0] : entity);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("modelId", modelId);
        parameter.getListFilterParameter().setQFilters(getFilters(modelId, members));
        return parameter;
    }

    private static Map<String, String> toDimMap(String dimStr) {
        Map<String, String> map = new LinkedHashMap<>(16);
        for (String part : dimStr.split("\\|")) {
            int i = part.indexOf(':');
            if (i > 0) {
                map.put(part.substring(0, i), part.substring(i + 1));
            }
        }
        return map;
    }

    private static String getExtEntity(Long modelId, Map<String, String> members) {
        QFilter[] filters = getFilters(modelId, members).toArray(new QFilter[0]);
        for (String entity : EXT_ENTITIES) {
            if (QueryServiceHelper.exists(entity, filters)) {
                return entity;
            }
        }
        return null;
    }

    /** The entity is matched on the stored org, the process on its switched value. */
    private static List<QFilter> getFilters(Long modelId, Map<String, String> members) {
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("modelnumber", "=", MemberReader.findModelSNumberById(modelId)));
        members.forEach((dim, member) -> {
            SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByNumber(dim);
            if (dimEnum == SysDimensionEnum.Entity) {
                filters.add(new QFilter("org", "=", member));
            } else if (dimEnum == SysDimensionEnum.Process) {
                filters.add(new QFilter(dimEnum.getSign(), "=", ExtDataQueryService.getSwitchProcess(member)));
            } else if (dimEnum != null) {
                filters.add(new QFilter(dimEnum.getSign(), "=", member));
            }
        });
        return filters;
    }
}
