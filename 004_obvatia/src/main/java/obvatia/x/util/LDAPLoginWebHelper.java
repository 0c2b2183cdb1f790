package obvatia.x.util;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.WebClientProxyAppServer;

import java.io.Serializable;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

/**
 * Domain (LDAP) login of the web clients. When the application server runs the LDAP module, a
 * login name with a domain ("DOMAIN\\user" or "user@domain") is checked against that domain's
 * directory and mapped to the application user; any other name is the application's own login.
 */
public class LDAPLoginWebHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final WebClientLogger logger = new WebClientLogger(LDAPLoginWebHelper.class);

    /**
     * Not serialized. After a session restore the proxy is null, and initLDAP() then throws.
     */
    private transient WebClientProxyAppServer proxy;
    private String resourceBundle = "WebClientX_General_Res";
    private int maxRetries;

    private boolean ldapModule;
    private boolean absLogin = true;

    private String loginName;
    private String password;
    private String domainLoginName;
    private SysUserProfile sysUser;
    private String exceptionCaptcha;

    /**
     * A helper without a server: every login is the application's own.
     */
    public LDAPLoginWebHelper() {
    }

    /**
     * Asks the server at once, so a null proxy makes the constructor throw.
     */
    public LDAPLoginWebHelper(WebClientProxyAppServer proxy, String resourceBundle, int maxRetries) throws ServerArchipelException {
        this.proxy = proxy;
        this.resourceBundle = resourceBundle;
        this.maxRetries = maxRetries;
        initLDAP();
    }

    /**
     * Asks the application server whether domain logins are on.
     */
    public void initLDAP() throws ServerArchipelException {
        if (proxy == null) {
            throw new ServerArchipelException("No connection to the application server");
        }
        ldapModule = proxy.getAuthenticationMgr().isLDAPModule();
    }

    public void handleEmptyLoginName() {
        // Returns to the application's own login with no name, password or user. exceptionCaptcha
        // keeps its value.
        absLogin = true;
        loginName = null;
        password = null;
        domainLoginName = null;
        sysUser = null;
    }

    /**
     * False stops the login: the domain refused the user or the user is unknown to the
     * application. The application's own login always passes here; its password is checked
     * afterwards.
     */
    public boolean hasValidUserPassLDAP(boolean solvedCaptcha, String loginName, String password) throws ServerArchipelException {
        this.loginName = loginName;
        this.password = password;
        // Cleared first, so a refused attempt never leaves the previous attempt's user in place.
        this.sysUser = null;
        // A name without a backslash or an @ goes to the application's own login even when domain
        // logins are on.
        if (!ldapModule || !isDomainName(loginName)) {
            absLogin = true;
            return true;
        }
        absLogin = false;
        // The trimmed name is used both for the bind and for the failed-login counter.
        domainLoginName = loginName.trim();
        if (!bindToDomain(domainLoginName, password)) {
            proxy.getAuthenticationMgr().increaseFailedLogins(domainLoginName);
            // The count is read after this failure was added. Example: with maxRetries 3 and two
            // earlier failures, this one makes 3, which is at least 3, so the page gets
            // MAXRETRIESREACHED instead of the warning. A solved captcha always gives the warning.
            if (!solvedCaptcha && proxy.getAuthenticationMgr().getIncorrectLoginsSincePwChange(domainLoginName) >= maxRetries) {
                exceptionCaptcha = "MAXRETRIESREACHED";
            } else {
                Utils.addWarningMessage(resourceBundle, "error.login.invalid", "loginForm");
            }
            return false;
        }
        SysUserProfile user = proxy.getAuthenticationMgr().getSysUserDetailsForAuthentication(domainLoginName);
        if (user == null) {
            Utils.addErrorMessage(resourceBundle, "error.login.invalid", "loginForm");
            return false;
        }
        // Failures are counted by login name, but the reset goes by user ID.
        proxy.getAuthenticationMgr().resetIncorrectLogins(user.getID());
        this.sysUser = user;
        // From here loginName and password hold the application user's name and stored password,
        // not the domain credentials.
        this.loginName = user.getName();
        this.password = user.getPassword();
        return true;
    }

    private static boolean isDomainName(String name) {
        // A null name is never a domain name.
        return name != null && (name.contains("\\") || name.contains("@"));
    }

    /**
     * Binds to the directory of the name's domain with the user's credentials.
     */
    private static boolean bindToDomain(String name, String password) {
        // An empty password is refused before any bind, because LDAP can accept a simple bind with
        // an empty password as an unauthenticated bind.
        if (password == null || password.isEmpty()) {
            return false;
        }
        // For "SALES\\jdoe" the domain is "SALES". For a name with @ it is the text after the
        // first @. A backslash wins when both appear.
        String domain = name.contains("\\") ? name.substring(0, name.indexOf('\\')) : name.substring(name.indexOf('@') + 1);
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://" + domain);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, name);
        env.put(Context.SECURITY_CREDENTIALS, password);
        try {
            // The bind takes place when the context is created, and closing it at once keeps no
            // connection open. Any NamingException, including an unreachable server, counts as a
            // refusal.
            new InitialDirContext(env).close();
            return true;
        } catch (NamingException e) {
            logger.info("Domain login refused for " + name + ": " + e.getMessage());
            return false;
        }
    }

    public boolean isABSLogin() {
        return absLogin;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getPassword() {
        return password;
    }

    public String getDomainLoginName() {
        return domainLoginName;
    }

    public SysUserProfile getSysUser() {
        return sysUser;
    }

    public String getExceptionCaptcha() {
        return exceptionCaptcha;
    }

    public void setExceptionCaptcha(String exceptionCaptcha) {
        this.exceptionCaptcha = exceptionCaptcha;
    }

    /**
     * The login page title: it asks for the domain login when domain logins are on.
     */
    public String getTitleBasedOnLoginMode() {
        return UtilResources.translate(resourceBundle, ldapModule ? "app.loginpage.title.domain" : "app.loginpage.title");
    }
}
