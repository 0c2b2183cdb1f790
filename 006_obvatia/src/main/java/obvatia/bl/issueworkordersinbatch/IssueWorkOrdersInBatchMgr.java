package obvatia.bl.issueworkordersinbatch;

import obvatia.bl.GenericManager;
import obvatia.dal.AbsTransactional;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * The manager of the issuing of work orders in batch as clients reach it through the remote bridge: the generic manager's calls.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class IssueWorkOrdersInBatchMgr extends GenericManager implements IIssueWorkOrdersInBatchMgr {
}
