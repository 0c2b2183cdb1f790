/*
 * Answers two questions about CLIENTCATEGORYINVENTORY links: which client categories use an
 * inventory category, and whether a client category has any links.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.ClientCategory;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Which client categories use which inventory categories (CLIENTCATEGORYINVENTORY).
 */
@Repository
public class PDClientCategoryInventory implements IPersistenceDelegateBasic {

	/**
	 * Only ID, code and description are filled, and audit fields stay unset; categories come
	 * ordered by code.
	 */
	public ArrayList<ClientCategory> getAllClientCategoriesPerInvenotryCategory(long inventoryCategoryID) throws ServerArchipelException {
		return BillingSql.list("select CC.CLIENTCATEGORY_ID, CC.CATEGORYCODE, CC.DESCRIPTION from CLIENTCATEGORY CC join CLIENTCATEGORYINVENTORY CCI"
				+ " on CCI.CLIENTCATEGORY_ID = CC.CLIENTCATEGORY_ID where CCI.INVENTORYCATEGORY_ID = ? order by CC.CATEGORYCODE", rs -> {
					ClientCategory category = new ClientCategory(rs.getLong(1));
					category.setCategoryCode(rs.getString(2));
					category.setDescription(rs.getString(3));
					return category;
				}, inventoryCategoryID);
	}

	public boolean hasInventoriesLinked(long clientCategoryID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from CLIENTCATEGORYINVENTORY where CLIENTCATEGORY_ID = ?", clientCategoryID);
	}
}
