package obvatia.spring;

/**
 * A bean of the server's own configuration and start (application server, caches, schedules);
 * its fields are filled like those of any IABSInjectable, except those of prototype beans, which
 * it makes itself when it needs them.
 */
public interface IABSServerConfigurationManager extends IABSInjectable {
}
