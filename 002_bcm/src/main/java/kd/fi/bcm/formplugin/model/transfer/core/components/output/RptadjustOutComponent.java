/*
 * Export component for adjustments, grouping adjustment rows with their data, query plans and
 * adjustment settings.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * 调整分录导出组件
 */
@TransferComponent(entityNumber = "bcm_rptadjust")
public class RptadjustOutComponent extends AbstractModelOutComponent {

    public RptadjustOutComponent(TransferContext context) {
        super(context);
    }

    /**
     * Four entity numbers in a fixed-size list; adding or removing one throws.
     */
    @Override
    public List<String> listRelativeMainEntityNames() {
        return Arrays.asList("bcm_rptadjust", "bcm_rptadjustdata", "bcm_rptadjustqueryplan", "bcm_adjsetting");
    }
}
