/*
 * Collects the keys of the dimension-related records of one model for export. The listed main
 * entities form the basic set. fillExtraEntityPks adds the model row, its data source, its member
 * lists and, for each dimension of the model, the member records held in that dimension's member
 * entity. Account and entity member trees also contribute the ids of the part records they point
 * to. filterPks decides which dimensions also export their system members.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

import org.apache.commons.lang3.ArrayUtils;

@TransferComponent(entityNumber = "bcm_dimension")
public class DimensionOutComponent extends AbstractModelOutComponent{

    public DimensionOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        return Arrays.asList("bcm_cslscheme", "bcm_icmembertree", "bcm_enumitem", "bcm_enumvalue", "bcm_definedpropertyvalue",
                "bcm_dimension", "bcm_entitymember", "bcm_accountmember", "bcm_accountscale",
                "bcm_fymember", "bcm_periodmember", "bcm_scenemember", "bcm_processmember",
                "bcm_currencymember", "bcm_audittrialmember", "bcm_changetypemember",
                "bcm_icmember", "bcm_rulemember", "bcm_userdefinedmember","bcm_datasortmember","bcm_mycompanymember", "bcm_aggshieldrule","bcm_aggshieldruledis",
                "bcm_defaultvalue","bcm_aggshieldruledis","bcm_dimension_ext","bcm_membofextend","bcm_structofextend");
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Map<EntityName, Set<Object>> fillExtraEntityPks(Set<Object> filterPks, Map<EntityName, Set<Object>> basicEntityPks) {
        Map<EntityName, Set<Object>> result = new HashMap<>(8);
        // The model itself is exported by the id taken from the transfer context.
        result.put(new EntityName("bcm_model"), quickLoadAllPks("bcm_model", "id", Collections.singleton(context.getModelId())));
        // The model row is loaded only to read its data source id, so that the matching data
        // source edit record is exported with it.
        DynamicObject model = BusinessDataServiceHelper.loadSingle(context.getModelId(), "bcm_model", "datasource");
        long dataSourceId = model.getDynamicObject("datasource").getLong("id");
        result.put(new EntityName("bcm_datasourceedit"), quickLoadAllPks("bcm_datasourceedit", "id", Collections.singleton(dataSourceId)));
        // Member lists are matched on their modelid field rather than on a model reference.
        result.put(new EntityName("bcm_memberlist"), quickLoadAllPks("bcm_memberlist", "modelid", new HashSet<>(Collections.singletonList(context.getModelId()))));
        // membermodel holds the entity number where each dimension stores its members.
        DynamicObjectCollection dimensions = QueryServiceHelper.query("bcm_dimension",
                "id,number,membermodel",
                new QFilter("model.id", "=", context.getModelId()).toArray());
        for(DynamicObject dimensionDy : dimensions){
            MainEntityType dimensionEntityType = EntityMetadataCache.getDataEntityType(dimensionDy.getString("membermodel"));
            EntityName entityName = new EntityName(dimensionEntityType.getName());

            QFBuilder filterBuilder = new QFBuilder();
            filterBuilder.add("model.id", "=", context.getModelId());
            //不是用户指定维度 并且是自定义维度 (排除系统维度，有些系统维度可能创建了自己的成员，如币种、情景等)，才只转换自定义成员
            if(!CollectionUtils.isEmpty(filterPks) && !filterPks.contains(dimensionDy.getLong("id"))){
                filterBuilder.add("issysmember", "=", 0);
            }

            // Account members also reference a part record through accountpart; those ids are
            // exported under bcm_structofaccountp.
            if("bcm_accountmembertree".equals(dimensionEntityType.getName())){
                DynamicObject[] members = BusinessDataServiceHelper.load(dimensionEntityType.getName(), "id,accountpart.id", filterBuilder.toArray());
                if(ArrayUtils.isNotEmpty(members)){
                    Set<Object> ids = new HashSet<>(16);
                    Set<Object> partIds = new HashSet<>(16);
                    for(DynamicObject member : members){
                        ids.add(member.getLong("id"));
                        partIds.add(member.getLong("accountpart.id"));
                    }
                    // computeIfAbsent lets several dimensions that share one member entity merge
                    // their ids into a single set instead of replacing each other.
                    result.computeIfAbsent(entityName, k -> new HashSet<>(16)).addAll(ids);
                    result.computeIfAbsent(new EntityName("bcm_structofaccountp"), k -> new HashSet<>(16)).addAll(partIds);
                }
            }else if("bcm_entitymembertree".equals(dimensionEntityType.getName())){
                // Entity members likewise point to a part record, and those ids are gathered under
                // bcm_entitymemberpart.
                DynamicObject[] members = BusinessDataServiceHelper.load(dimensionEntityType.getName(), "id,entitypart.id", filterBuilder.toArray());
                if(ArrayUtils.isNotEmpty(members)){
                    Set<Object> ids = new HashSet<>(16);
                    Set<Object> partIds = new HashSet<>(16);
                    for(DynamicObject member : members){
                        ids.add(member.getLong("id"));
                        partIds.add(member.getLong("entitypart.id"));
                    }
                    result.computeIfAbsent(entityName, k -> new HashSet<>(16)).addAll(ids);
                    result.computeIfAbsent(new EntityName("bcm_entitymemberpart"), k -> new HashSet<>(16)).addAll(partIds);
                }
            }else{
                // Any other member entity contributes only its member ids.
                DynamicObject[] members = BusinessDataServiceHelper.load(dimensionEntityType.getName(), "id", filterBuilder.toArray());
                if(ArrayUtils.isNotEmpty(members)){
                    Set<Object> memberIds = Arrays.stream(members).map(x -> x.getLong("id")).collect(Collectors.toSet());
                    result.computeIfAbsent(entityName, k -> new HashSet<>(16)).addAll(memberIds);
                }
            }
        }
        return result;
    }
}
