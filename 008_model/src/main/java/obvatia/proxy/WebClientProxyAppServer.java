/*
 * Holds one web user's connection to the application server. doLogin sends the encrypted password
 * to the authentication manager, and the session it returns is kept in the base's session field.
 * Every manager getter except the UHF one builds its proxy through getProxy, which hands
 * ABSSystemUtils the current session and the dialog rights set by setDialogsAccessRightsDetails.
 * Rights should therefore be set before proxies that need them are taken. The access helper is
 * built on first use, and logout stops its threads.
 */
package obvatia.proxy;

import obvatia.bl.applicationaccess.IApplicationAccessMgr;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.contact.IContactMgr;
import obvatia.bl.contract.IContractMgr;
import obvatia.bl.customer.ICustomerMgr;
import obvatia.bl.product.IProductMgr;
import obvatia.bl.scan.IReturnToStockMgr;
import obvatia.bl.scan.IScanMgr;
import obvatia.bl.session.UserSession;
import obvatia.bl.uhf.IUhfMgr;
import obvatia.bl.uhf.IUhfMonitorMgr;
import obvatia.bl.webservices.rest.IPrintingApiMgr;
import obvatia.util.ABSCripto;
import obvatia.util.ABSSystemUtils;

/**
 * The proxy of one web application user to the application server, kept in the user's HTTP
 * session. It connects to the first server of the web application's list that answers, fails
 * over to the others, and sends every call with the user's dialog access rights.
 */
public class WebClientProxyAppServer extends AbstractWebClientProxyAppServer {

    private static final long serialVersionUID = 1L;

    private DialogsAccessRightsDetails dialogsAccessRightsDetails;

    /**
     * transient keeps the helper out of the serialized HTTP session; after deserialization the
     * field is null and getApplicationAccessHelperMgr builds a new helper.
     */
    private transient ApplicationAccessHelperMgr applicationAccessHelperMgr;

    public WebClientProxyAppServer(IAppClient appClient, boolean useRMIRegistry) throws AppServerNotFoundException {
        super(appClient, useRMIRegistry, null);
    }

    /**
     * Logs the user in; the credentials are kept so that a reconnect can log in again.
     */
    public void loginABSWeb(String userName, String password, String stationNumber, int portClient) throws Exception {
        session = redoLogin(new LoginInfo(userName, password, stationNumber, portClient, appClient.getClientVersion(), getIPAddress()), false);
    }

    @Override
    protected UserSession doLogin(LoginInfo loginInfo, boolean fromReconnect) throws Exception {
        // fromReconnect is not read here, so a reconnect logs in exactly as a first login does;
        // the password leaves this method only in encrypted form.
        return getAuthenticationMgr().login(loginInfo.getUserName(), ABSCripto.encryptPassword(loginInfo.getPassword()), false,
                loginInfo.getStationNumber(), loginInfo.getIpAddress(), loginInfo.getPortClient(), loginInfo.getClientVersion(),
                false, false);
    }

    @Override
    public void logout() {
        // The helper's threads are stopped before the base logout runs, and the field is cleared
        // so that a later call builds a fresh helper.
        if (applicationAccessHelperMgr != null) {
            applicationAccessHelperMgr.stopRunningThreads();
            applicationAccessHelperMgr = null;
        }
        super.logout();
    }

    public UserSession getUserSession() {
        return session;
    }

    public SysUserProfile getSysUserProfile() {
        return session.getSysUserProfile();
    }

    public void setDialogsAccessRightsDetails(DialogsAccessRightsDetails dialogsAccessRightsDetails) {
        this.dialogsAccessRightsDetails = dialogsAccessRightsDetails;
    }

    @Override
    protected <T> T getProxy(Class<T> proxiedClass) {
        // Each proxy receives the session and rights that are current when it is built; a proxy
        // taken before setDialogsAccessRightsDetails was called received the earlier value.
        return ABSSystemUtils.<T> getProxy(proxiedClass, this, session, dialogsAccessRightsDetails);
    }

    public IApplicationAccessMgr getApplicationAccessMgr() {
        return getProxy(IApplicationAccessMgr.class);
    }

    public ApplicationAccessHelperMgr getApplicationAccessHelperMgr() {
        // Built once on first use and reused until logout clears it.
        if (applicationAccessHelperMgr == null) {
            applicationAccessHelperMgr = new ApplicationAccessHelperMgr(getApplicationAccessMgr());
        }
        return applicationAccessHelperMgr;
    }

    public IScanMgr getScanMgr() {
        return getProxy(IScanMgr.class);
    }

    public IReturnToStockMgr getReturnToStockMgr() {
        return getProxy(IReturnToStockMgr.class);
    }

    public IContractMgr getContractMgr() {
        return getProxy(IContractMgr.class);
    }

    public IContactMgr getContactMgr() {
        return getProxy(IContactMgr.class);
    }

    public ICustomerMgr getCustomerMgr() {
        return getProxy(ICustomerMgr.class);
    }

    public IProductMgr getProductMgr() {
        return getProxy(IProductMgr.class);
    }

    public IPrintingApiMgr getPrintingApiMgr() {
        return getProxy(IPrintingApiMgr.class);
    }

    public IUhfMonitorMgr getUhfMonitorMgr() {
        return getProxy(IUhfMonitorMgr.class);
    }

    /**
     * Unlike the other getters, this one bypasses getProxy, so the session and dialog rights
     * passed there are not given to this proxy.
     */
    public IUhfMgr getUhfMgrWihtoutSession() {
        return getProxyWithoutSession(IUhfMgr.class);
    }
}
