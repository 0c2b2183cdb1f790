package obvatia.dal.applicationaccess;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The quantities the plant should produce per product on each day of the week (OPTIMANORM).
 */
@Repository
public class PDOptimaNorm implements IPersistenceDelegateBasic {

	/**
	 * Per product of the plant on the day: the product ID, the product code and the norm.
	 */
	public ArrayList<Object[]> getAllOptimaNormOnDay(long plantID, long dayID) throws ServerArchipelException {
		// One Object[] per row: product ID (Long), code (String), norm (Double). Rows are sorted
		// by product code, and the inner join leaves out norms whose product has no PRODUCT row.
		return new ArrayList<>(SqlRunner.list("select N.PRODUCT_ID, P.CODE, N.NORMQUANTITY from OPTIMANORM N join PRODUCT P on P.PRODUCT_ID = N.PRODUCT_ID "
				+ "where N.PLANT_ID = ? and N.DAY_ID = ? order by P.CODE", rs -> new Object[] { rs.getLong(1), rs.getString(2), rs.getDouble(3) },
				plantID, dayID));
	}
}
