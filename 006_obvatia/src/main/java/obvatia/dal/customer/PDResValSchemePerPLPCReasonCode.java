package obvatia.dal.customer;

import obvatia.bl.customer.ResidualValueScheme;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The residual value schemes that apply to an entry of a customer's product list for a reason
 * code (RESVALSCHEMEPERPLPCREASONCODE), instead of the scheme on the entry itself.
 */
@Repository
public class PDResValSchemePerPLPCReasonCode implements IPersistenceDelegateBasic {

	private PDResidualValueScheme pdResidualValueScheme;

	/** @return the loaded scheme for the product list entry and reason code, or null when none is set up */
	public ResidualValueScheme getResidualValSchemeForPLPCReasonCode(long plpcID, long reasonCodeID) throws ServerArchipelException {
		// An id of 0 or less is taken as "no scheme linked" and gives null.
		long schemeID = BillingSql.longValue("select RESIDUALVALUESCHEME_ID from RESVALSCHEMEPERPLPCREASONCODE where PRODUCTLISTPERCUSTOMER_ID = ? and REASONCODE_ID = ?",
				plpcID, reasonCodeID);
		if (schemeID <= 0)
			return null;
		ResidualValueScheme scheme = new ResidualValueScheme(schemeID);
		// The scheme is fully loaded before it is returned, not left as an id-only object.
		pdResidualValueScheme.loadInfo(scheme);
		return scheme;
	}
}
