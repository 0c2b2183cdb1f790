/*
 * Manager type that declares no members beyond those of IGenericManager.
 */
package obvatia.bl.issueworkordersinbatch;

import obvatia.bl.IGenericManager;

public interface IIssueWorkOrdersInBatchMgr extends IGenericManager {
}
