package obvatia.spring;

/**
 * A bean of the server's own configuration and start (application server, caches, schedules);
 * its fields are filled like those of any IABSInjectable.
 */
public interface IABSServerConfigurationManager extends IABSInjectable {
}
