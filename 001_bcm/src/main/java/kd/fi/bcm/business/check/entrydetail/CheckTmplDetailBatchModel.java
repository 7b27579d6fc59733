/*
 * Gathers the entry rows of the check templates by elimination type and template number, then
 * reads all their member ranges at once. The order is: addEntryInfo for each template, then
 * initCheckTmplDetailModels, then the lookups. Before init, the two range maps are empty, so
 * getDetailByEntryAndDimKey returns empty lists. getCheckImpl builds a CheckTmpl from the stored
 * rows. The range maps are keyed by entry id alone, so ranges from every added template share one
 * lookup space.
 */
package kd.fi.bcm.business.check.entrydetail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The check templates of a run, loaded together: the entry rows of each template by elimination
 * type and number, and the member ranges (detailscope, elimdetailscope) of every entry, read in
 * one batch before the templates are built.
 */
public class CheckTmplDetailBatchModel {

    /**
     * Elimination type, then template number, then that template's entry rows. Both levels keep
     * insertion order. Adding the same type and number again replaces the rows stored earlier.
     */
    private final Map<String, Map<String, List<DynamicObject>>> entryInfos = new LinkedHashMap<>(16);
    /** Entry id to its member ranges; elim ranges and check ranges kept apart. */
    private final Map<Long, List<CheckTmplEntryDetail>> details = new HashMap<>(64);
    private final Map<Long, List<CheckTmplEntryDetail>> elimDetails = new HashMap<>(64);

    public void addEntryInfo(String elimType, String tmplNumber, List<DynamicObject> entryRows) {
        entryInfos.computeIfAbsent(elimType, k -> new LinkedHashMap<>(16)).put(tmplNumber, entryRows);
    }

    public boolean isEmpty() {
        return entryInfos.isEmpty();
    }

    /** Reads the member ranges of every entry of every added template. */
    public void initCheckTmplDetailModels() {
        // The template ids are the "id" field of every stored row. Rows of one template repeat the
        // same id, and the set keeps it only once.
        Set<Long> tmplIds = new HashSet<>(16);
        entryInfos.values().forEach(m -> m.values().forEach(rows -> rows.forEach(r -> tmplIds.add(r.getLong("id")))));
        // When no rows were added, nothing is loaded and both range maps stay empty.
        if (tmplIds.isEmpty()) {
            return;
        }
        // One load covers every template. It selects only the model and the two range collections
        // of each entry, which is all toDetail needs.
        DynamicObject[] tmpls = BusinessDataServiceHelper.load("bcm_checktmpl",
                "id,model,entryentity,entryentity.detailscope,entryentity.elimdetailscope",
                new QFilter("id", "in", tmplIds).toArray());
        for (DynamicObject tmpl : tmpls) {
            // The model field may arrive as a loaded object or as a plain id. Either way it
            // resolves to the model number used for member lookups.
            Object model = tmpl.get("model");
            String modelNumber = MemberReader.findModelNumberById(model instanceof DynamicObject
                    ? ((DynamicObject) model).getLong("id") : model);
            for (DynamicObject entry : tmpl.getDynamicObjectCollection("entryentity")) {
                long entryId = entry.getLong("id");
                List<CheckTmplEntryDetail> list = new ArrayList<>(8);
                for (DynamicObject row : entry.getDynamicObjectCollection("detailscope")) {
                    list.add(toDetail(modelNumber, entryId, row, ""));
                }
                // Every loaded entry gets a list, even an empty one. The same happens for
                // elimDetails below.
                details.put(entryId, list);
                List<CheckTmplEntryDetail> elimList = new ArrayList<>(8);
                for (DynamicObject row : entry.getDynamicObjectCollection("elimdetailscope")) {
                    elimList.add(toDetail(modelNumber, entryId, row, "elim"));
                }
                elimDetails.put(entryId, elimList);
            }
        }
    }

    /**
     * Reads the same fields from both collections; for the elim collection, "elim" is put in front
     * of each field name. For example, prefix "elim" reads elimsign, elimmemberid, elimdimension
     * and elimscope. Only a non-empty prefix marks the result as an elim range.
     */
    private static CheckTmplEntryDetail toDetail(String modelNumber, long entryId, DynamicObject row, String prefix) {
        String sign = row.getString(prefix + "sign");
        long memberId = row.getLong(prefix + "memberid");
        Object dimension = row.get(prefix + "dimension");
        // The dimension field may be a loaded object or a bare id, so both forms are read.
        long dimensionId = dimension instanceof DynamicObject ? ((DynamicObject) dimension).getLong("id")
                : row.getLong(prefix + "dimension");
        // The sign elimaccounttree is looked up in the account member tree. Every other sign gets
        // its entity from CheckUtil.
        String entity = "elimaccounttree".equals(sign) ? "bcm_accountmembertree" : CheckUtil.getEntityBySign(sign);
        IDNumberTreeNode member = MemberReader.findMemberById(modelNumber, entity, memberId);
        // A member id not found in that tree is treated as a custom property value. The range is
        // marked cust and gets a null number.
        boolean cust = member == IDNumberTreeNode.NotFoundTreeNode;
        return new CheckTmplEntryDetail(entryId, sign, memberId, cust ? null : member.getNumber(),
                row.getInt(prefix + "scope"), cust, dimensionId, !prefix.isEmpty());
    }

    /** The template of that elimination type and number, built from its entry rows. */
    public CheckTmpl getCheckImpl(String elimType, String tmplNumber) {
        // An unknown elimination type or template number, or an empty row list, gives a bare
        // template with no entries rather than null.
        List<DynamicObject> rows = entryInfos.getOrDefault(elimType, Collections.emptyMap()).get(tmplNumber);
        return rows == null || rows.isEmpty() ? new CheckTmpl() : new CheckTmpl(elimType, rows);
    }

    /** The ranges of one entry whose sign is dimKey, from the elim ranges when isElim. */
    public List<CheckTmplEntryDetail> getDetailByEntryAndDimKey(String elimType, String tmplNumber, Long entryId,
            String dimKey, boolean isElim) {
        // The entry id alone selects the list. An entry with no ranges, or a call made before
        // init, gives an empty list.
        List<CheckTmplEntryDetail> all = (isElim ? elimDetails : details).getOrDefault(entryId, Collections.emptyList());
        List<CheckTmplEntryDetail> result = new ArrayList<>(4);
        for (CheckTmplEntryDetail detail : all) {
            // Only ranges whose sign equals dimKey exactly are kept. A new list is built on each
            // call, so callers may modify it.
            if (dimKey.equals(detail.getSign())) {
                result.add(detail);
            }
        }
        return result;
    }
}
