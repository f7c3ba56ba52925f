// Stand-in of the host platform: the platform's runtime exception.
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }

    protected KDException(String message, Throwable cause) {
        super(message, cause);
    }
}
