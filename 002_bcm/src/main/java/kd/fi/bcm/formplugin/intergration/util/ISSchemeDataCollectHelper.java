package kd.fi.bcm.formplugin.intergration.util;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.output.OlapOutput;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.model.IDimMember;

/** Collection of integration schemes started from a report. */
public class ISSchemeDataCollectHelper {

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

    /** The cube output, with the report's page members in the cells in place of the preset process. */
    private static class ReportOutput extends OlapOutput {
        private final Domain page;

        ReportOutput(IIntegrateContext ctx, Domain page) {
            super(ctx);
            this.page = page;
        }

        @Override
        protected void beforeOutput() {
            super.beforeOutput();
            commonMembers.remove("Process");
            if (page != null) {
                for (IDimMember member : page.getAllMembers()) {
                    commonMembers.put(member.getDimension().getNumber(), member.getNumber());
                }
            }
        }
    }
}
