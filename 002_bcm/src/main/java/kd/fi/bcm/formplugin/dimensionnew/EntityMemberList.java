/*
 * Sets up the entity member F7 list. Before the list data provider is created, it installs an
 * EntityMemberF7ListDataProvider when the form parameters modelId, yearNum and periodId are all
 * present. Otherwise the default provider is kept. setFilter adds a cslscheme condition when that
 * parameter is passed.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 成员树F7控件使用该组件，过滤掉数据重复的成员节点
 *
 */
public class EntityMemberList extends AbstractListPlugin {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object modelId = fsp.getCustomParam("modelId");
        Object yearNum = fsp.getCustomParam("yearNum");
        Object periodId = fsp.getCustomParam("periodId");
        Object needDistinctNumber = fsp.getCustomParam("needDistinctNumber");
        // needDistinctNumber is enabled whenever that parameter is present, whatever its value, so
        // even "false" turns de-duplication on.
        if(modelId != null && yearNum != null && periodId != null){
            args.setListDataProvider(new EntityMemberF7ListDataProvider(modelId.toString(),yearNum.toString(),periodId.toString(),needDistinctNumber != null,getPageCache()));
        }
        super.beforeCreateListDataProvider(args);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> customQFilters = e.getCustomQFilters();
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // Creates and registers the list when the event has none, so that the add below reaches
        // the event's filters.
        if (customQFilters == null ) {
            customQFilters = Lists.newArrayList();
            e.setCustomQFilters(customQFilters);
        }
        // The cslscheme parameter is cast directly, so it must be passed as a Long.
        Long cslSchmeId = (Long) fsp.getCustomParam("cslscheme");
        if(cslSchmeId != null) {
            customQFilters.add(QFilter.of("cslscheme = ?", cslSchmeId));
        }
    }
}
