package obvatia.bl.invgen.comparator;

import java.util.Comparator;

import obvatia.bl.garment.GarmentSalesHistory;

/**
 * Orders sales history lines by product, size, sales price and sales date, so equal sales are grouped on one invoice line.
 */
public class ComparatorSalesHistoryLines implements Comparator<Object> {

	@Override
	public int compare(Object o1, Object o2) {
		GarmentSalesHistory s1 = (GarmentSalesHistory) o1;
		GarmentSalesHistory s2 = (GarmentSalesHistory) o2;
		int result = Long.compare(ComparatorPLPC.id(s1.getProduct()), ComparatorPLPC.id(s2.getProduct()));
		if (result == 0) {
			result = Long.compare(ComparatorPLPC.id(s1.getSizeDefinition()), ComparatorPLPC.id(s2.getSizeDefinition()));
		}
		if (result == 0) {
			// Double.compare orders prices totally: -0.0 before 0.0, and NaN after every number.
			result = Double.compare(s1.getSalesPrice(), s2.getSalesPrice());
		}
		// The sales date breaks ties only when both lines have one; otherwise equal lines return
		// 0.
		if (result == 0 && s1.getSalesdate() != null && s2.getSalesdate() != null) {
			result = s1.getSalesdate().compareTo(s2.getSalesdate());
		}
		return result;
	}
}
