package obvatia.bl.customer.serviceevent;

import obvatia.bl.GenericManager;
import obvatia.dal.AbsTransactional;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * The manager of the service events charged to customers as clients reach it through the remote bridge: the generic manager's calls.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ServiceEventMgr extends GenericManager implements IServiceEventMgr {
}
