/*
 * Holds one check template in memory. The constructor takes the header fields from the first query
 * row and makes one Entry from every row. Each Entry carries the members it filters on, with ids
 * that read 0 turned into null. Its account sets and range lists start empty and are filled later
 * through setters. EntryDetailWithSign groups the ranges of one dimension sign; its number set and
 * number-to-id map are also set later. diffMode, diffAuditTrail and an entry's dc can be changed
 * after construction. The no-arg constructor gives an empty template, which NONE and the batch
 * model use for "no template".
 */
package kd.fi.bcm.business.check.model.key;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.check.entrydetail.CheckTmplEntryDetail;
import kd.fi.bcm.business.check.helper.DiffModeFormulaHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.ElimTypeEnum;

/**
 * A check template (bcm_checktmpl) of one elimination type: its header and its entries with the
 * member ranges each entry checks and eliminates.
 */
public class CheckTmpl implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Stands for "no template matches" where rows are grouped by template. */
    public static final CheckTmpl NONE = new CheckTmpl();

    private long id;
    private String number;
    private String name;
    private int elimType;
    /**
     * Read from the header but changeable through setDiffMode, so a later read may differ from the
     * stored template.
     */
    private int diffMode;
    private String diffModeFormula;
    private String checkconfig;
    private boolean singleDc;
    private boolean groupDC;
    private String linkage;
    private long templatecatalogId;
    /**
     * Never set by the constructor. It stays null until setDiffAuditTrail is called.
     */
    private Long diffAuditTrail;
    /**
     * Holds one entry per query row, in row order.
     */
    private final List<Entry> entries = new ArrayList<>(10);

    /**
     * Leaves ids and flags at 0 or false, strings null and the entry list empty.
     */
    public CheckTmpl() {
    }

    /**
     * Builds the template from its query rows (one per entry, with the header fields repeated),
     * as selected by the check context.
     */
    public CheckTmpl(String elimTypeNumber, List<DynamicObject> rows) {
        // rows must hold at least one row. The header fields come only from the first row, and the
        // other rows are read only as entries.
        DynamicObject head = rows.get(0);
        this.elimType = head.getInt("elimtype");
        // When the header's elimtype reads 0, the type is taken from the ElimTypeEnum constant
        // whose number equals elimTypeNumber. If no constant matches, it stays 0.
        if (this.elimType == 0) {
            for (ElimTypeEnum type : ElimTypeEnum.values()) {
                if (type.getNumber().equals(elimTypeNumber)) {
                    this.elimType = type.getValue();
                }
            }
        }
        this.id = head.getLong("id");
        this.number = head.getString("number");
        this.name = head.getString("name");
        this.diffMode = head.getInt("diffmode");
        this.diffModeFormula = head.getString("diffmodeformula");
        this.checkconfig = head.getString("checkconfig");
        this.singleDc = head.getBoolean("issingledc");
        // Only the exact string "1" in balance turns on group balancing. Null or any other value
        // leaves it off.
        this.groupDC = "1".equals(head.getString("balance"));
        this.linkage = head.getString("islinkage");
        // Reads the catalog id through the nested field path on the same head row.
        this.templatecatalogId = head.getLong("templatecatalog.id");
        // Every row becomes an entry, the first included, so the header row is also the first
        // entry.
        for (DynamicObject row : rows) {
            entries.add(new Entry(row));
        }
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public int getElimType() {
        return elimType;
    }

    public int getDiffMode() {
        return diffMode;
    }

    public void setDiffMode(int diffMode) {
        this.diffMode = diffMode;
    }

    public String getDiffModeFormula() {
        return diffModeFormula;
    }

    /** The difference formula resolved for the check run. */
    public String getResolvedFormula() {
        // The formula is resolved again on every call and is not cached.
        return DiffModeFormulaHelper.resolveFormulaForCheckCtx(diffModeFormula);
    }

    public String getCheckconfig() {
        return checkconfig;
    }

    public boolean isSingleDc() {
        return singleDc;
    }

    /** Rows are balanced by group instead of by the accounts' debit/credit side. */
    public boolean isGroupDC() {
        return groupDC;
    }

    /** How linkage entries are created: 0 manually, 1 automatically, anything else as common adjustments. */
    public int isLinkage() {
        // A null or empty value counts as 0. Any other text is parsed as an integer, so "2" gives
        // 2, and non-numeric text makes Integer.parseInt throw NumberFormatException.
        return linkage == null || linkage.isEmpty() ? 0 : Integer.parseInt(linkage);
    }

    public long getTemplatecatalogId() {
        return templatecatalogId;
    }

    public Long getDiffAuditTrail() {
        return diffAuditTrail;
    }

    public void setDiffAuditTrail(Long diffAuditTrail) {
        this.diffAuditTrail = diffAuditTrail;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    /** One line of the template: the dimension members it takes rows of, and how it eliminates. */
    public static class Entry implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Taken from the tmplentryid column, not from id, which on the same row holds the template
         * id.
         */
        private final Long entryId;
        private final int seq;
        private final boolean diffitem;
        /**
         * Not final, unlike elimDc, because setDc can change it after construction.
         */
        private int dc;
        private final int elimDc;
        private final Long changetype;
        private final String changetypeNumber;
        private final Long elimChangetype;
        private final String elimChangetypeNumber;
        private final Long rule;
        private final String ruleNumber;
        private final Long datasort;
        private final String datasortNumber;
        private final Long mycompany;
        private final String mycompanyNumber;
        /**
         * Entries start with empty account sets and range lists. The constructor never fills them;
         * setters replace them as a whole.
         */
        private Set<String> accountNumbers = new HashSet<>();
        private Set<String> elimAccountNumbers = new HashSet<>();
        private List<EntryDetailWithSign> dims = new ArrayList<>();
        private List<EntryDetailWithSign> elimDims = new ArrayList<>();

        public Entry(DynamicObject row) {
            // Each row carries one entry's fields alongside the repeated header.
            this.entryId = row.getLong("tmplentryid");
            this.seq = row.getInt("seq");
            this.diffitem = row.getBoolean("diffitem");
            this.dc = row.getInt("dc");
            this.elimDc = row.getInt("elimdc");
            // Ids go through idOrNull, while member numbers are read from the columns named by the
            // dimension constants. The elim variants put "elim" in front of the column name.
            this.changetype = idOrNull(row, "changetypeid");
            this.changetypeNumber = row.getString(PresetConstant.CHANGETYPE_DIM);
            this.elimChangetype = idOrNull(row, "elimchangetypeid");
            this.elimChangetypeNumber = row.getString("elim" + PresetConstant.CHANGETYPE_DIM);
            this.rule = idOrNull(row, "multigaapid");
            this.ruleNumber = row.getString(PresetConstant.RULE_DIM);
            this.datasort = idOrNull(row, "datasortid");
            this.datasortNumber = row.getString(PresetConstant.DATASORT_DIM);
            this.mycompany = idOrNull(row, "mycompanyid");
            this.mycompanyNumber = row.getString(PresetConstant.MYCOMPANY_DIM);
        }

        /**
         * Maps 0 to null and keeps any other value. For example, changetypeid 0 gives null and 15
         * gives 15, so an unset member is tested with null.
         */
        private static Long idOrNull(DynamicObject row, String field) {
            long id = row.getLong(field);
            return id == 0L ? null : id;
        }

        public Long getEntryId() {
            return entryId;
        }

        public int getSeq() {
            return seq;
        }

        public boolean isDiffitem() {
            return diffitem;
        }

        public int getDc() {
            return dc;
        }

        public void setDc(int dc) {
            this.dc = dc;
        }

        public int getElimDc() {
            return elimDc;
        }

        public Long getChangetype() {
            return changetype;
        }

        public String getChangetypeNumber() {
            return changetypeNumber;
        }

        public Long getElimChangetype() {
            return elimChangetype;
        }

        public String getElimChangetypeNumber() {
            return elimChangetypeNumber;
        }

        public Long getRule() {
            return rule;
        }

        public String getRuleNumber() {
            return ruleNumber;
        }

        public Long getDatasort() {
            return datasort;
        }

        public String getDatasortNumber() {
            return datasortNumber;
        }

        public Long getMycompany() {
            return mycompany;
        }

        public String getMycompanyNumber() {
            return mycompanyNumber;
        }

        public Set<String> getAccountNumbers() {
            return accountNumbers;
        }

        public void setAccountNumbers(Set<String> accountNumbers) {
            this.accountNumbers = accountNumbers;
        }

        public Set<String> getElimAccountNumbers() {
            return elimAccountNumbers;
        }

        public void setElimAccountNumbers(Set<String> elimAccountNumbers) {
            this.elimAccountNumbers = elimAccountNumbers;
        }

        public List<EntryDetailWithSign> getDims() {
            return dims;
        }

        public void setDims(List<EntryDetailWithSign> dims) {
            this.dims = dims;
        }

        public List<EntryDetailWithSign> getElimDims() {
            return elimDims;
        }

        public void setElimDims(List<EntryDetailWithSign> elimDims) {
            this.elimDims = elimDims;
        }
    }

    /** The member ranges an entry gives one dimension (its sign), resolved to member numbers. */
    public static class EntryDetailWithSign implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String sign;
        private final List<CheckTmplEntryDetail> details;
        /**
         * The constructor keeps only the sign and the given details list, by reference. The number
         * set and the map start empty and are replaced through their setters.
         */
        private Set<String> numberSet = new HashSet<>();
        private Map<String, Pair<Boolean, Long>> numberIdMap = new HashMap<>();

        public EntryDetailWithSign(String sign, List<CheckTmplEntryDetail> details) {
            this.sign = sign;
            this.details = details;
        }

        public String getSign() {
            return sign;
        }

        public List<CheckTmplEntryDetail> getDetails() {
            return details;
        }

        public Set<String> getNumberSet() {
            return numberSet;
        }

        public void setNumberSet(Set<String> numberSet) {
            this.numberSet = numberSet;
        }

        /** Member number to (is leaf, member id). */
        public Map<String, Pair<Boolean, Long>> getNumberIdMap() {
            return numberIdMap;
        }

        public void setNumberIdMap(Map<String, Pair<Boolean, Long>> numberIdMap) {
            this.numberIdMap = numberIdMap;
        }
    }
}
