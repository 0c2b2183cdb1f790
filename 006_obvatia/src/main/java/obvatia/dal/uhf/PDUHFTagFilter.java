package obvatia.dal.uhf;

import obvatia.bl.uhf.UHFTagFilter;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The tag filters (UHFTAGFILTER) the UHF readers apply to what they read.
 */
@Repository
public class PDUHFTagFilter implements IPersistenceDelegateBasic {

	/**
	 * All tag filters; no criteria are applied.
	 */
	public ArrayList<UHFTagFilter> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return BillingSql.list("select UHFTAGFILTER_ID, TAGFILTER, FORCONTAINERS from UHFTAGFILTER order by UHFTAGFILTER_ID", rs -> {
			UHFTagFilter filter = new UHFTagFilter(rs.getLong(1));
			filter.setTagFilter(rs.getString(2));
			filter.setForContainers("Y".equals(rs.getString(3)));
			return filter;
		});
	}

	public boolean existsUHFTagForContainers() throws ServerArchipelException {
		return BillingSql.exists("select 1 from UHFTAGFILTER where FORCONTAINERS = 'Y'");
	}
}
