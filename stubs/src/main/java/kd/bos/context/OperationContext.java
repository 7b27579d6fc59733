// Stand-in for the platform's operation context: the operation the current thread is running (set by the host).
package kd.bos.context;

public class OperationContext {
    private static final ThreadLocal<OperationContext> CURRENT = ThreadLocal.withInitial(OperationContext::new);

    private String opMethod;
    private String formId;

    public static OperationContext get() {
        return CURRENT.get();
    }

    public String getOpMethod() {
        return opMethod;
    }

    public void setOpMethod(String opMethod) {
        this.opMethod = opMethod;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}
