package obvatia.proxy;

/**
 * Told when the application server stopped or can no longer be reached, so the client logs out.
 */
@FunctionalInterface
public interface IAppServerStoppedListener {

    /**
     * A functional interface, so a lambda or method reference can be registered.
     */
    void onLogout();
}
