package obvatia.dal.product;

import obvatia.bl.product.SizeDefinition;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Sizes that may be delivered instead of a size (ALTERNATIVESIZEDEFINITION: SIZEDEFINITION_ID and its
 * ALTERNATIVESIZEDEFINITION_ID), e.g. the finished sizes of an unfinished size.
 */
@Repository
public class PDAlternativeSizeDefinition implements IPersistenceDelegateBasic {

	/**
	 * The finished sizes of the (unfinished) size: the sizes whose unfinished size it is; only
	 * those that are also alternatives of it when filterOnAlternativeSize.
	 */
	public ArrayList<SizeDefinition> getAllFinishedSizeDefinitions(long sizeDefinitionID, boolean filterOnAlternativeSize) throws ServerArchipelException {
		// The filter adds a second placeholder, so the parameter array must grow with it: one ID
		// when filterOnAlternativeSize is false, the same ID twice when true. A size is listed
		// only if its unfinished size is this one; being an alternative alone is not enough.
		return BillingSql.list("select S.SIZEDEFINITION_ID, S.CODE from SIZEDEFINITION S where S.UNFINISHEDSIZEDEFINITION_ID = ?"
				+ (filterOnAlternativeSize ? " and exists (select 1 from ALTERNATIVESIZEDEFINITION A where A.SIZEDEFINITION_ID = ? and A.ALTERNATIVESIZEDEFINITION_ID = S.SIZEDEFINITION_ID)" : "")
				+ " order by S.CODE", this::read, filterOnAlternativeSize ? new Object[] { sizeDefinitionID, sizeDefinitionID } : new Object[] { sizeDefinitionID });
	}

	/**
	 * True only for the exact pair in this direction; the reverse pair (alternative as size) is a
	 * separate row and is not checked.
	 */
	public boolean isAlternativeForSize(long sizeDefinitionID, long alternativeSizeDefinitionID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from ALTERNATIVESIZEDEFINITION where SIZEDEFINITION_ID = ? and ALTERNATIVESIZEDEFINITION_ID = ?", sizeDefinitionID,
				alternativeSizeDefinitionID);
	}

	/** The alternatives of the size that the product has a product size for. */
	public ArrayList<SizeDefinition> getAllAlternativeSizesForProductSize(long sizeDefinitionID, long productID) throws ServerArchipelException {
		// The inner join with PRODUCTSIZE drops alternatives the product has no product size for.
		// The result follows the product's SEQUENCENUMBER, not the size code.
		return BillingSql.list("select S.SIZEDEFINITION_ID, S.CODE from ALTERNATIVESIZEDEFINITION A join SIZEDEFINITION S on S.SIZEDEFINITION_ID = A.ALTERNATIVESIZEDEFINITION_ID"
				+ " join PRODUCTSIZE PS on PS.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID where A.SIZEDEFINITION_ID = ? and PS.PRODUCT_ID = ? order by PS.SEQUENCENUMBER", this::read,
				sizeDefinitionID, productID);
	}

	/**
	 * Column positions 1 and 2 must match the select lists of both queries above: ID first, then
	 * CODE.
	 */
	private SizeDefinition read(ResultSet rs) throws SQLException {
		SizeDefinition size = new SizeDefinition(rs.getLong(1));
		size.setCode(rs.getString(2));
		return size;
	}
}
