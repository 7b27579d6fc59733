package kd.fi.bcm.business.adjust.link;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.DynUtils;

/**
 * The enabled linkage mappings (bcm_linkagemapping) that apply to a set of adjustment rows of one
 * scenario, year and period, found by the rows' account and change type.
 */
public class LinkageMappingPool {

    private final long modelId;
    private final long scenarioId;
    private final long yearId;
    private final long periodId;
    private final Map<String, Set<Long>> accountChangeType2Ids = new HashMap<>(16);
    private Map<Object, DynamicObject> linkages;

    public LinkageMappingPool(long modelId, long scenarioId, long yearId, long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
    }

    /** Loads the mappings effective in the run's year and period that match any of the rows. */
    public void initAdjustLinkageConfig(Collection<DynamicObject> adjustDatas) {
        accountChangeType2Ids.clear();
        List<DynamicObject> rows = new ArrayList<>(adjustDatas.size());
        for (DynamicObject data : adjustDatas) {
            if (DynUtils.getBaseId(data, "year") == yearId && DynUtils.getBaseId(data, "period") == periodId) {
                rows.add(data);
            }
        }
        linkages = LinkageMappingServiceHelper.initLinkageData(modelId, scenarioId, rows, accountChangeType2Ids);
    }

    public boolean nonLinkageConfig() {
        return linkages == null || linkages.isEmpty();
    }

    /** The mappings whose account and change type match the row. */
    public List<DynamicObject> getNeedLinkageConfig(DynamicObject adjustData) {
        if (nonLinkageConfig()) {
            return Collections.emptyList();
        }
        IDNumberTreeNode account = MemberReader.findMemberById(modelId, "bcm_accountmembertree", DynUtils.getBaseId(adjustData, "account"));
        IDNumberTreeNode changeType = MemberReader.findMemberById(modelId, "bcm_changetypemembertree", DynUtils.getBaseId(adjustData, "changetype"));
        Set<Long> ids = accountChangeType2Ids.get(account.getNumber().concat("_").concat(changeType.getNumber()));
        if (ids == null) {
            return Collections.emptyList();
        }
        List<DynamicObject> configs = new ArrayList<>(ids.size());
        for (Long id : ids) {
            DynamicObject config = linkages.get(id);
            if (config != null) {
                configs.add(config);
            }
        }
        return configs;
    }
}
