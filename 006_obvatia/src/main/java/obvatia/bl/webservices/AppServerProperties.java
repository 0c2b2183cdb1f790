/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package obvatia.bl.webservices;

public class AppServerProperties {
}
