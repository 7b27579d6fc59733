// Stand-in for the platform's common error codes.
package kd.bos.exception;

public final class BosErrorCode {
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "System error.");
    public static final ErrorCode paramError = new ErrorCode("bos.paramError", "Parameter error:");
    public static final ErrorCode fulltextException = new ErrorCode("bos.fulltextException", "Full-text search error:");

    private BosErrorCode() {
    }
}
