package obvatia.bl.applicationaccess;

import org.springframework.stereotype.Service;

/**
 * The calls clients may make before they have a session.
 */
@Service
public class SessionlessApplicationAccessMgr implements ISessionlessApplicationAccessMgr {
}
