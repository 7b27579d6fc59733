package kd.fi.bcm.spread.domain.view.builder;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.MembSettingBaseDetail;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.Tuple;

/** Builds the report layout of a template's spread: each template area from its domains, and the member combination of each data cell. */
public class FreeStyleTemplateFinalBuilder {

    private final SpreadManager spread;
    private final TemplateModel template;

    public FreeStyleTemplateFinalBuilder(SpreadManager spread, TemplateModel template) {
        this.spread = spread;
        this.template = template;
    }

    /** The domain with each setting's dimension and its members, as the template designer builds an area. */
    private static <D extends Domain> D fill(D domain, List<? extends MembSettingBaseDetail> settings) {
        for (MembSettingBaseDetail setting : settings) {
            kd.fi.bcm.business.template.model.Dimension d = setting.getDimension();
            IDimension dim = new Dimension(d.getName(), d.getNumber(), d.getShortNumber());
            domain.addDimension(dim);
            for (Member m : setting.getMembers()) {
                dim.addMember(m == null ? null : new DimMember(m.getName(), m.getNumber(), null, dim));
            }
        }
        return domain;
    }

    /**
     * With layout, each area of the template is laid out again from its row and column domains; with
     * crossMembers, each data cell of the areas gets "cross_nums": its members as "dim:member#dim:member".
     */
    public void doBuildReport(boolean layout, boolean crossMembers) {
        Sheet sheet = spread.getBook().getSheet(0);
        List<AreaRangeEntry> entries = template.getAreaRangeEntries();
        for (AreaRangeEntry e : entries) {
            PositionInfo p = spread.getAreaManager().findPositionInfo(e.getStartPosition(), e.getAreaRange());
            if (p == null) {
                continue;
            }
            Tuple<RowDimDomain, ColumnDimDomain> domains = spread.getAreaManager().getRowAndColDomainByPosition(p);
            if (layout) {
                // An area set in the designer is kept with empty domains: they are built from its row and column settings.
                RowDimDomain row = domains == null ? new RowDimDomain() : domains.k;
                ColumnDimDomain col = domains == null ? new ColumnDimDomain() : domains.v;
                if (row.getDimensions().isEmpty()) {
                    fill(row, e.getRowDimEntries());
                }
                if (col.getDimensions().isEmpty()) {
                    fill(col, e.getColDimEntries());
                }
                new FreeStyleTemplateBuilder(sheet, spread.getFilter(), row, col, p).doBuild();
                spread.getAreaManager().addArea(p, row, col);
            }
            if (crossMembers) {
                RangeModel r = p.getRange();
                sheet.iteratorRangeCells(r.getY_start(), r.getY_end(), r.getX_start(), r.getX_end(), false, cell -> {
                    if (cell.isMdDataDomain() && cell.getMemberFromUserObject() != null) {
                        StringBuilder sb = new StringBuilder();
                        for (Map.Entry<String, String> m : cell.getMemberFromUserObjectDimNumbers().entrySet()) {
                            if (sb.length() > 0) {
                                sb.append('#');
                            }
                            sb.append(m.getKey()).append(':').append(m.getValue());
                        }
                        cell.setUserObject("cross_nums", sb.toString());
                    }
                });
            }
        }
    }
}
