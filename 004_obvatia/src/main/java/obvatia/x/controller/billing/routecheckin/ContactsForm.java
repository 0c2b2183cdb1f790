/*
 * Backs the route check-in contacts table as a view-scoped form. After construction it sets the
 * export file name and title, and it reads the tab title from a resource bundle. Its helpers turn
 * numeric status and priority codes into labels and blank out timestamps that fall on the maximum
 * date. The show-for-all-routes flag is also copied into the session map.
 */
package obvatia.x.controller.billing.routecheckin;

import obvatia.bl.applicationaccess.webX.IWebDialog;
import obvatia.util.ABSDateUtils;
import obvatia.x.helper.ContactsTableObject;
import obvatia.x.menu.WebXDialog;
import obvatia.x.model.GenericTableForm;
import obvatia.x.util.UtilResources;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Named;

import java.sql.Date;
import java.sql.Timestamp;

@Named
@ViewScoped
public class ContactsForm extends GenericTableForm<ContactsTableObject> {

	private boolean showForAllRoutes;
	private boolean reviewed;

	/***
	 * Constructor
	 */
	public ContactsForm() {
		super();
	}

	@Override
	public IWebDialog getLicenseDialogCode() {
		return WebXDialog.ROUTE_CHECK_IN;
	}

	@PostConstruct
	public void postConstruct() {
		initForm();
	}

	public void initForm() {		
		setExportFileName("RouteCheckInContacts");
		setExportFileTitle("Contacts");
	}

	@Override
	public String getTableFormTitle() {
		return UtilResources.translate("WebClientX_RouteCheckIn_Res", "routeCheckInDetails.tab.Contacts");
	}

	public boolean isShowForAllRoutes() {
		return showForAllRoutes;
	}

	public void setShowForAllRoutes(boolean showForAllRoutes) {
		this.showForAllRoutes = showForAllRoutes;
		// The flag is also stored in the session map so code outside this view-scoped bean can
		// read it, and any reader must use this exact key string.
		FacesContext.getCurrentInstance().getExternalContext().getSessionMap().put("showForAllRooutes",
				this.showForAllRoutes);
	}

	/**
	 * Get the status string var
	 * @param status
	 * @return
	 */
	public String getStatusString(int status) {
		// Codes 1 to 6 map to fixed labels; any other value, such as 0 or 7, gives an empty
		// string.
		switch (status) {
			case 1: {
				return "New";
			}
			case 2: {
				return "Follow Up";
			}
			case 3: {
				return "In Progress";
			}
			case 4: {
				return "Completed";
			}
			case 5: {
				return "Reviewed";
			}
			case 6: {
				return "Closed";
			}
			default: {
				return "";
			}
		}
	}

	/**
	 * Get the priority string var
	 * @param priority
	 * @return
	 */
	public String getPriorityString(int priority) {
		// Only 1 to 3 have labels, so a priority of 4 shows as blank.
		switch (priority) {
			case 1: {
				return "Low";
			}
			case 2: {
				return "Medium";
			}
			case 3: {
				return "High";
			}
			default: {
				return "";
			}
		}
	}

	/**
	 * Returns null if the timestamp's date is the ABS max date, otherwise the timestamp
	 * @param ts
	 * @return
	 */
	public Timestamp displayDateOrBlank(Timestamp ts) {
		// Only the calendar date is compared, so any time of day on the max date returns null; ts
		// must not be null here.
		if (ABSDateUtils.compareSQLDates(java.sql.Date.valueOf(ts.toLocalDateTime().toLocalDate()), ABSDateUtils.getABSMaxDate()) == 0) {
			return null;
		}
		return ts;
	}

	public boolean isReviewed() {
		return reviewed;
	}

	public void setReviewed(boolean reviewed) {
		this.reviewed = reviewed;
	}

}
