package obvatia.bl.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.product.Product;
import obvatia.dal.customer.PDCustomerBudgetProtection;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDPLPCBudgetProtection;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/**
 * Budget protection defaults taken over from the customer, and the clean-up when a product's
 * material protection is switched off.
 */
@Service
public class BudgetProtectionHelper implements MethodObject {

	private PDCustomerBudgetProtection pdCustomerBudgetProtection;
	private PDPLPCBudgetProtection pdPLPCBudgetProtection;
	private PDDepartment pdDepartment;

	/**
	 * Garment setup, maintenance, loss and repair protection of the distribution point's customer
	 * as the point's budget protection; null when the customer has no budget protection.
	 */
	public DistribPointBgProtection getDistribPointBGProtectionFromCustomer(DistributionPoint dip) throws ServerArchipelException {
		// Without a department there is no customer to take the defaults from.
		if (dip.getDepartment() == null) {
			return null;
		}
		Department department = dip.getDepartment();
		if (department.getCustomer() == null) {
			// The customer may not be loaded on the department yet. The check below is repeated
			// because the department may still have no customer after loading.
			pdDepartment.loadInfo(department);
		}
		if (department.getCustomer() == null) {
			return null;
		}
		CustomerBudgetProtection customerProtection = new CustomerBudgetProtection(department.getCustomer().getID());
		try {
			// NoDataFoundException means the customer has no budget protection record, which is
			// not treated as an error here.
			pdCustomerBudgetProtection.loadInfo(customerProtection, false);
		} catch (NoDataFoundException e) {
			return null;
		}
		// Only the four garment flags are taken over. Everything else keeps the defaults of a new
		// DistribPointBgProtection.
		DistribPointBgProtection protection = new DistribPointBgProtection(dip.getID());
		protection.setGarmentSetup(customerProtection.isGarmentSetup());
		protection.setGarmentMaintenance(customerProtection.isGarmentMaintenance());
		protection.setGarmentLoss(customerProtection.isGarmentLoss());
		protection.setGarmentRepair(customerProtection.isGarmentRepair());
		return protection;
	}

	/**
	 * A product without material maintenance protection has no default maintenance percentage, and
	 * the specific maintenance or loss percentages of its customer product lines are cleared when the
	 * product no longer offers that protection.
	 */
	public void actionsBeforeStoreProduct(Product product) throws ServerArchipelException {
		// Zero means the product offers no protection of that kind.
		boolean noMaintenance = product.getMaterialMaintenanceProtection() == 0;
		boolean noLoss = product.getMaterialLossProtection() == 0;
		if (noMaintenance) {
			product.setMMPDefaultPercentage(0);
		}
		// Only stored products (ID above zero) can have customer product lines to clear, so new
		// products skip the call. The two flags select which percentages are cleared.
		if (product.getID() > 0 && (noMaintenance || noLoss)) {
			pdPLPCBudgetProtection.clearSpecificPercentagesForProduct(product.getID(), noMaintenance, noLoss);
		}
	}
}
