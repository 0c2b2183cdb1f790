package obvatia.scan.menu;

/**
 * The pages of the scan web client and their views.
 */
public enum WebPage {

    LOGIN("/login.xhtml"),
    ROUTE_RETURNS("/routeReturns.xhtml"),
    ITEMS_DETAILS("/itemsDetails.xhtml");

    private final String xhtmlName;

    WebPage(String xhtmlName) {
        this.xhtmlName = xhtmlName;
    }

    public String getXhtmlName() {
        return xhtmlName;
    }

    public String getNameRedirect() {
        // The query parameter makes JSF navigate by redirect rather than by forward.
        return xhtmlName + "?faces-redirect=true";
    }
}
