/*
 * Evaluates a rule script in a fresh Rhino scope on every eval call, and the script's globals call
 * back into this host. v reads cells and run writes them through one OlapScriptRunner made for the
 * cube. checkCondition, v, run and the rule context all read the same common scope, which narrows
 * every read and write. Business-rule mode is on only when scope items are given; Prepare4Script
 * then rewrites the script before it runs. The script's last value becomes a BigDecimal, a text or
 * a boolean.
 */
package kd.fi.bcm.business.serviceHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import kd.bos.cache.ThreadCache;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.fi.bcm.business.journal.Journal;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.scale.CurrencyScaleHandler;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BizRuleDebugLogInfoEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.rule.CheckMethodEnum;
import kd.fi.bcm.common.log.BizRuleDebugLogInfo;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.ScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;

/**
 * Runs a rule script (JavaScript) on the cube of a model, for the members of the common scope
 * (dimension -> members). The script sees:
 * <ul>
 * <li>checkCondition(memberTree, condition, method, value): whether the common member of the
 * dimension (its number, or the property named by condition) passes the check;</li>
 * <li>run(scope, "v(...)=expression;..."): each statement through {@link OlapScriptRunner} over the
 * scope, a parameter name or {dim: {include: ["number@range"], exclude: [...]}} (no include: all
 * members), limited to the common scope;</li>
 * <li>log(message, number): a LOG message of the rule run, kept in ThreadCache under the log key;</li>
 * <li>v('Dim@member,...') or v(Dim['member'], ...): the cube's value there, within the common scope;
 * each dimension of the cube is an object whose ['member'] gives "Dim@member".</li>
 * </ul>
 * A business rule (run with its scope items: dimension -> member id and number) also sees what
 * {@link Prepare4Script} prepares (outline, scriptAgg; the script is rewritten by it first), its
 * {@link ComputingContext} as ctx and the class Journal, so that "new Journal(ctx)" writes
 * adjusting entries for the scope.
 */
class OlapScriptHost {

    private final String cube;
    private final OlapScriptRunner runner;
    private final Map<String, Object> params;
    /**
     * Dimension number -> member numbers that every read, run and condition check is confined to;
     * checkCondition uses only the first member.
     */
    private final Map<String, List<String>> common;
    /**
     * ThreadCache key that log writes to; null turns log into a no-op.
     */
    private final String logKey;
    /**
     * Dimension number -> member id and number of a business rule; it is null outside business
     * rules, and then eval skips the extra bindings.
     */
    private final Map<String, Pair<Long, String>> scopeItems;

    OlapScriptHost(String cube, Map<String, Object> params, Map<String, List<String>> common, String logKey) {
        this(cube, params, common, logKey, null);
    }

    OlapScriptHost(String cube, Map<String, Object> params, Map<String, List<String>> common, String logKey,
            Map<String, Pair<Long, String>> scopeItems) {
        this.cube = cube;
        this.runner = new OlapScriptRunner(cube, OlapServiceHelper.dimensionsOf(cube));
        this.params = params;
        this.common = common;
        this.logKey = logKey;
        this.scopeItems = scopeItems;
    }

    /** The script's value: a number as BigDecimal, a text, a boolean; null when it gives none. */
    Object eval(String script) {
        // Rhino needs an entered Context on this thread to build the scope and evaluate; the
        // finally block exits it even when the script throws.
        Context cx = Context.enter();
        try {
            ScriptableObject scope = cx.initStandardObjects();
            for (String dim : runner.getDims()) {
                // Only dimension numbers that are valid JavaScript identifiers become globals,
                // e.g. Entity but not a name with a hyphen or a leading digit; those dimensions
                // can still be written in the 'Dim@member' text form.
                if (dim.matches("[A-Za-z_$][A-Za-z_$0-9]*")) {
                    ScriptableObject.putProperty(scope, dim, new DimObject(dim));
                }
            }
            ScriptableObject.putProperty(scope, "checkCondition", new Fn(a -> checkCondition(str(a, 0), str(a, 1), str(a, 2), str(a, 3))));
            ScriptableObject.putProperty(scope, "run", new Fn(a -> {
                // The scope argument stays unconverted, so run can tell an object spec, seen as a
                // Map, from a parameter name.
                run(a.length > 0 ? a[0] : null, str(a, 1));
                return Undefined.instance;
            }));
            ScriptableObject.putProperty(scope, "log", new Fn(a -> {
                log(str(a, 0));
                return Undefined.instance;
            }));
            ScriptableObject.putProperty(scope, "v", new Fn(a -> {
                List<String> specs = new ArrayList<>(a.length);
                for (int i = 0; i < a.length; i++) {
                    specs.add(str(a, i));
                }
                // All arguments are joined with commas before parsing, so
                // v('Entity@E1,Account@A1') and v(Entity['E1'], Account['A1']) give the same
                // member map; a null read becomes 0, and the script receives a double.
                BigDecimal v = runner.read(members(String.join(",", specs)), common);
                return v == null ? 0d : v.doubleValue();
            }));
            if (scopeItems != null) {
                IOutline outline = () -> cube;
                Map<String, Object> context = new LinkedHashMap<>();
                // beforeExcute may rewrite the script and fills context. ctx is put afterwards, so
                // it replaces any ctx the preparation set. All context names are bound after v,
                // run and the others, so an entry with the same name replaces them.
                script = Prepare4Script.beforeExcute(script, context, RuleExecuteServiceHelper.getOlapConnection(cube), outline);
                context.put("ctx", computingContext(outline));
                context.forEach((name, value) -> ScriptableObject.putProperty(scope, name, Context.javaToJS(value, scope)));
                ScriptableObject.putProperty(scope, "Journal", new NativeJavaClass(scope, Journal.class));
            }
            Object r = cx.evaluateString(scope, script, "script", 1, null);
            // A NaN or infinite number, e.g. from 1/0, yields null; BigDecimal.valueOf keeps the
            // short decimal form, so 0.1 stays 0.1.
            if (r instanceof Number) {
                double d = ((Number) r).doubleValue();
                return Double.isNaN(d) || Double.isInfinite(d) ? null : BigDecimal.valueOf(d);
            }
            if (r instanceof CharSequence) {
                return r.toString();
            }
            return r instanceof Boolean ? r : null;
        } finally {
            Context.exit();
        }
    }

    /** The rule's context: its scope items, year and period, the common scope as run scope, the currency's scale. */
    private ComputingContext computingContext(IOutline outline) {
        List<DimensionFilterItem> filters = new ArrayList<>();
        common.forEach((dim, members) -> filters.add(new DimensionFilterItem(dim, members)));
        // Year and period are the scope items' numbers for the fiscal-year and period dimensions,
        // and the currency scale is looked up by the scenario and currency numbers; a dimension
        // absent from scopeItems passes null.
        return new ComputingContext(outline, scopeItems, number(PresetConstant.FY_DIM), number(PresetConstant.PERIOD_DIM),
                new ScopeInfo(filters), CurrencyScaleHandler.getCurrencyScale(number(PresetConstant.SCENE_DIM),
                        number(PresetConstant.CURRENCY_DIM), cube));
    }

    private String number(String dim) {
        Pair<Long, String> member = scopeItems.get(dim);
        return member == null ? null : member.p2;
    }

    private static String str(Object[] args, int i) {
        return i < args.length && args[i] != null && !(args[i] instanceof Undefined) ? Context.toString(args[i]) : "";
    }

    /**
     * Parses "Dim@member,..." into dimension -> member and trims both sides; "Entity@E1,
     * Account@A1" gives {Entity=E1, Account=A1}. A part without '@', or starting with '@', is
     * dropped, and a dimension named twice keeps the later member.
     */
    private static Map<String, String> members(String spec) {
        Map<String, String> members = new LinkedHashMap<>();
        for (String part : spec.split(",")) {
            int at = part.indexOf('@');
            if (at > 0) {
                members.put(part.substring(0, at).trim(), part.substring(at + 1).trim());
            }
        }
        return members;
    }

    private boolean checkCondition(String memberTree, String condition, String method, String value) {
        // The tree number picks a system dimension; an unknown tree, or a dimension with no common
        // members, makes the check false.
        SysDimensionEnum dimension = SysDimensionEnum.getEnumByTreeNumber(memberTree);
        List<String> current = dimension == null ? null : common.get(dimension.getNumber());
        if (current == null || current.isEmpty()) {
            return false;
        }
        String dim = dimension.getNumber();
        IDNumberTreeNode node = MemberReader.findMemberByNumber(cube, dim, current.get(0));
        boolean found = node != null && node != IDNumberTreeNode.NotFoundTreeNode;
        // Condition "number" tests the member number itself; any other condition reads that
        // property of the node, and gives "" when the node or the property is missing.
        String subject = "number".equals(condition) ? current.get(0)
                : found && node.getProperty(condition) != null ? String.valueOf(node.getProperty(condition)) : "";
        CheckMethodEnum m = CheckMethodEnum.getEnumByValue(method);
        if (m == CheckMethodEnum.DETAIL || m == CheckMethodEnum.NOT_DETAIL) {
            // DETAIL passes for a leaf and NOT_DETAIL for a non-leaf; both fail when the member is
            // not found.
            return found && node.isLeaf() == (m == CheckMethodEnum.DETAIL);
        }
        if (m == CheckMethodEnum.INCLUDE || m == CheckMethodEnum.NOT_INCLUDE) {
            // With the number condition the values are member ranges expanded by expand; otherwise
            // they are split at commas without trimming, so "a, b" holds "a" and " b".
            Set<String> values = "number".equals(condition) ? expand(dim, value) : new LinkedHashSet<>(Arrays.asList(value.split(",")));
            return values.contains(subject) == (m == CheckMethodEnum.INCLUDE);
        }
        if (m == CheckMethodEnum.EQUAL) {
            return subject.equals(value);
        }
        throw new IllegalArgumentException("unknown check method: " + method);
    }

    /** The numbers of the members "number@range,..." cover; a member without range is itself. */
    private Set<String> expand(String dim, String members) {
        Set<String> numbers = new LinkedHashSet<>();
        if (members == null || members.isEmpty()) {
            return numbers;
        }
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dim);
        for (String m : members.split(",")) {
            String[] parts = m.trim().split("@");
            // A member without '@' means itself (RangeEnum.VALUE_10); a range that is not a whole
            // number makes parseInt throw, and numbers not in the cube are skipped.
            int range = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : RangeEnum.VALUE_10.getValue();
            IDNumberTreeNode node = MemberReader.findMemberByNumber(cube, dim, parts[0]);
            if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
                continue;
            }
            if (range == RangeEnum.VALUE_10.getValue()) {
                numbers.add(node.getNumber());
            } else {
                // Any other range is resolved by MembRangeItem, whose matched members are added
                // through the callback.
                new MembRangeItem(entity, node.getId(), node.getLongNumber(), node.getNumber(), range, false,
                        MemberReader.findModelIdByNum(cube)).matchItems(item -> numbers.add(item.number));
            }
        }
        return numbers;
    }

    @SuppressWarnings("unchecked")
    private void run(Object scope, String calculation) {
        Map<String, List<String>> filters;
        if (scope instanceof Map) {
            filters = new LinkedHashMap<>();
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) scope).entrySet()) {
                String dim = String.valueOf(e.getKey());
                Map<Object, Object> spec = (Map<Object, Object>) e.getValue();
                String include = join(spec.get("include"));
                String exclude = join(spec.get("exclude"));
                // A dimension with neither include nor exclude gets no filter of its own and is
                // left to the common scope.
                if (include.isEmpty() && exclude.isEmpty()) {
                    continue;
                }
                Set<String> in = new LinkedHashSet<>();
                // With no include every member of the dimension is taken, and the excludes are
                // removed next: exclude ["E1"] alone leaves every member except E1.
                if (include.isEmpty()) {
                    MemberReader.getAllNodeByDimNum(dim, cube).forEach(n -> in.add(n.getNumber()));
                } else {
                    in.addAll(expand(dim, include));
                }
                in.removeAll(expand(dim, exclude));
                filters.put(dim, new ArrayList<>(in));
            }
        } else {
            // Any other scope is a parameter name, and its value in params goes to
            // OlapScriptRunner.scopeFilters; that value is null when params is null or the name is
            // absent.
            filters = OlapScriptRunner.scopeFilters(params == null ? null : params.get(scope == null ? null : Context.toString(scope)));
        }
        // Each dimension of the common scope narrows the filters. A dimension absent from them
        // takes the common list; a present one keeps only members also in it, in its own order, so
        // own [E1,E2,E3] and common [E2,E4] give [E2].
        common.forEach((dim, members) -> {
            List<String> own = filters.get(dim);
            if (own == null) {
                filters.put(dim, members);
            } else {
                List<String> both = new ArrayList<>(own);
                both.retainAll(members);
                filters.put(dim, both);
            }
        });
        // A dimension with no member left means no cell can be addressed, so no statement runs.
        if (filters.values().stream().anyMatch(List::isEmpty)) {
            return;
        }
        for (String statement : statements(calculation)) {
            runner.runExpression(statement, filters);
        }
    }

    /**
     * A Collection becomes a comma list, any other value its string, and null an empty string.
     */
    private static String join(Object list) {
        if (!(list instanceof Collection)) {
            return list == null ? "" : String.valueOf(list);
        }
        List<String> items = new ArrayList<>();
        ((Collection<?>) list).forEach(o -> items.add(String.valueOf(o)));
        return String.join(",", items);
    }

    /** The statements of the calculation, split at ';' outside quotes. */
    private static List<String> statements(String calculation) {
        List<String> list = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // quote holds the open quote character, and is 0 outside quotes; the other kind of quote
        // inside a quoted part is plain text. "v('A;B')=1; v('C')=2" gives two statements, with
        // the ';' inside the quotes kept.
        char quote = 0;
        for (char c : calculation.toCharArray()) {
            if (quote == 0 && (c == '\'' || c == '"')) {
                quote = c;
            } else if (c == quote) {
                quote = 0;
            } else if (quote == 0 && c == ';') {
                if (!sb.toString().trim().isEmpty()) {
                    list.add(sb.toString().trim());
                }
                sb.setLength(0);
                // The separating ';' is not appended, but quote characters are, so statements keep
                // their quoted text as written.
                continue;
            }
            sb.append(c);
        }
        if (!sb.toString().trim().isEmpty()) {
            list.add(sb.toString().trim());
        }
        return list;
    }

    private void log(String message) {
        if (logKey == null) {
            return;
        }
        // The list is created the first time a key is used and stored in ThreadCache; later calls
        // add to that same list.
        List<BizRuleDebugLogInfo> infos = ThreadCache.get(logKey);
        if (infos == null) {
            infos = new ArrayList<>();
            ThreadCache.put(logKey, infos);
        }
        infos.add(new BizRuleDebugLogInfo(BizRuleDebugLogInfoEnum.LOG, message));
    }

    private static final class Fn extends BaseFunction {
        private static final long serialVersionUID = 1L;
        private final transient Function<Object[], Object> body;

        Fn(Function<Object[], Object> body) {
            this.body = body;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            return body.apply(args);
        }
    }

    /** A dimension in the script: Dim['member'] gives "Dim@member". */
    private static final class DimObject extends ScriptableObject {
        private static final long serialVersionUID = 1L;
        private final String dim;

        DimObject(String dim) {
            this.dim = dim;
        }

        @Override
        public String getClassName() {
            return "Dimension";
        }

        @Override
        public Object get(String name, Scriptable start) {
            // Every property name yields "dim@name", so Entity['E1'] and Entity.E1 both give
            // "Entity@E1" for v to parse.
            return dim + "@" + name;
        }
    }
}
