package obvatia.bl;

import obvatia.dal.AbsTransactional;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * The manager of the stored selection criteria of the dialogs as clients reach it through the remote bridge: the generic manager's calls.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class SelectionCriteriaMgr extends GenericManager implements ISelectionCriteriaMgr {
}
