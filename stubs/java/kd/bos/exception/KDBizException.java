/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(ErrorCode errorCode) {
        super(errorCode);
    }

    public KDBizException(String message) {
        super(message);
    }
}
