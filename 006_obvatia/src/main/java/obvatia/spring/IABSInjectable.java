package obvatia.spring;

/**
 * A bean whose fields without annotation are filled with the server's beans of their types by
 * ABSInjector, once the beans exist.
 */
public interface IABSInjectable {
}
