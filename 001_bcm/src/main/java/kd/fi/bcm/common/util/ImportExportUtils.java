/*
 * Parses range text for the model given at construction into a caller-supplied map, mapping each
 * dimension's short number to its number and looking each member up in the member cache; an
 * unknown member stops the whole parse with a business error.
 */
package kd.fi.bcm.common.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/** Reads member ranges of a model written as text, e.g. "E:idescendants[E01],[E02];A:[1001]". */
public class ImportExportUtils {
    private final long modelId;

    public ImportExportUtils(long modelId) {
        this.modelId = modelId;
    }

    /**
     * Fills dimension id -> member id -> {"id": range, "number", "name"} from the text: parts
     * separated by ";", each "dimension (number or short number):members", members separated by
     * ",", each an optional range prefix and the member number in brackets.
     */
    public void cutDimStr(String text, Map<Long, Map<Long, Map<String, Object>>> dimMap) {
        if (text == null || text.trim().isEmpty()) {
            // Blank text returns before any model or dimension lookup.
            return;
        }
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Map<String, String> shortToNumber = MemberReader.getDimensionShortNumber2NumberMap(modelNumber);
        for (String part : text.split(";")) {
            int colon = part.indexOf(':');
            if (colon < 0) {
                // Parts without a colon are skipped silently.
                continue;
            }
            String dim = part.substring(0, colon).trim();
            // A dimension text that is not a known short number is used as the number itself.
            String dimNumber = shortToNumber.getOrDefault(dim, dim);
            Long dimId = MemberReader.getDimensionIdByNum(modelNumber, dimNumber);
            // LinkedHashMap keeps members in the order they appear; a member seen again keeps its
            // first position but takes the later data.
            Map<Long, Map<String, Object>> members = dimMap.computeIfAbsent(dimId, k -> new LinkedHashMap<>());
            for (String item : part.substring(colon + 1).split(",")) {
                int open = item.indexOf('[');
                int close = item.indexOf(']');
                if (open < 0 || close < open) {
                    // Items without a bracketed number are skipped.
                    continue;
                }
                String number = item.substring(open + 1, close).trim();
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dimNumber, number);
                if (node == IDNumberTreeNode.NotFoundTreeNode) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s维度中不存在编码为%2$s的成员。",
                            "ImportExportUtils_0", "fi-bcm-common"), dimNumber, number));
                }
                Map<String, Object> data = new HashMap<>();
                // The text before "[" is the range prefix: "idescendants" for "idescendants[E01]",
                // empty for "[E02]"; its converted code is stored under "id".
                data.put("id", MemberRangeUtil.covertRangeNumber(item.substring(0, open)));
                data.put("number", node.getNumber());
                data.put("name", node.getName());
                members.put(node.getId(), data);
            }
        }
    }
}
