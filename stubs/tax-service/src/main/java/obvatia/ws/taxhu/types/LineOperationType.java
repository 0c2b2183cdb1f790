/*
 * Stand-in for the tax web service's generated binding enum LineOperationType (invoice data schema,
 * not available here); called constants only.
 */
package obvatia.ws.taxhu.types;

public enum LineOperationType {
    MODIFY
}
