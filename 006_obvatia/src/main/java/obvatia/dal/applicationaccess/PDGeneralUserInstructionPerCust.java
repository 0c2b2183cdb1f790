/*
 * Deletes links between general user instructions and customers in GENERALUSERINSTRUCTIONPERCUST.
 */
package obvatia.dal.applicationaccess;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The customers a general user instruction applies to.
 */
@Repository
public class PDGeneralUserInstructionPerCust implements IPersistenceDelegateBasic {

	/**
	 * Deletes only the rows of this instruction and customer pair; the instruction keeps its links
	 * to other customers.
	 */
	public void removeGeneralUserInstructionPerCust(long generalUserInstructionID, long customerID) throws ServerArchipelException {
		SqlRunner.update("delete from GENERALUSERINSTRUCTIONPERCUST where GENERALUSERINSTRUCTION_ID = ? and CUSTOMER_ID = ?",
				generalUserInstructionID, customerID);
	}
}
