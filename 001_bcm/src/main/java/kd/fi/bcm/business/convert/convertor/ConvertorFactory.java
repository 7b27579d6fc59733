package kd.fi.bcm.business.convert.convertor;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.convert.ctx.ICvtContext;

/** Builds the convertors a conversion runs, in order. */
public class ConvertorFactory {
    private ConvertorFactory() {
    }

    /**
     * The standard convertor always runs. Runs for investment elimination or reconciliation convert
     * only with the standard rates; other runs then apply the user defined conversion formulas, which
     * overwrite the cells they cover.
     */
    public static List<IConvertor> genConvertorChain(ICvtContext ctx) {
        List<IConvertor> chain = new ArrayList<>(2);
        chain.add(new CvtInfluenceConvertor(ctx));
        if (!ctx.isConvert4InvElim() && !ctx.isConvert4Checking()) {
            chain.add(new UserDefinedFormulaConvertor(ctx));
        }
        return chain;
    }
}
