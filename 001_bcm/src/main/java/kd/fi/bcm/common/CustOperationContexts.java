package kd.fi.bcm.common;

import kd.bos.context.OperationContext;

/** Marks the operation running on this thread with the form it is done for. */
public class CustOperationContexts {
    public static final String INTEGRATE_FORM_ID = "bcm_integration";

    public static void setCustFormIdForIntegrate() {
        OperationContext.get().setFormId(INTEGRATE_FORM_ID);
    }
}
