package obvatia.dal.billing;

import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.States;
import obvatia.bl.billing.TaxGroup;
import obvatia.exceptions.ServerArchipelException;

/**
 * Tax definitions: which tax group a state applies per invoice line type (TAXDEFINITION).
 */
@Repository
public class PDTaxDefinition {

	/** @return the tax groups the state defines with a rate of 0, whose state tax is not charged; empty without a state */
	public List<TaxGroup> getTaxGroupsToSuppress(States states) throws ServerArchipelException {
		// distinct, because the join can produce the same group once for each matching
		// TAXDEFINITION row of the state.
		return BillingSql.list("select distinct TG.TAXGROUP_ID, TG.CODE from TAXDEFINITION TD join TAXGROUP TG on TG.TAXGROUP_ID = TD.TAXGROUP_ID "
				+ "where TD.STATES_ID = ? and TG.TAXRATE = 0", rs -> {
					TaxGroup taxGroup = new TaxGroup(rs.getLong(1));
					taxGroup.setCode(rs.getString(2));
					return taxGroup;
				}, states == null ? -1 : states.getID());
	}
}
