/*
 * Supplies the cell values for a table of out-of-circulation restocking history rows, with one DTO
 * per row and one column index per cell. The constructor loads the server message bundle for the
 * caller's language once. getValueAtColumn reads that bundle only when column 15 needs a status
 * text. Every other column is read straight from the DTO, except for three cases: column 16 asks
 * the application server proxy for a user name, column 15 does the same for unknown statuses, and
 * column 18 derives a per-unit amount.
 */
package obvatia.bl.scan;

import obvatia.bl.customer.Language;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.IPOTableRowHelper;

public class OutOfCircRestockingDTOTableRowHelper implements IPOTableRowHelper{
	/**
	 * The constructor chooses this bundle, and only the status texts of column 15 read it. Because
	 * the field is transient, Java serialization skips it.
	 */
	private transient ABSResourceBundle res;
	
	public OutOfCircRestockingDTOTableRowHelper(Language crtLanguage){
		// The bundle name is fixed. Only the locale changes per instance, and it is built from the
		// code of the language passed in.
		res = ABSResourceBundle.getBundle("ServerMessages_Res", ABSStringUtils.getLocale(crtLanguage.getCode()));
	}
	
	/**
	 * obj must be an OutOfCirculationRestockingHistoryDTO, or the cast throws ClassCastException.
	 * The cases map indexes 0 to 32 to values, so a column added to the table must be added here
	 * at the matching index.
	 */
	public Object getValueAtColumn(Object obj, int col) {
		OutOfCirculationRestockingHistoryDTO outofcirculationhistory = (OutOfCirculationRestockingHistoryDTO)obj;
		switch (col) {
			case 0: 
				return outofcirculationhistory.getOutOfCircDate(); 
			case 1: 
				return outofcirculationhistory.getCustNo(); 
			case 2: 
				return outofcirculationhistory.getCustName(); 
			case 3: 
				return outofcirculationhistory.getWearerNo(); 
			case 4: 
				return outofcirculationhistory.getWearerName(); 
			case 5: 	
				return outofcirculationhistory.getPrimaryID(); 
			case 6: 	
				return outofcirculationhistory.getProdCode(); 
			case 7: 	
				return outofcirculationhistory.getProdDesc(); 
			case 8: 	
				return outofcirculationhistory.getReasonCode(); 
			case 9: 	
				return outofcirculationhistory.getReasonCodeDesc(); 
			case 10: 	
				return outofcirculationhistory.getQuantity(); 
			case 11: 	
				return outofcirculationhistory.getInCircDate(); 
			case 12: 	
				return outofcirculationhistory.getOutOfCircYear(); 
			case 13: 	
				return outofcirculationhistory.getOutOfCircWeek(); 
			case 14: 	
				return outofcirculationhistory.getOutOfCircDay(); 
			case 15: 
				// Column 15 turns the numeric status into a localised text. Statuses 0 to 5 have
				// their own message keys; any other value falls to the default and shows the
				// system user name instead of a status text.
				switch (outofcirculationhistory.getStatus()){
				case OutOfCirculationHistory.STATUS_CHARGE:
					return res.getString("msgToBeCharged");
				case OutOfCirculationHistory.STATUS_FREE_OF_CHARGE:
					return res.getString("msgFreeOfCharge"); 
				case OutOfCirculationHistory.STATUS_CHARGE_CANCELLED:
					return res.getString("msgCancelledCharge");
				case OutOfCirculationHistory.STATUS_NOTHING_TO_BE_CHARGED:
					return res.getString("msgNothingToBeCharged");
				case OutOfCirculationHistory.STATUS_NO_RESVALUE_CHARGED:
					return res.getString("msgNoResidualValueCharged");
				case OutOfCirculationHistory.STATUS_LEASE_RESVALUE_CHARGED:
					return res.getString("msgLeaseResidualValueCharged");
				default:
					return ProxyAppServer.getInstance().getSysUserName(outofcirculationhistory.getSystemUserID());
				}
			case 16: 
				// Column 16 shows the user name whatever the status, so for a status outside 0 to
				// 5, columns 15 and 16 show the same text.
				return ProxyAppServer.getInstance().getSysUserName(outofcirculationhistory.getSystemUserID());
			case 17: 	
				return outofcirculationhistory.getTimestamp(); 
			case 18: 	
				// This is the per-unit amount: amount divided by quantity, for example amount 12
				// with quantity 3 gives 4.0. When quantity is 0 it returns 0 instead of dividing,
				// and the result goes out as a boxed Double.
				return outofcirculationhistory.getQuantity() == 0 ? 0d : Double.valueOf(outofcirculationhistory.getAmount()/outofcirculationhistory.getQuantity()).doubleValue(); 
			case 19: 	
				return outofcirculationhistory.getInvoiceBUCode(); 
			case 20: 	
				return outofcirculationhistory.getInvoiceBUDesc(); 
			case 21: 	
				return outofcirculationhistory.getAmount(); 
			case 22: 	
				return outofcirculationhistory.getCurrencyCode(); 
			case 23: 	
				return outofcirculationhistory.isCustomerOwned(); 
			case 24: 	
				return outofcirculationhistory.isCustomerRelated(); 
			case 25: 	
				return outofcirculationhistory.getSizeDesc(); 
			case 26: 	
				return outofcirculationhistory.getSizeDesc(); 
			case 27: 	
				return outofcirculationhistory.getQualityGradeCode(); 
			case 28: 	
				return outofcirculationhistory.getWorkstationCode(); 
			case 29: 	
				return outofcirculationhistory.getStockroomCode(); 
			case 30: 	
				return outofcirculationhistory.getInvoicenumber(); 
			case 31: 	
				return outofcirculationhistory.getCostCenterCode(); 
			case 32: 	
				return outofcirculationhistory.getCostCenterDesc(); 
			// Any index outside 0 to 32, negatives included, gives null rather than an exception.
			default:
				return null;
		}
		
	}
}
