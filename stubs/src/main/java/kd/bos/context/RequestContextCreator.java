// Stand-in for the platform's request context factory for pool threads: a copy of the caller's context.
package kd.bos.context;

public final class RequestContextCreator {
    private RequestContextCreator() {
    }

    public static RequestContext createForThreadPool() {
        return RequestContext.copy(RequestContext.get());
    }
}
