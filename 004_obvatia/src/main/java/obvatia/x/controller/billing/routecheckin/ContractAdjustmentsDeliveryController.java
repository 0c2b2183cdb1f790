package obvatia.x.controller.billing.routecheckin;

import obvatia.x.controller.AbstractController;
import obvatia.x.helper.ContractAdjustmentsTableObject;
import obvatia.x.menu.WebXPage;
import obvatia.x.model.billing.routecheckin.ContractAdjustmentsDeliveryDetailsForm;
import obvatia.x.model.billing.routecheckin.ContractAdjustmentsDeliveryForm;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The delivery grid of the contract adjustments tab: the delivery transactions (types 505L, 506L, 507L)
 * of the route, each opening its delivery detail page.
 */
@Named
@ViewScoped
public class ContractAdjustmentsDeliveryController extends AbstractController<ContractAdjustmentsTableObject, ContractAdjustmentsDeliveryForm> {

	private static final long serialVersionUID = 1L;

	/**
	 * No ID is shared with the billing grid's 500L, 501L and 504L, so a row appears in at most one
	 * of the two grids.
	 */
	private static final List<Long> TRANSACTION_TYPES = Arrays.asList(505L, 506L, 507L);

	@Inject
	private ContractAdjustmentsDeliveryForm form;

	@PostConstruct
	public void postConstruct() {
		super.init();
		form.initForm();
	}

	/**
	 * Loads the delivery rows out of all contract adjustment rows of the route.
	 */
	public void loadTableRecords(List<ContractAdjustmentsTableObject> gridData) {
		// Filtering keeps the order of gridData. Rows of other types are left out.
		form.loadTableRecords(gridData.stream()
				.filter(obj -> TRANSACTION_TYPES.contains(obj.getRt().getRouteTransactionType().getID()))
				.collect(Collectors.toList()));
	}

	/**
	 * Opened from this grid, the detail page returns to the contract adjustments tab.
	 */
	@Override
	public String modifyAction(ContractAdjustmentsTableObject selectedObject) {
		// The flag is set to false in the conversation before leaving, so the detail page does not
		// take this as an opening from the billing screen.
		conversationBean.set(ContractAdjustmentsDeliveryDetailsForm.class,
				ContractAdjustmentsDeliveryDetailsForm.COMING_FROM_BILLING_SCREEEN, false);
		return WebXPage.ROUTE_CHECK_IN_CONTRACT_ADJUSTMENT_DETAILS_DELIVERY.getNameRedirect();
	}

	@Override
	public ContractAdjustmentsDeliveryForm getForm() {
		return form;
	}

	@Override
	public void setForm(ContractAdjustmentsDeliveryForm form) {
		this.form = form;
	}
}
