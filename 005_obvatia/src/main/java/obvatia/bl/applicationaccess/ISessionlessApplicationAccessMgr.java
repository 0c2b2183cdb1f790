/*
 * Declares no methods and extends no type, so any class can implement it.
 */
package obvatia.bl.applicationaccess;

public interface ISessionlessApplicationAccessMgr {
}
