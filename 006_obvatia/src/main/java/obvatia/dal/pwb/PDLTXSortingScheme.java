package obvatia.dal.pwb;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Sorting schemes: the fields (LTXSORTINGSCHEMEFIELD, in sequence, each with a length) a client's sort
 * string is made of. Field types: 1 customer number, 2 department number, 3 room sort order, 4 client
 * number, 5 search name, 6 delivery point code.
 */
@Repository
public class PDLTXSortingScheme implements IPersistenceDelegateBasic {

	/**
	 * The sort string of the client: the scheme's fields one after the other, numbers padded left
	 * with zeros and texts right with spaces to their length (longer values are cut).
	 */
	public String makeSortSTring(long customerNumber, long departmentNumber, String roomSortOrder, long clientNumber, String searchName,
			String deliveryPointCode, long sortingSchemeID) throws ServerArchipelException {
		// Each field comes back as {type, length} in SEQUENCENUMBER order; a scheme without fields
		// gives an empty string.
		List<int[]> fields = BillingSql.list("select FIELDTYPE, FIELDLENGTH from LTXSORTINGSCHEMEFIELD where LTXSORTINGSCHEME_ID = ? order by SEQUENCENUMBER",
				rs -> new int[] { rs.getInt(1), rs.getInt(2) }, sortingSchemeID);
		StringBuilder sort = new StringBuilder();
		for (int[] field : fields) {
			int length = field[1];
			switch (field[0]) {
			case 1 -> sort.append(number(customerNumber, length));
			case 2 -> sort.append(number(departmentNumber, length));
			case 3 -> sort.append(text(roomSortOrder, length));
			case 4 -> sort.append(number(clientNumber, length));
			case 5 -> sort.append(text(searchName, length));
			case 6 -> sort.append(text(deliveryPointCode, length));
			// An unknown field type still takes its length as spaces, so the fields after it keep
			// their positions.
			default -> sort.append(text("", length));
			}
		}
		return sort.toString();
	}

	/**
	 * Too long keeps the rightmost digits: 123456 at length 4 gives "3456"; 42 at length 5 gives
	 * "00042".
	 */
	private static String number(long value, int length) {
		String s = String.valueOf(value);
		if (s.length() > length) {
			return s.substring(s.length() - length);
		}
		return "0".repeat(length - s.length()) + s;
	}

	/**
	 * Null counts as empty: "AB" at length 4 gives "AB  ", "ABCDE" at length 3 gives "ABC".
	 */
	private static String text(String value, int length) {
		String s = value == null ? "" : value;
		if (s.length() > length) {
			return s.substring(0, length);
		}
		return s + " ".repeat(length - s.length());
	}
}
