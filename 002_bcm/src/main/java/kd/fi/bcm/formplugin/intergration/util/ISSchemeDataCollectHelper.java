package kd.fi.bcm.formplugin.intergration.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDefaultVal;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedTargetItem;
import kd.fi.bcm.business.integrationnew.model.value.IValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.output.AbstractOutput;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.model.IDimMember;

/** Collection of integration schemes started from a report. */
public class ISSchemeDataCollectHelper {

    private static final String ALL = "*";

    /**
     * Writes the values a scheme collected for the context into the cube at the report's page: the cell of each
     * value is made of the context's organisation, year, period, currency and scenario, the scheme's target
     * defaults, the members of the report's page domain (the "pageDomain" param, else the report's own), the
     * target members of its mapped row and the members it carries from the source; values of one cell are summed.
     */
    public static void collectRpt(IIntegrateContext ctx, ISpreadModelSupplier report) {
        Object domain = ctx.getCustomParam("pageDomain");
        Domain page = domain instanceof Domain ? (Domain) domain : report.getSpreadModel().getFilter().getPageDomain();
        new ReportOutput(ctx, page).output();
    }

    private static class ReportOutput extends AbstractOutput {
        private final Domain page;
        private final Map<String, String> common = new LinkedHashMap<>(16);
        private final Map<Map<String, String>, BigDecimal> cells = new LinkedHashMap<>(256);

        ReportOutput(IIntegrateContext ctx, Domain page) {
            super(ctx);
            this.page = page;
        }

        @Override
        protected void beforeOutput() {
            common.put("Entity", _ctx.getOrg().p2);
            common.put("Year", _ctx.getFy().p2);
            common.put("Period", _ctx.getPeriod().p2);
            common.put("Currency", _ctx.getCurrency().p2);
            Object scene = _ctx.getCustomParam("scene");
            if (scene instanceof Pair) {
                common.put("Scenario", (String) ((Pair<?, ?>) scene).p2);
            }
            for (DimMappedRelation.DimAndDefValRela defVal : _ctx.getTargetDefaultValsMap().values()) {
                if (!defVal.getDefVals().isEmpty()) {
                    common.put(defVal.getDimItem().getNumber(), ((MappedDefaultVal) defVal.getDefVals().get(0)).getNumber());
                }
            }
            if (page != null) {
                for (IDimMember member : page.getAllMembers()) {
                    common.put(member.getDimension().getNumber(), member.getNumber());
                }
            }
        }

        @Override
        protected void handleGroupResult(MappedGroup group, Map<MappedRow, ValueList> resultSet) {
            group.forEach(row -> {
                ValueList values = resultSet.get(row);
                if (values == null) {
                    return;
                }
                for (IValueItem item : values.getValueList()) {
                    if (!(item.getValue() instanceof BigDecimal)) {
                        continue;
                    }
                    Map<String, String> cell = new LinkedHashMap<>(common);
                    for (MappedTargetItem target : row.getTargMapped().values()) {
                        if (!ALL.equals(target.getNumber())) {
                            cell.put(target.getMappedDim().getNumber(), target.getNumber());
                        }
                    }
                    for (Map.Entry<MappedDimItem, String> memb : item.getMappedMembs().entrySet()) {
                        DimMappedRelation.SingleDimRelationPair relation = row.getSrcDimRelation(memb.getKey());
                        cell.put(relation != null && relation.getTargetDimItem() != null
                                ? relation.getTargetDimItem().getDimItem().getNumber() : memb.getKey().getNumber(), memb.getValue());
                    }
                    cells.merge(cell, (BigDecimal) item.getValue(), BigDecimal::add);
                }
            });
        }

        @Override
        protected void doOutput() {
            Set<String> dimSet = new LinkedHashSet<>();
            cells.keySet().forEach(c -> dimSet.addAll(c.keySet()));
            String[] dims = dimSet.toArray(new String[0]);
            String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
            CellSet cellSet = new CellSet(dims, new String[] {measure});
            cellSet.setFromQuery(false);
            int count = 0;
            for (Map.Entry<Map<String, String>, BigDecimal> cell : cells.entrySet()) {
                List<String> members = new ArrayList<>(dims.length);
                for (String dim : dims) {
                    members.add(cell.getKey().get(dim));
                }
                if (!members.contains(null)) {
                    cellSet.set(members.toArray(new String[0]), measure, cell.getValue());
                    count++;
                }
            }
            if (count > 0) {
                SaveCommandInfo info = new SaveCommandInfo();
                info.setDimensions(dims);
                info.setMeasures(new String[] {measure});
                OlapServiceHelper.saveData(info, cellSet, _ctx.getModel().p2, true, false);
            }
            _ctx.putCustomParam("InsertOlapCount", count);
        }
    }
}
