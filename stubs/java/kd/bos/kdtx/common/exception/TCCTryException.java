/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.kdtx.common.exception;

public class TCCTryException extends RuntimeException {
    public TCCTryException(String message, Throwable cause) {
        super(message, cause);
    }
}
