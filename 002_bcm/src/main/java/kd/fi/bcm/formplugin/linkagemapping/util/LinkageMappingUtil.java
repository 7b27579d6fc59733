package kd.fi.bcm.formplugin.linkagemapping.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * The linkage marks of the templates of a model: each cell whose members an entry of an enabled
 * linkage mapping hits keeps the entry ids ("linkageIds"), and cell B2 of each sheet keeps the ids of
 * all entries that may apply to the template ("linkageIdsMay"); the adjustment sheets read both.
 */
public class LinkageMappingUtil {

    private static final String LINKAGE_IDS = "linkageIds";
    private static final String LINKAGE_IDS_MAY = "linkageIdsMay";

    private LinkageMappingUtil() {
    }

    /** Removes the linkage marks from every template of the model. */
    public static void clearAllLinkTag(long modelId) {
        DynamicObject[] templates = loadTemplates(modelId, null);
        for (DynamicObject template : templates) {
            SpreadManager sm = toSpreadManager(template);
            if (sm != null) {
                clearTags(sm);
                template.set("data", JsonSerializerUtil.toJson(sm));
            }
        }
        SaveServiceHelper.save(templates);
    }

    /**
     * Marks the given templates of the model (all of them when templateIds is null) anew from the
     * enabled linkage mappings: an entry applies to its own template, or to every template when it
     * names none.
     */
    public static void setLinkTag(long modelId, Set<Long> templateIds) {
        DynamicObject[] templates = loadTemplates(modelId, templateIds);
        if (templates.length == 0) {
            return;
        }
        List<Long> linkageIds = LinkageMappingServiceHelper.queryEnableIdsByModelid(modelId);
        DynamicObjectCollection entries = linkageIds.isEmpty() ? new DynamicObjectCollection()
                : LinkageMappingServiceHelper.queryByIds(linkageIds);
        Map<String, String> userDefinedDim = LinkageMappingServiceHelper.getUserDefinedDim(modelId);
        for (DynamicObject template : templates) {
            SpreadManager sm = toSpreadManager(template);
            if (sm == null) {
                continue;
            }
            clearTags(sm);
            long templateId = template.getLong("id");
            List<DynamicObject> applicable = new ArrayList<>();
            for (DynamicObject entry : entries) {
                long entryTemplate = entry.getLong("entryentity.template.id");
                if (entryTemplate == 0L || entryTemplate == templateId) {
                    applicable.add(entry);
                }
            }
            if (!applicable.isEmpty()) {
                for (int i = 0; i < sm.getBook().getSheetCount(); i++) {
                    markSheet(modelId, userDefinedDim, sm.getBook().getSheet(i), applicable);
                }
            }
            template.set("data", JsonSerializerUtil.toJson(sm));
        }
        SaveServiceHelper.save(templates);
    }

    private static void markSheet(long modelId, Map<String, String> userDefinedDim, Sheet sheet, List<DynamicObject> entries) {
        Set<String> mayIds = new LinkedHashSet<>();
        Map<String, Set<String>> numbersCache = new HashMap<>(16);
        for (DynamicObject entry : entries) {
            String entryId = Long.toString(entry.getLong("entryentity.id"));
            mayIds.add(entryId);
            sheet.iteratorCells(cell -> {
                if (isHit(modelId, userDefinedDim, cell, entry, entryId, numbersCache)) {
                    Object ids = cell.getUserObject(LINKAGE_IDS);
                    cell.setUserObject(LINKAGE_IDS, ids == null || ids.toString().isEmpty() ? entryId : ids + "," + entryId);
                }
            });
        }
        sheet.getCell(1, 1).setUserObject(LINKAGE_IDS_MAY, String.join(",", mayIds));
    }

    /**
     * A data cell is hit when, for each of its members of the account, intercompany, change type,
     * my company or a user-defined dimension, the entry's members of that dimension hold it.
     */
    private static boolean isHit(long modelId, Map<String, String> userDefinedDim, Cell cell, DynamicObject entry,
            String entryId, Map<String, Set<String>> numbersCache) {
        if (!cell.isMdDataDomain()) {
            return false;
        }
        List<IDimMember> members = cell.getMemberFromUserObject();
        if (members == null || members.isEmpty()) {
            return false;
        }
        for (IDimMember member : members) {
            String number = member.getDimension().getNumber();
            if (DimTypesEnum.ACCOUNT.getNumber().equals(number) || DimTypesEnum.INTERCOMPANY.getNumber().equals(number)
                    || DimTypesEnum.CHANGETYPE.getNumber().equals(number) || DimTypesEnum.MYCOMPANY.getNumber().equals(number)
                    || userDefinedDim.containsKey(number)) {
                Set<String> numbers = numbersCache.computeIfAbsent(entryId + "|" + number,
                        k -> LinkageMappingServiceHelper.getRowColLinkMemNumbers(modelId, userDefinedDim, number, number, entry));
                if (!numbers.contains(member.getNumber())) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void clearTags(SpreadManager sm) {
        for (int i = 0; i < sm.getBook().getSheetCount(); i++) {
            sm.getBook().getSheet(i).iteratorCells(cell -> {
                cell.removeUserObject(LINKAGE_IDS);
                cell.removeUserObject(LINKAGE_IDS_MAY);
            });
        }
    }

    private static SpreadManager toSpreadManager(DynamicObject template) {
        String data = template.getString("data");
        return data == null || data.isEmpty() ? null : JsonSerializerUtil.toSpreadManager(data);
    }

    private static DynamicObject[] loadTemplates(long modelId, Set<Long> templateIds) {
        QFilter filter = new QFilter("model", "=", modelId);
        if (templateIds != null) {
            filter.and(new QFilter("id", "in", templateIds));
        }
        return BusinessDataServiceHelper.load("bcm_templateentity", "id, data", filter.toArray());
    }
}
