/*
 * Exception carrying a ResultCode and Result, plus an optional description and either a nested
 * ServiceException or a wrapped Throwable. Constructors given no Result use OK for ResultCode.NONE
 * and ERROR otherwise. wrap turns any Throwable into this type, toString prints the nested chain,
 * and printStackTrace follows the wrapped or nested cause.
 */
package unnamed;

public final class ServiceException extends Exception {

    public ResultCode code;
    public Result result;
    String description = null;
    ServiceException nested = null;
    private Throwable wrapped;
    private transient String[] cachedTrace = null;

    public ServiceException(ResultCode code, Result description, String error, ServiceException cause) {
        init(code, description, error, cause);
    }

    public ServiceException(ResultCode code) {
        init(code, (code == ResultCode.NONE ? Result.OK : Result.ERROR), null, null);
    }

    public ServiceException(ResultCode code, Result result) {
        init(code, result, null, null);
    }

    public ServiceException(ResultCode result, String error) {
        init(result, ((result == ResultCode.NONE) ? Result.OK : Result.ERROR), error, null);
    }

    public ServiceException(ResultCode result, Result description, String error) {
        init(result, description, error, null);
    }

    private ServiceException(ResultCode code, Result result, String error, Throwable cause) {
        init(code, result, error, null);
        wrapped = cause;
    }

    private ServiceException(Throwable cause) {
        this(ResultCode.CODE_100, cause);
    }

    /**
     * The description becomes "ClassName: message", or just the class name when the cause has no
     * message.
     */
    private ServiceException(ResultCode code, Throwable cause) {
        this(code, ((code == ResultCode.NONE) ? Result.OK : Result.ERROR),
                (cause.getMessage() != null
                ? (cause.getClass().getName() + ": " + cause.getMessage()) : cause.getClass().getName()),
                cause);
    }

    /**
     * An existing ServiceException is returned as is; any other throwable is wrapped under
     * CODE_100.
     */
    public static ServiceException wrap(Throwable error) {
        if (error instanceof ServiceException) {
            return (ServiceException) error;
        } else {
            return new ServiceException(error);
        }
    }

    private void init(ResultCode code, Result result, String description, ServiceException cause) {
        this.code = code;
        this.result = result;
        this.description = description;
        nested = cause;
    }

    public final String toString() {
        StringBuffer error = new StringBuffer();
        error.append("Error(");
        error.append("code=");
        error.append(code);
        error.append(", result=");
        error.append(result);
        if (description != null) {
            error.append(", description='");
            error.append(description);
            error.append("'");
        }
        if (nested != null) {
            error.append(", nested=");
            error.append(nested);
        }
        error.append(")");

        return error.toString();
    }

    /**
     * A wrapped throwable takes precedence over the nested exception; comparing by class name
     * skips messaging exceptions without referring to that type.
     */
    public final void printStackTrace() {
        super.printStackTrace();

        if (wrapped != null) {
            if (!"javax.mail.MessagingException".equals(wrapped.getClass().getName())) {
                wrapped.printStackTrace();
            }
        } else if (nested != null) {
            nested.printStackTrace();
        }
    }

}
