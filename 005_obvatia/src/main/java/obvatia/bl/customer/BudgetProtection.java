/*
 * Holds a customer's budget protection choices, flags for garment maintenance and garment loss
 * plus a loss percentage, and defines the int codes of the price components. getPriceComponentList
 * hands out those codes as one fixed list shared by every caller.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BudgetProtection extends PersistentObject {

	public BudgetProtection() {
		this(-1);
	}

	public BudgetProtection(long id) {
		super(id);
	}

	private boolean garmentMaintenance;
	/**
	 * A plain double with no range check, set apart from the garmentLoss flag; nothing here ties
	 * the two together.
	 */
	private double garmentLossPercentage;
	private boolean garmentLoss;

	public boolean isGarmentMaintenance() {
		return garmentMaintenance;
	}

	public void setGarmentMaintenance(boolean garmentMaintenance) {
		this.garmentMaintenance = garmentMaintenance;
	}

	public double getGarmentLossPercentage() {
		return garmentLossPercentage;
	}

	public void setGarmentLossPercentage(double garmentLossPercentage) {
		this.garmentLossPercentage = garmentLossPercentage;
	}

	public boolean isGarmentLoss() {
		return garmentLoss;
	}

	public void setGarmentLoss(boolean garmentLoss) {
		this.garmentLoss = garmentLoss;
	}

	/**
	 * Price components of budget protection: material maintenance (GMP), sales (GSP), loss (GLP),
	 * repair (GRP) and emblems (GEP).
	 */
	public static final int MATERIAL_MAINTENANCE = 1;
	public static final int SALES = 2;
	public static final int LOSS = 3;
	public static final int REPAIR = 4;
	public static final int EMBLEM = 5;

	/**
	 * Built once when the class loads; the unmodifiable wrapper makes add, remove and set throw
	 * UnsupportedOperationException, which is what lets every caller share this one instance. It
	 * holds the codes 1 to 5 in that order.
	 */
	private static final List<Integer> PRICE_COMPONENTS = Collections.unmodifiableList(
			Arrays.asList(MATERIAL_MAINTENANCE, SALES, LOSS, REPAIR, EMBLEM));

	/**
	 * @return the price components of budget protection
	 */
	public static List<Integer> getPriceComponentList() {
		return PRICE_COMPONENTS;
	}
}
