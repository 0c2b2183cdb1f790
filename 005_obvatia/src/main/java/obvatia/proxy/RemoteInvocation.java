package obvatia.proxy;

import obvatia.callback.CallbackObject;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * One call of a manager method, sent by the client through the remote bridge: the manager
 * interface it is made on, the method (by declaring interface, name and parameter types, since a
 * Method is not serializable), the arguments, the caller's session and the dialog access rights.
 * <p>
 * Two invocations are equal when they call the same method with equal arguments, whatever their
 * session: a call repeated after a reconnect, under a new session, must find a resumable call
 * that is still running on the server. Callback object arguments are matched by their class only,
 * since the server gives the repeated call the identifier of the running one.
 */
public class RemoteInvocation implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Class<?> targetInterface;

    /**
     * May be a super-interface of targetInterface. The method is looked up on it, and both
     * interfaces take part in equality.
     */
    private final Class<?> declaringInterface;

    private final String methodName;

    private final Class<?>[] parameterTypes;

    /**
     * A null args array, which is what Proxy passes for methods with no parameters, becomes an
     * empty list. The list copies the array, but the argument objects themselves are shared.
     */
    private final ArrayList<Object> arguments;

    /**
     * Not final: setSessionUUID may replace the session. The session is left out of equals and
     * hashCode, so replacing it does not move the invocation in a hash map or set.
     */
    private String sessionUUID;

    private final DialogsAccessRightsDetails dialogsAccessRightsDetails;

    /**
     * Method is not serializable, so this field is null on the receiving side until getLocalMethod
     * looks it up.
     */
    private transient Method localMethod;

    public RemoteInvocation(Class<?> targetInterface, Method method, Object[] args, String sessionUUID,
            DialogsAccessRightsDetails dialogsAccessRightsDetails) {
        this.targetInterface = targetInterface;
        this.declaringInterface = method.getDeclaringClass();
        this.methodName = method.getName();
        this.parameterTypes = method.getParameterTypes();
        this.arguments = (args == null) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(args));
        this.sessionUUID = sessionUUID;
        this.dialogsAccessRightsDetails = dialogsAccessRightsDetails;
        this.localMethod = method;
    }

    public Class<?> getTargetInterface() {
        return targetInterface;
    }

    public Class<?> getDeclaringInterface() {
        return declaringInterface;
    }

    /**
     * The called method, looked up again after the invocation crossed the wire.
     */
    public Method getLocalMethod() {
        if (localMethod == null) {
            try {
                // Matching on name and parameter types selects the exact overload. getMethod finds
                // public methods only, which interface methods are.
                localMethod = declaringInterface.getMethod(methodName, parameterTypes);
            } catch (NoSuchMethodException e) {
                // Thrown when the receiving side's interface has no method with this signature.
                throw new IllegalStateException("Method " + methodName + " not found in " + declaringInterface.getName(), e);
            }
        }
        return localMethod;
    }

    public List<Object> getArguments() {
        return arguments;
    }

    public String getSessionUUID() {
        return sessionUUID;
    }

    public void setSessionUUID(String sessionUUID) {
        this.sessionUUID = sessionUUID;
    }

    public DialogsAccessRightsDetails getDialogsAccessRightsDetails() {
        return dialogsAccessRightsDetails;
    }

    private List<Object> argumentsToCompare() {
        List<Object> list = new ArrayList<>(arguments.size());
        for (Object argument : arguments) {
            // For example, two calls that differ only in their CallbackObject instance, with both
            // of the same class, compare equal.
            list.add(argument instanceof CallbackObject ? argument.getClass() : argument);
        }
        // Rebuilt on every equals and hashCode call.
        return Collections.unmodifiableList(list);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RemoteInvocation)) {
            return false;
        }
        RemoteInvocation other = (RemoteInvocation) obj;
        // Non-callback arguments match only through their own equals. Arguments without it match
        // only when they are the same object.
        return targetInterface.equals(other.targetInterface) && declaringInterface.equals(other.declaringInterface)
                && methodName.equals(other.methodName) && Arrays.equals(parameterTypes, other.parameterTypes)
                && argumentsToCompare().equals(other.argumentsToCompare());
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes the array's contents. Passing the array itself would hash by
        // identity and break consistency with equals.
        return Objects.hash(targetInterface, declaringInterface, methodName, Arrays.hashCode(parameterTypes), argumentsToCompare());
    }

    @Override
    public String toString() {
        return declaringInterface.getSimpleName() + "." + methodName + " [target " + targetInterface.getSimpleName()
                + ", session " + sessionUUID + "]";
    }
}
