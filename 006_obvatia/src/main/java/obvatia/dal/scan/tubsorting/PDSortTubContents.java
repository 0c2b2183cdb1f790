package obvatia.dal.scan.tubsorting;

import obvatia.bl.scan.tubsorting.SortTubContentDetailsDTO;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * The items in a sort tub (table SORTTUBCONTENTS: SORTTUB_ID, UNIQUEITEM_ID, WEIGHT).
 */
@Repository
public class PDSortTubContents implements IPersistenceDelegateBasic {

	/** The number and total weight of the items in the tub; the tub's ID is the DTO's ID. */
	public SortTubContentDetailsDTO loadSortTubContentDetails(long sortTubID) throws ServerArchipelException {
		return BillingSql.first("select count(*), coalesce(sum(WEIGHT), 0) from SORTTUBCONTENTS where SORTTUB_ID = ?", rs -> {
			SortTubContentDetailsDTO dto = new SortTubContentDetailsDTO(sortTubID);
			dto.setNumberOfItems(rs.getInt(1));
			dto.setWeight(rs.getDouble(2));
			return dto;
		}, sortTubID);
	}

	/** Takes the item out of the tubs it lies in, lowering their weight by its weight there. */
	public void removeUniqueItemFromTubs(long uniqueItemID) throws ServerArchipelException {
		// Must run before the delete below, because the weight taken off is read from the contents
		// rows; greatest keeps it at 0 or above, e.g. 5.0 - 1.2 = 3.8, but 1.0 - 1.2 = 0.
		BillingSql.update("update SORTTUB T set WEIGHT = greatest(coalesce(T.WEIGHT, 0) - (select coalesce(sum(C.WEIGHT), 0) from SORTTUBCONTENTS C"
				+ " where C.SORTTUB_ID = T.SORTTUB_ID and C.UNIQUEITEM_ID = ?), 0), SYSTEMUSER_ID = ?, TIMESTAMP = ?"
				+ " where exists (select 1 from SORTTUBCONTENTS C where C.SORTTUB_ID = T.SORTTUB_ID and C.UNIQUEITEM_ID = ?)",
				uniqueItemID, ServerSessionMgr.getCurrentSysUserID(), new Timestamp(System.currentTimeMillis()), uniqueItemID);
		BillingSql.update("delete from SORTTUBCONTENTS where UNIQUEITEM_ID = ?", uniqueItemID);
	}

	/** Puts the item with its weight in the tub and adds the weight to the tub's. */
	public void addUniqueItemToTub(long sortTubID, long uniqueItemID, double weight) throws ServerArchipelException {
		BillingSql.update("insert into SORTTUBCONTENTS (SORTTUB_ID, UNIQUEITEM_ID, WEIGHT) values (?, ?, ?)", sortTubID, uniqueItemID, weight);
		// A tub whose WEIGHT is NULL is counted as 0 before adding.
		BillingSql.update("update SORTTUB set WEIGHT = coalesce(WEIGHT, 0) + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SORTTUB_ID = ?", weight, ServerSessionMgr.getCurrentSysUserID(),
				new Timestamp(System.currentTimeMillis()), sortTubID);
	}

	/** Moves all items of the tub into the other tub, with their weight; the first tub is left empty. */
	public void moveContents(long fromSortTubID, long toSortTubID) throws ServerArchipelException {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The target's weight is raised first, while the source's rows still carry its ID; after
		// the rows move, the sum over the source would be 0.
		BillingSql.update("update SORTTUB set WEIGHT = coalesce(WEIGHT, 0) + (select coalesce(sum(C.WEIGHT), 0) from SORTTUBCONTENTS C where C.SORTTUB_ID = ?),"
				+ " SYSTEMUSER_ID = ?, TIMESTAMP = ? where SORTTUB_ID = ?", fromSortTubID, ServerSessionMgr.getCurrentSysUserID(), now, toSortTubID);
		BillingSql.update("update SORTTUBCONTENTS set SORTTUB_ID = ? where SORTTUB_ID = ?", toSortTubID, fromSortTubID);
		// The source tub is set to 0 rather than lowered, since all of its rows have moved.
		BillingSql.update("update SORTTUB set WEIGHT = 0, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SORTTUB_ID = ?", ServerSessionMgr.getCurrentSysUserID(), now, fromSortTubID);
	}

	/** Empties the tub: its items are taken out and its weight is 0. */
	public void clearContents(long sortTubID) throws ServerArchipelException {
		BillingSql.update("delete from SORTTUBCONTENTS where SORTTUB_ID = ?", sortTubID);
		BillingSql.update("update SORTTUB set WEIGHT = 0, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SORTTUB_ID = ?", ServerSessionMgr.getCurrentSysUserID(),
				new Timestamp(System.currentTimeMillis()), sortTubID);
	}

	/**
	 * The values the first item in the tub is sorted on, by sort field (see
	 * SortingTubCalculator): customer debtor, customer market segment, product color, product
	 * group, washing process and fabric of the product (-1 when not set); empty for an empty tub.
	 */
	public Map<Integer, Long> getSortValuesOfFirstItem(long sortTubID) throws ServerArchipelException {
		// "First" is the item with the lowest UNIQUEITEM_ID; the map keys 1..6 are the column
		// positions. The customer comes from the wearer, otherwise from the distribution point's
		// department.
		Map<Integer, Long> values = BillingSql.first("select C.DEBTOR_ID, C.MARKETSEGMENT_ID, P.COLOR_ID, P.PRODUCTGROUP_ID, P.WASHINGPROCESS_ID, P.FABRIC_ID"
				+ " from SORTTUBCONTENTS STC join UNIQUEITEM UI on UI.UNIQUEITEM_ID = STC.UNIQUEITEM_ID join PRODUCT P on P.PRODUCT_ID = UI.PRODUCT_ID"
				+ " left join UNIQUEITEMNONPOOL UINP on UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID left join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = UINP.WEAREREMPLOYMENT_ID"
				+ " left join WEARER W on W.WEARER_ID = WE.WEARER_ID left join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = UI.DISTRIBUTIONPOINT_ID"
				+ " left join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID left join CUSTOMER C on C.CUSTOMER_ID = coalesce(W.CUSTOMER_ID, D.CUSTOMER_ID)"
				+ " where STC.SORTTUB_ID = ? order by STC.UNIQUEITEM_ID", rs -> {
					Map<Integer, Long> m = new HashMap<>();
					for (int i = 1; i <= 6; i++) {
						long v = rs.getLong(i);
						m.put(i, rs.wasNull() ? -1L : v);
					}
					return m;
				}, sortTubID);
		// An empty tub gives an empty map, never null.
		return values == null ? new HashMap<>() : values;
	}

	/** The components (sorting rule ID, sort field, reference ID) of the plant's sorting rules, by priority of the rules. */
	public List<long[]> getSortingRuleComponentsForPlant(long plantID) throws ServerArchipelException {
		// The left join keeps rules without components as one row with sort field 0 and reference
		// 0.
		return BillingSql.list("select R.SORTINGRULE_ID, coalesce(C.SORTFIELD, 0), coalesce(C.REFERENCEID, 0) from SORTINGRULE R"
				+ " left join SORTINGRULECOMPONENT C on C.SORTINGRULE_ID = R.SORTINGRULE_ID where R.PLANT_ID = ? order by R.PRIORITY, R.SORTINGRULE_ID, C.SORTFIELD",
				rs -> new long[] { rs.getLong(1), rs.getLong(2), rs.getLong(3) }, plantID);
	}
}
