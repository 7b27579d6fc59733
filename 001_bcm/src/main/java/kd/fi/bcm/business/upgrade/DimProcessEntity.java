package kd.fi.bcm.business.upgrade;

import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;

/**
 * Process members of a model's cube that report data is rolled up through.
 */
public class DimProcessEntity {

    private static final String PARENT = "ERpt";
    private static final String[] CHILDREN = {"EIRpt", "ERAdj"};

    /** Makes the report input (EIRpt) and report adjustment (ERAdj) processes add up into ERpt in the cube. */
    public static void aggEIRptAndEAdj(String modelNumber) {
        if (!MemberReader.isExistMember(modelNumber, PresetConstant.PROCESS_DIM, PARENT)) {
            return;
        }
        int add = Integer.parseInt(AggOprtEnum.ADD.getName());
        for (String child : CHILDREN) {
            if (MemberReader.isExistMember(modelNumber, PresetConstant.PROCESS_DIM, child)) {
                OlapServiceHelper.createMember(modelNumber, PresetConstant.PROCESS_DIM, child, add, PARENT);
            }
        }
    }
}
