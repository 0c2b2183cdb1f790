package obvatia.x.menu;

/**
 * The pages of the route check-in web client and their views.
 */
public enum WebXPage {

	/**
	 * Each value is a view id starting with "/". getXhtmlName returns it as it stands, and
	 * getNameRedirect uses it as its base.
	 */
	LOGIN("/login.xhtml"),
	ROUTE_CHECK_IN("/routeCheckIn.xhtml"),
	ROUTE_CHECK_IN_DETAILS_OVERVIEW("/routeCheckInDetails.xhtml"),
	ROUTE_CHECK_IN_DETAILS_OVERVIEW_PREVIEW("/routeCheckInDetailsPreview.xhtml"),
	ROUTE_CHECK_IN_DETAILS_CONTRACT_ADJUSTMENTS("/routeCheckInContractAdjustments.xhtml"),
	ROUTE_CHECK_IN_CONTRACT_ADJUSTMENT_DETAILS_BILLING("/contractAdjustmentDetailsBilling.xhtml"),
	ROUTE_CHECK_IN_CONTRACT_ADJUSTMENT_DETAILS_DELIVERY("/contractAdjustmentDetailsDelivery.xhtml"),
	ROUTE_CHECK_IN_CONTACTS_TAB("/routeCheckInContacts.xhtml"),
	ROUTE_CHECK_IN_CONTACT_DETAILS("/contactDetails.xhtml"),
	ROUTE_CHECK_IN_INVOICE_DETAILS("/invoiceDetails.xhtml");

	private final String xhtmlName;

	WebXPage(String xhtmlName) {
		this.xhtmlName = xhtmlName;
	}

	/**
	 * The view id of the page, e.g. "/routeCheckIn.xhtml".
	 */
	public String getXhtmlName() {
		return xhtmlName;
	}

	/**
	 * The outcome that redirects to the page; query parameters can be appended with "&amp;".
	 */
	public String getNameRedirect() {
		// E.g. ROUTE_CHECK_IN gives "/routeCheckIn.xhtml?faces-redirect=true". The flag makes JSF
		// answer with a redirect, so the browser's address shows the new page.
		return xhtmlName + "?faces-redirect=true";
	}
}
