package obvatia.proxy;

import java.io.Serializable;

/**
 * What a remote invocation gave back: either the method's return value or the exception the
 * method threw.
 */
public class RemoteInvocationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object value;

    private final Throwable exception;

    public RemoteInvocationResult(Object value) {
        this.value = value;
        this.exception = null;
    }

    /**
     * The value stays null, so recreate returns null here only when the exception itself is null.
     */
    public RemoteInvocationResult(Throwable exception) {
        this.value = null;
        this.exception = exception;
    }

    /**
     * The return value, or the method's exception thrown again on the caller's side.
     */
    public Object recreate() throws Throwable {
        if (exception != null) {
            // The stored Throwable is thrown as it is, so the caller sees the stack trace it got
            // where it was created.
            throw exception;
        }
        return value;
    }
}
