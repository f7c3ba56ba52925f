// Stand-in of the host platform: a business error shown to the user, with an optional error code.
package kd.bos.exception;

public class KDBizException extends KDException {

    private final ErrorCode errorCode;

    public KDBizException(String message) {
        super(message);
        this.errorCode = null;
    }

    /** The message is the code's message; "%s"-style arguments are filled in when given. */
    public KDBizException(ErrorCode errorCode, Object... args) {
        super(message(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(message(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String message(ErrorCode errorCode, Object... args) {
        String text = errorCode == null ? null : errorCode.getMessage();
        if (text != null && args != null && args.length > 0) {
            return String.format(text, args);
        }
        return text;
    }
}
