/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(ErrorCode errorCode) {
        super(errorCode.getMessage());
    }

    protected KDException(String message) {
        super(message);
    }
}
