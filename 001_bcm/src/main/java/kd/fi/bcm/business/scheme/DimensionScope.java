/*
 * Holds the members picked for one dimension, each with a scope code, and turns them into resolved
 * member sets, detail rows and display strings. Members come from one of three constructors: a
 * member-id-to-scope map, detail rows carrying dimensionmember and scope, or query rows with
 * mnum1, mid1, mname1, filltypevalue1 and pid1. Within one instance every member is the same kind:
 * SysPropertyDimensionMember when the values are property values, DimensionMember otherwise.
 * Resolved numbers, resolved ids and the row maps are computed on first use and then cached in
 * fields.
 */
package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.scheme.model.AbstractDimensionMember;
import kd.fi.bcm.business.scheme.model.DimensionMember;
import kd.fi.bcm.business.scheme.model.SysPropertyDimensionMember;
import kd.fi.bcm.common.enums.MenuShowTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;

public class DimensionScope implements Serializable {
    private String modelId;
    private Dimension dimension;
    /**
     * Member number to display name, filled at construction and read by every name-based output
     * below.
     */
    private Map<String, String> dimensionMemberMap = new HashMap<>();
    private List<AbstractDimensionMember> dimensionMembers = new ArrayList<>();
    /**
     * Caches for getResolveScopes and getResolveScopeIds; an empty set is treated as not yet
     * computed.
     */
    private Set<String> resolveScopes = new HashSet<>();
    private Set<Long> resolveScopeIds = new HashSet<>();
    private List<Map<String, String>> dimMembers = new ArrayList<>();
    private boolean isSysProperty = false;

    public DimensionScope(String modelId, Dimension dimension, Map<Long, Integer> dimemMap) {
        init(modelId, dimension, dimemMap);
    }

    public DimensionScope(String modelId, Dimension dimension, List<DynamicObject> dimMembers) {
        Map<Long, Integer> dimemMap = new HashMap<>();
        // Rows whose member id is 0 are skipped; if two rows name the same member, the later row's
        // scope replaces the earlier one.
        dimMembers.stream().filter(p -> p.getLong("dimensionmember") != 0).forEach(dimMember -> {
            dimemMap.put(dimMember.getLong("dimensionmember"), dimMember.getInt("scope"));
        });
        init(modelId, dimension, dimemMap);
    }

    private void init(String modelId, Dimension dimension, Map<Long, Integer> dimemMap) {
        this.dimension = dimension;
        this.modelId = modelId;
        // With no member ids nothing is loaded and the scope stays without members.
        if (dimemMap == null || dimemMap.isEmpty()) {
            return;
        }
        QFilter qf = new QFilter("id", "in", dimemMap.keySet());
        // For user-defined dimensions the lookup in the member entity also filters on this
        // dimension's id; system dimensions filter on the ids alone.
        Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache(dimension.getEntity(), "number,name",
                dimension.isIssys() ? qf.toArray() : new QFilter[]{qf, new QFilter("dimension", "=", dimension.getId())});
        // When none of the ids are found as members, they are looked up as property values of this
        // dimension in bcm_definedpropertyvalue, and finding any marks the whole scope as a
        // property scope.
        if (result.isEmpty()) {
            result = BusinessDataServiceHelper.loadFromCache("bcm_definedpropertyvalue", "number,name,parentid",
                    new QFilter[]{qf, new QFilter("dimension", "=", dimension.getId())});
            isSysProperty = !result.isEmpty();
        }

        result.values().stream().forEach(dimMember -> {
            dimensionMemberMap.put(dimMember.getString("number"), dimMember.getString("name"));
        });
        // One member object is made per requested id, in the map's iteration order, with its
        // number taken from the loaded record and its scope from the map.
        for (Map.Entry<Long, Integer> entry : dimemMap.entrySet()) {
            Long dimid = entry.getKey();
            Integer value = entry.getValue();
            dimensionMembers.add(isSysProperty ? new SysPropertyDimensionMember(dimension, result.get(dimid).getString("number"), dimid, value) : new DimensionMember(dimension, result.get(dimid).getString("number"), dimid, value));
        }
    }

    public DimensionScope(String modelId, Dimension dimension, DynamicObjectCollection dimMembers) {
        this.modelId = modelId;
        this.dimension = dimension;
        // A single row with a non-empty pid1 makes every member of this scope a
        // SysPropertyDimensionMember.
        this.isSysProperty = dimMembers.stream().anyMatch(p -> StringUtils.isNotEmpty(p.getString("pid1")));
        dimMembers.stream().forEach(dimMember -> {
            String number = dimMember.getString("mnum1");
            AbstractDimensionMember dimensionMember = isSysProperty ? new SysPropertyDimensionMember(dimension, number, dimMember.getLong("mid1"), dimMember.getInt("filltypevalue1"))
                    : new DimensionMember(dimension, number, dimMember.getLong("mid1"), dimMember.getInt("filltypevalue1"));
            dimensionMembers.add(dimensionMember);

            dimensionMemberMap.put(dimensionMember.getNumber(), dimMember.getString("mname1"));
        });
    }

    public Set<String> getResolveScopes() {
        // Each member is expanded by its scope against the model only once; after the set is
        // filled, later changes to dimensionMembers are not picked up, while a result that stays
        // empty is recomputed on every call.
        if (this.resolveScopes.isEmpty()) {
            dimensionMembers.stream().forEach(dimensionMember -> resolveScopes.addAll(dimensionMember.resolveItems(modelId)));
        }

        return resolveScopes;
    }

    public Set<Long> getResolveScopeIds() {
        if (this.resolveScopeIds.isEmpty()) {
            // Same caching rule as getResolveScopes, but collecting member ids instead of numbers.
            dimensionMembers.stream().forEach(dimensionMember -> resolveScopeIds.addAll(dimensionMember.resolveItemIds(modelId)));
        }
        return resolveScopeIds;
    }


    public void getDys(DynamicObjectCollection dys) {
        // Appends each member's rows to the caller's collection; LossCarryScheme.toDy uses this to
        // fill annualaccountbefore.
        dimensionMembers.stream().forEach(dimensionMember -> dimensionMember.toDy(dys));
    }

    public List<Map<String, String>> getdimMembers() {
        if (this.dimMembers == null || this.dimMembers.isEmpty()) {
            // Each map holds id, number, name, the scope as text and pid; pid repeats the member
            // id for property scopes and is null otherwise.
            this.dimMembers = dimensionMembers.stream().map(dimensionMember -> {
                Map<String, String> map = new HashMap<>();

                map.put("id", dimensionMember.getId().toString());
                map.put("number", dimensionMember.getNumber());
                map.put("name", dimensionMemberMap.get(dimensionMember.getNumber()));
                map.put("scope", dimensionMember.getScope() + "");
                map.put("pid", this.isSysProperty ? dimensionMember.getId().toString() : null);
                return map;
            }).collect(Collectors.toList());
        }
        return dimMembers;
    }

    public List<AbstractDimensionMember> getDimensionMembers() {
        return dimensionMembers;
    }

    public String getDimMemNameByNum(String number) {
        return dimensionMemberMap.get(number);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return true;
        if (o instanceof DimensionScope) {
            DimensionScope ds = (DimensionScope) o;
            Set<String> resolveScopes = this.getResolveScopes();
            Set<String> resolveScopesDs = ds.getResolveScopes();
            if (resolveScopes == null || resolveScopesDs.size() == 0) {
                return true;
            }
            Set<String> temp = new HashSet<>();
            temp.addAll(resolveScopes);
            temp.addAll(resolveScopesDs);
            return !(temp.size() == (resolveScopesDs.size() + resolveScopes.size()));
        }
        return true;
    }


    /**
     * contains, isEmpty and size all go through getResolveScopes, so whichever runs first triggers
     * resolution.
     */
    public boolean contains(String number) {
        return getResolveScopes().contains(number);
    }

    public boolean isEmpty() {
        return getResolveScopes().isEmpty();
    }

    public int size() {
        return getResolveScopes().size();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        dimensionMembers.stream().forEach(dimensionMember -> sb.append(dimensionMember.toString(dimensionMemberMap)));
        return sb.toString();
    }

    public String getNumberName() {
        StringBuilder sb = new StringBuilder();
        int index = 0;
        int size = dimensionMemberMap.size();
        // Pairs are joined with single spaces in HashMap order, e.g. {E1=Entity1, E2=Entity2} can
        // give E1 Entity1 E2 Entity2; the index check keeps a space off the end.
        for (Map.Entry<String, String> entry : dimensionMemberMap.entrySet()) {
            sb.append(entry.getKey()).append(" ").append(entry.getValue());
            if (size != 0 && index < size - 1) sb.append(" ");
            index++;
        }
        return sb.toString();
    }

    /**
     * 个性化范围输出；
     *
     * @param userShowType 查看类型
     */
    public String toPersonalString(MenuShowTypeEnum userShowType) {
        // A null or unlisted show type returns an empty string. Every entry ends in a semicolon
        // that is kept, e.g. NUMBERNDNAME gives E1-Entity1;E2-Entity2;
        String result = "";
        StringBuilder sb = new StringBuilder();
        if (userShowType == MenuShowTypeEnum.NUMBER) {
            dimensionMembers.stream().forEach(dimensionMember -> sb.append(dimensionMember.getNumber()).append(";"));
            result = sb.toString();
        } else if (userShowType == MenuShowTypeEnum.NAME) {
            dimensionMembers.stream().forEach(dimensionMember -> sb.append(dimensionMemberMap.get(dimensionMember.getNumber())).append(";"));
            result = sb.toString();
        } else if (userShowType == MenuShowTypeEnum.NUMBERNDNAME) {
            dimensionMembers.stream().forEach(dimensionMember -> sb.append(dimensionMember.getNumber()).append("-").append(dimensionMemberMap.get(dimensionMember.getNumber())).append(";"));
            result = sb.toString();
        }
        return result;
    }

    /**
     * 个性化段多选输出
     */
    public String toMultiPersonalString(MenuShowTypeEnum userShowType) {
        // Members are joined in list order: NUMBERNDNAME writes number-name@rangeNumber-rangeName,
        // NUMBER writes number@rangeNumber, and null or any other type writes the name followed by
        // the range suffix built below.
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < dimensionMembers.size(); i++) {
            StringBuilder rangeName = new StringBuilder();
            AbstractDimensionMember member = dimensionMembers.get(i);
            String number = member.getNumber();
            String name = getDimMemNameByNum(number);
            // "of" plus the range name is added only for scopes other than VALUE_10. Every member
            // ends in a comma; the last one is trimmed below.
            if (RangeEnum.getRangeByVal(member.getScope()) != RangeEnum.VALUE_10) {
                rangeName.append(ResManager.loadKDString("的", "DimensionScope_0", "fi-bcm-business", new Object[0])).append(RangeEnum.getRangeByVal(member.getScope()).getName()).append(',');
            } else {
                rangeName.append(",");
            }

            // rangeName is used only by the null and fall-through branches; the NUMBER forms spell
            // out the range themselves, VALUE_10 included.
            if (userShowType == null) {
                result.append(name).append(rangeName);
            } else {
                if (MenuShowTypeEnum.NUMBERNDNAME == userShowType) {
                    result.append(number).append("-").append(name).append("@").append(RangeEnum.getRangeByVal(member.getScope()).getNumber())
                            .append("-").append(RangeEnum.getRangeByVal(member.getScope()).getName()).append(',');
                } else if (MenuShowTypeEnum.NUMBER == userShowType) {
                    result.append(number).append("@").append(RangeEnum.getRangeByVal(member.getScope()).getNumber()).append(',');
                } else {
                    result.append(name).append(rangeName);
                }
            }

        }
        // 无成员时没有末尾逗号可去
        if (result.length() == 0) {
            return "";
        }
        // Drops the final comma, so A,B, becomes A,B.
        return result.substring(0, result.length() - 1);
    }
}
