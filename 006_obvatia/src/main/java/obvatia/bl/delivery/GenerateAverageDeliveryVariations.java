/*
 * Creates delivery variations for one delivery date. It selects distribution points by customer,
 * department and distribution point number ranges. Then it walks the standard delivery lines the
 * data layer returns for each point and the date, and filters their products by kind and code
 * ranges. Each line gets an amount from either a fixed piece count or a percentage of the
 * four-week weekly average delivered quantity. Every non-zero amount becomes an unprocessed
 * variation with origin 12, carrying the line's product, size and finishing method plus the given
 * reason code and reference. The progress listener may be null; each use checks it.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Average orders: for the distribution points in the ranges, every standard delivery line that
 * delivers on the date (products in the activity, product group and product code ranges and of
 * the chosen kinds: linen 1, garments 2, sales 3) gets a delivery variation of the average
 * delivered quantity of the last four weeks times multiply percent, or of multiply pieces when
 * the quantity is fixed.
 */
@Service
@Scope("prototype")
public class GenerateAverageDeliveryVariations implements MethodObject {

	/** Origin of the delivery variations made as average orders. */
	static final int ORIGIN_AVERAGE_ORDER = 12;

	private PDStandardDeliveryLine pdStandardDeliveryLine;
	private PDDeliveryVariations pdDeliveryVariations;

	public void generateAverageDeliveryVariations(ProxyCallbackProgressListener progress, Date deliveryDate, long minCustomerNo, long maxCustomerNo,
			long minDepartmentNo, long maxDepartmentNo, long minDistributionPointNo, long maxDistributionPointNo, String minActivityCode, String maxActivityCode,
			String minProductGroupCode, String maxProductGroupCode, String minProductCode, String maxProductCode, boolean garments, boolean nonGarments,
			boolean sales, ReasonCode reasonCode, int multiply, String reference, boolean fixedQuantity) throws ServerArchipelException {
		// All three ranges are inclusive because they use between; the order fixes the sequence in
		// which the progress bar advances.
		List<Long> distributionPoints = BillingSql.list("select DP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DP join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID"
				+ " join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID where C.CUSTOMERNUMBER between ? and ? and D.DEPARTMENTNUMBER between ? and ?"
				+ " and DP.DISTRIBUTIONPOINTNUMBER between ? and ? order by C.CUSTOMERNUMBER, D.DEPARTMENTNUMBER, DP.DISTRIBUTIONPOINTNUMBER", rs -> rs.getLong(1),
				minCustomerNo, maxCustomerNo, minDepartmentNo, maxDepartmentNo, minDistributionPointNo, maxDistributionPointNo);
		// The average window runs from four weeks before the delivery date up to, but not
		// including, the delivery date.
		Date fourWeeksBack = Date.valueOf(deliveryDate.toLocalDate().minusWeeks(4));
		int created = 0;
		if (progress != null) {
			progress.setNoOfUnitsBar(distributionPoints.size());
		}
		for (Long distributionPointID : distributionPoints) {
			for (StandardDeliveryLine line : pdStandardDeliveryLine.getLinesForAddAverageOrders(deliveryDate, distributionPointID, 0)) {
				ProductListPerDistributionPoint plpd = line.getProductListPerDistrPoint();
				// A line is skipped when it has no product-list entry or product, or when inRanges
				// rejects the product; inRanges costs one query per line.
				if (plpd == null || plpd.getProduct() == null || !inRanges(plpd.getProduct().getID(), minActivityCode, maxActivityCode, minProductGroupCode,
						maxProductGroupCode, minProductCode, maxProductCode, garments, nonGarments, sales)) {
					continue;
				}
				// A line without a size sums only quantities stored with size -1.
				long sizeID = plpd.getSizeDefinition() == null ? -1 : plpd.getSizeDefinition().getID();
				// With fixedQuantity, multiply is used directly as the piece count.
				int amount = multiply;
				if (!fixedQuantity) {
					// The four-week sum is always divided by 4, however many deliveries there
					// were, giving a weekly average; with no deliveries nvl makes it 0.
					double average = BillingSql.doubleValue("select nvl(sum(L.DELIVEREDAMOUNT), 0) / 4 from PACKINGNOTELINE L join PACKINGNOTE PN on PN.PACKINGNOTE_ID = L.PACKINGNOTE_ID"
							+ " where PN.DISTRIBUTIONPOINT_ID = ? and L.PRODUCT_ID = ? and L.SIZEDEFINITION_ID = ? and PN.DELIVERYDATE >= ? and PN.DELIVERYDATE < ?",
							distributionPointID, plpd.getProduct().getID(), sizeID, fourWeeksBack, deliveryDate);
					// multiply is a percentage. Example: 30 delivered in four weeks gives 7.5;
					// with multiply 120 that is 9.0, so 9, and with multiply 100, Math.round turns
					// 7.5 into 8.
					amount = (int) Math.round(average * multiply / 100d);
				}
				// Only exactly zero is skipped; a negative multiply produces negative amounts that
				// are kept.
				if (amount == 0) {
					continue;
				}
				DeliveryVariations variation = new DeliveryVariations();
				variation.setDistributionPoint(new DistributionPoint(distributionPointID));
				variation.setProduct(plpd.getProduct());
				variation.setSizeDefinition(plpd.getSizeDefinition());
				variation.setFinishingMethod(plpd.getFinishingMethod());
				variation.setDeliveryDate(deliveryDate);
				variation.setAmount(amount);
				variation.setReasonCode(reasonCode);
				variation.setReference(reference);
				variation.setOrigin(ORIGIN_AVERAGE_ORDER);
				variation.setProcessed(false);
				pdDeliveryVariations.create(variation);
				created++;
			}
			if (progress != null) {
				progress.incrementBar();
			}
		}
		if (progress != null) {
			progress.setMessage(created + " average delivery variations created for " + deliveryDate);
		}
	}

	/**
	 * Looks up the product's code, group code, activity code and kind in one query. It returns
	 * false when no row comes back, which includes a product whose group or activity row is
	 * missing because of the inner joins.
	 */
	private static boolean inRanges(long productID, String minActivity, String maxActivity, String minGroup, String maxGroup, String minProduct,
			String maxProduct, boolean garments, boolean nonGarments, boolean sales) throws ServerArchipelException {
		Object[] product = BillingSql.first("select P.CODE, PG.CODE, A.CODE, P.TYPEOFMERCHANDISE from PRODUCT P join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID"
				+ " join ACTIVITY A on A.ACTIVITY_ID = PG.ACTIVITY_ID where P.PRODUCT_ID = ?", rs -> new Object[] { rs.getString(1), rs.getString(2), rs.getString(3),
						rs.getInt(4) }, productID);
		if (product == null) {
			return false;
		}
		int kind = (Integer) product[3];
		// && binds tighter than ||, so each kind is checked only against its own flag: 1 with
		// nonGarments, 2 with garments, 3 with sales.
		boolean kindChosen = kind == 1 && nonGarments || kind == 2 && garments || kind == 3 && sales;
		return kindChosen && between((String) product[0], minProduct, maxProduct) && between((String) product[1], minGroup, maxGroup)
				&& between((String) product[2], minActivity, maxActivity);
	}

	private static boolean between(String value, String min, String max) {
		// A null or empty bound leaves that side open, and a null value never matches. The
		// comparison is lexicographic, so "10" sorts before "9".
		return value != null && (min == null || min.isEmpty() || value.compareTo(min) >= 0) && (max == null || max.isEmpty() || value.compareTo(max) <= 0);
	}
}
