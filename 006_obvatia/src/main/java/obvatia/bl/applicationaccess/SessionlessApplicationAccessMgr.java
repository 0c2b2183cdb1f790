package obvatia.bl.applicationaccess;

public class SessionlessApplicationAccessMgr {
}
