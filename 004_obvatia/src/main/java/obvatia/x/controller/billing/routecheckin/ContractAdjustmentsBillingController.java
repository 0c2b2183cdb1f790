package obvatia.x.controller.billing.routecheckin;

import obvatia.x.controller.AbstractController;
import obvatia.x.helper.ContractAdjustmentsTableObject;
import obvatia.x.menu.WebXPage;
import obvatia.x.model.billing.routecheckin.ContractAdjustmentsBillingForm;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The billing grid of the contract adjustments tab: the billing transactions (types 500L, 501L, 504L)
 * of the route, each opening its billing detail page.
 */
@Named
@ViewScoped
public class ContractAdjustmentsBillingController extends AbstractController<ContractAdjustmentsTableObject, ContractAdjustmentsBillingForm> {

	private static final long serialVersionUID = 1L;

	/**
	 * IDs of the route transaction types for this grid. The delivery grid takes 505L, 506L and
	 * 507L from the same rows.
	 */
	private static final List<Long> TRANSACTION_TYPES = Arrays.asList(500L, 501L, 504L);

	@Inject
	private ContractAdjustmentsBillingForm form;

	@PostConstruct
	public void postConstruct() {
		super.init();
		form.initForm();
	}

	/**
	 * Loads the billing rows out of all contract adjustment rows of the route.
	 */
	public void loadTableRecords(List<ContractAdjustmentsTableObject> gridData) {
		// Filters the tab's shared rows and keeps their order. Every row must have getRt() and its
		// transaction type set, or the filter fails on it.
		form.loadTableRecords(gridData.stream()
				.filter(obj -> TRANSACTION_TYPES.contains(obj.getRt().getRouteTransactionType().getID()))
				.collect(Collectors.toList()));
	}

	@Override
	public String modifyAction(ContractAdjustmentsTableObject selectedObject) {
		return WebXPage.ROUTE_CHECK_IN_CONTRACT_ADJUSTMENT_DETAILS_BILLING.getNameRedirect();
	}

	@Override
	public ContractAdjustmentsBillingForm getForm() {
		return form;
	}

	@Override
	public void setForm(ContractAdjustmentsBillingForm form) {
		this.form = form;
	}
}
