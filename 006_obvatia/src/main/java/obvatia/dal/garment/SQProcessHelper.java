package obvatia.dal.garment;

import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Holds the statement reading status quo set lines while invoicing in advance (prepared once for the
 * invoice business unit, closed when done), and builds the filters the status quo line readers share.
 */
@Service
@Scope("prototype")
public class SQProcessHelper {

	/**
	 * State shared between preparing and binding, so each status quo run needs its own prototype
	 * instance.
	 */
	private PreparedStatement stmtSQSetLines;
	private long invoiceBusinessUnitID;
	private boolean onWearerLevel;
	private final List<Object> subTypeParams = new ArrayList<>();

	/**
	 * Prepares the statement reading the status quo set lines of the type for the invoice business
	 * unit (-1 for all) and the sub types when given; per wearer employment when onWearerLevel, all
	 * sizes summed when compressSizes.
	 */
	public void prepareStatementsForInvInAdvance(long invoiceBusinessUnitID, int sqType, List<?> sqSubTypes, boolean compressSizes, boolean onWearerLevel)
			throws ServerArchipelException {
		// An earlier statement is closed first, so preparing again leaves none open.
		closeStatementsForInvInAdvance();
		this.invoiceBusinessUnitID = invoiceBusinessUnitID;
		this.onWearerLevel = onWearerLevel;
		// sqType comes first, then the sub types, matching the order of their placeholders in the
		// statement.
		subTypeParams.clear();
		subTypeParams.add(sqType);
		String subTypes = subTypeCondition("SQH", sqSubTypes, subTypeParams);
		try {
			// The week range compares YEAR * 100 + WEEK, so its bounds must have that form. With
			// compressSizes, -1 replaces the size so all sizes read alike. The newest week comes
			// first.
			stmtSQSetLines = Transaction.getConnection().prepareStatement("select SQ.MAXINV, SQ.TOTALCIRCINV, SQ.FREEMAXINV, SQ.FREECIRCINV, SQ.NUMBEREMPLOYMENTSCHARGE,"
					+ " SQ.NUMBEREMPLOYMENTSFREE, SQ.NUMBEREMPLOYMENTSRENTSTOP, SQ.NUMBEREMPLCUSTRENTSTOP, " + (compressSizes ? "-1" : "SQ.SIZEDEFINITION_LINK_ID")
					+ ", SQH.STATUSQUOHEADER_ID, SQH.YEAR, SQH.WEEK from SQSETINCIRCULATION SQ join STATUSQUOHEADER SQH on SQH.STATUSQUOHEADER_ID = SQ.STATUSQUOHEADER_ID"
					+ " where SQH.STATUSQUOTYPE = ?" + subTypes + " and (? <= 0 or SQH.INVOICEBUSINESSUNIT_ID = ?)"
					+ (onWearerLevel ? " and SQ.WEAREREMPLOYMENT_LINK_ID = ?" : "") + " and SQ.DISTRIBUTIONPOINT_LINK_ID = ? and SQ.PRODUCT_LINK_ID = ?"
					+ " and SQ.FINISHINGMETHOD_ID = ? and SQ.CHANGESPERWEEK = ? and SQH.YEAR * 100 + SQH.WEEK between ? and ? order by SQH.YEAR desc, SQH.WEEK desc");
		} catch (Exception e) {
			// When preparing fails, the statement stays null, as the close above left it.
			ExceptionHandlerServer.handle(e);
		}
	}

	public void closeStatementsForInvInAdvance() {
		DbUtils.close(stmtSQSetLines);
		stmtSQSetLines = null;
	}

	/**
	 * Binds the lookup of the status quo set lines of the wearer employment (when per wearer),
	 * distribution point, product, finishing method and changes per week in the year/week range.
	 */
	PreparedStatement bindSQSetLines(long wearerEmploymentID, long distributionPointID, long productID, long finishingMethodID, int changesPerWeek, int fromYearWeek,
			int toYearWeek) throws SQLException {
		// Parameters follow the placeholders: type and sub types, then the business unit twice
		// (the "<= 0" test and the match), then the wearer employment only per wearer, then the
		// rest.
		List<Object> params = new ArrayList<>(subTypeParams);
		params.add(invoiceBusinessUnitID);
		params.add(invoiceBusinessUnitID);
		if (onWearerLevel) {
			params.add(wearerEmploymentID);
		}
		params.addAll(List.of(distributionPointID, productID, finishingMethodID, changesPerWeek, fromYearWeek, toYearWeek));
		// The one statement serves every lookup; clearing drops the previous lookup's values.
		stmtSQSetLines.clearParameters();
		BillingSql.bind(stmtSQSetLines, params.toArray());
		// The caller must not close it; closeStatementsForInvInAdvance does.
		return stmtSQSetLines;
	}

	/**
	 * The condition keeping lines of products of the customer activities (none when no activities
	 * are given); adds the activity IDs to the parameters.
	 */
	static String activityCondition(String productColumn, List<?> customerActivities, List<Object> params) {
		if (customerActivities == null || customerActivities.isEmpty()) {
			return "";
		}
		List<String> marks = new ArrayList<>();
		for (Object o : customerActivities) {
			// Elements must be CustomerActivities. IDs are added in the same order as their
			// placeholders.
			params.add(((CustomerActivities) o).getActivity().getID());
			marks.add("?");
		}
		return " and " + productColumn + " in (select P.PRODUCT_ID from PRODUCT P join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID where PG.ACTIVITY_ID in ("
				+ String.join(", ", marks) + "))";
	}

	/** The condition keeping headers of the sub types (none when not given); adds them to the parameters. */
	static String subTypeCondition(String alias, List<?> subTypes, List<Object> params) {
		if (subTypes == null || subTypes.isEmpty()) {
			return "";
		}
		List<String> marks = new ArrayList<>();
		for (Object o : subTypes) {
			params.add(o);
			marks.add("?");
		}
		// Parameters are appended, so the condition must be placed in the SQL where its
		// placeholders fall in that order.
		return " and " + alias + ".SUBTYPE in (" + String.join(", ", marks) + ")";
	}

	/** The condition keeping lines of the sizes (none when not given); adds their IDs to the parameters. */
	static String sizeCondition(String sizeColumn, List<?> sizes, List<Object> params) {
		if (sizes == null || sizes.isEmpty()) {
			return "";
		}
		List<String> marks = new ArrayList<>();
		for (Object o : sizes) {
			params.add(((SizeDefinition) o).getID());
			marks.add("?");
		}
		return " and " + sizeColumn + " in (" + String.join(", ", marks) + ")";
	}
}
