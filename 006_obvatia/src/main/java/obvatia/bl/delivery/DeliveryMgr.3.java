package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

	private PDPackingNote pdPackingNote;
	
	/**
	 * Collects packing notes with status type "PN" for reprinting, logging the selection to the
	 * progress listener first. selectionOn picks the filter: 1 uses dates only, 2 routes, 3
	 * customers and distribution points, 4 dates only. Status code "10" is always read, and "20"
	 * is added when alsoReprintInProgress is set. mentionReprint is not read here.
	 */
	@Override
	public ArrayList reprintPackingNotes(CallbackObject progress, int selectionOn, long ldeliveryDate, long lmaxDeliveryDate, String minDepotCode, String maxDepotCode, 
			long minRouteNo, long maxRouteNo , long minCustomerNo, long maxCustomerNo, long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo,
			long minNoteNo, long maxNoteNo, String minPackDepCode, String maxPackDepCode, boolean alsoReprintInProgress, boolean mentionReprint, long businessunitID) throws ServerArchipelException {
		
		// An absent upper bound comes back as null, and every later branch uses that null to
		// switch between an exact-date match and a date range.
		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		Date maxDeliveryDate = ABSDateUtils.fromLongToDate(lmaxDeliveryDate);
		
		ArrayList returnPackingNotes = new ArrayList();
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		
		ArrayList packingNotes = null;
		
		try {
			proxyPL.startProcess();
			proxyPL.setMessage(Date.valueOf(LocalDate.now()) + " " + getResourceBundle().getString(" proxyPL_Message1") + " " + getSession().getSysUserProfile().getName() + " " + getResourceBundle().getString("started_Reprint"));
			proxyPL.setMessage(" ");
			
			if(selectionOn == 1) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message2"));
				if(maxDeliveryDate == null ) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " " + getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}
			if(selectionOn == 2) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message6"));
				if(maxDeliveryDate == null ) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " " + getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message7") + " " + minDepotCode);
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message8") + " " + maxDepotCode);
				
				// A value of -1 marks an unset route or distribution-point bound, so no message
				// and no condition is added for it.
				if(minRouteNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message9") + " " + String.valueOf(minRouteNo));
				}
				
				if(maxRouteNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message10") + " " + String.valueOf(maxRouteNo));
				}
			}
			if(selectionOn == 3) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message11"));
				if(maxDeliveryDate == null ) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " " + getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message12") + " " + String.valueOf(minCustomerNo));
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message13") + " " + String.valueOf(maxCustomerNo));
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message14") + " " + minDepartmentCode);
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message15") + " " + maxDepartmentCode);
				
				if(minDistributionPointNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message16") + " " + String.valueOf(minDistributionPointNo));
				}
				
				if(maxDistributionPointNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message17") + " " + String.valueOf(maxDistributionPointNo));
				}
			}
			if(selectionOn == 4) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message18"));
				if(maxDeliveryDate == null ) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " " + getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}
			
			// For note numbers the unset marker is 0, not -1.
			if(minNoteNo != 0) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message19") + " " + String.valueOf(minNoteNo));
			}
			
			if(maxNoteNo != 0) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message20") + " " + String.valueOf(maxNoteNo));
			}
			
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message21") + " " + minPackDepCode);
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message22") + " " + maxPackDepCode);
			proxyPL.setMessage(" ");
			
			SelectionCriteria sc = new SelectionCriteria();
			
			if(maxDeliveryDate == null ) {
				// Condition code 1 is used for an exact date match; codes 4 and 5 give the lower
				// and upper bounds of the range.
				sc.addCondition("deliverydate", 1, deliveryDate, 9);
			} else {
		    	sc.addCondition("deliverydate", 4, deliveryDate, 9);
		    	sc.addCondition("deliverydate", 5, maxDeliveryDate, 9);
			}
	    	if(minNoteNo != 0) {
	    		sc.addCondition("notenumber", 4, new Long(minNoteNo), 9);
	    	}
	    	if(maxNoteNo != 0) {
	    		sc.addCondition("notenumber", 5, new Long(maxNoteNo), 9);
	    	}
	    	sc.addCondition("statustype", 1, "PN", 9);
	    	sc.addCondition("statuscode", 1, "10", 9);
	    	
			if (selectionOn == 2) {
		    	if(minRouteNo != -1) {
		    		sc.addCondition("routenumber", 4, new Long(minRouteNo), 9);
		    	}
		    	if(maxRouteNo != -1) {
		    		sc.addCondition("routenumber", 5, new Long(maxRouteNo), 9);
		    	}
			}
			
			if (selectionOn == 3) {
		    	if(minCustomerNo != -1) {
		    		sc.addCondition("customernumber", 4, new Long(minCustomerNo), 9);
		    	}
		    	if(maxCustomerNo != -1) {
		    		sc.addCondition("customernumber", 5, new Long(maxCustomerNo), 9);
		    	}
		    	if(minDistributionPointNo != -1) {
		    		sc.addCondition("distributionpointnumber", 4, new Long(minDistributionPointNo), 9);
		    	}
		    	if(maxDistributionPointNo != -1) {
		    		sc.addCondition("distributionpointnumber", 5, new Long(maxDistributionPointNo), 9);
		    	}
			}
	        
			if (progress.isProcessCancelled()) throw new ProcessCancelledException();
			
			try {
	        	// A failed lookup reports on the progress listener, closes it with the session and
	        	// returns null, so callers must treat null as "nothing to reprint" as well as
	        	// "failed".
	        	packingNotes = (ArrayList)pdPackingNote.getCollectionForCancel(sc, false);
			} catch (Exception e) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message112"));
				proxyPL.endProcess(getSession());
				ExceptionHandlerServer.handle(e);
				return null;
			}
	        
			if (progress.isProcessCancelled()) throw new ProcessCancelledException();
			
			// also collect the notes with status code "20"
			if (alsoReprintInProgress) {
				ArrayList additPackingNotes = null;
				// The same criteria object is reused, so the status "10" condition has to be
				// removed before "20" is added; otherwise both would apply to one query.
				sc.removeCondition("statuscode", 1, "10", 9);
				sc.addCondition("statuscode", 1, "20", 9);
		    	try {
		        	additPackingNotes = (ArrayList)pdPackingNote.getCollectionForCancel(sc, false);
		        	if (additPackingNotes != null && !additPackingNotes.isEmpty()) {
		        		// If the first query returned null, this addAll would throw; the outer
		        		// catch then ends the process and the method returns the still-empty
		        		// result list.
		        		packingNotes.addAll(additPackingNotes);
		        	}
				} catch (Exception e) {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message113"));
					proxyPL.endProcess(getSession());
					ExceptionHandlerServer.handle(e);
					return null;
				}
			}
			
			if (progress.isProcessCancelled()) throw new ProcessCancelledException();
			
	        if(packingNotes != null && ! packingNotes.isEmpty()) {
	        	Iterator it = packingNotes.iterator();
	        	while(it.hasNext()) {
	        		if (progress.isProcessCancelled()) throw new ProcessCancelledException();
	        		
	        		PackingNote pn = (PackingNote)it.next();
	        		
	        		try {
		        		// The selection criteria only narrow notes by date, note number, status,
		        		// route, customer and distribution point; depot, department and
		        		// packing-department ranges are checked per note by the delivery service.
		        		if (deliveryService.checkPackingNote(pn, selectionOn, minDepotCode, maxDepotCode,  minDepartmentCode, maxDepartmentCode, minPackDepCode, maxPackDepCode, businessunitID)) {
		        			returnPackingNotes.add(pn);
		        		}
	        		} catch (Exception e) {
	    				// A note that fails the check is handled and skipped, so one bad note does
	    				// not stop the rest of the reprint.
	    				ExceptionHandlerServer.handle(e);
	    				continue;
					}
	        	} // while
	        } else {
	        	// An empty or null query result gives null, not an empty list, while a run where
	        	// no note passes the check gives an empty list.
	        	return null;
	        }
		} catch (ProcessCancelledException pce) {
			progress.endProcess();
			return null;
		} catch (Exception e) {
			progress.endProcess();
			ExceptionHandlerServer.handle(e);
		}
		
		return returnPackingNotes;
	}

	/**
	 * Same flow as reprintPackingNotes, but for notes with status code "30". It also accepts
	 * selectionOn 5, which filters by route without logging depot bounds, and it adds
	 * business-unit and origin conditions to the query. There is no in-progress pass here.
	 */
	@Override
	public ArrayList reprintDeliveryNotes(CallbackObject progress, int selectionOn, long ldeliveryDate, long lmaxDeliveryDate, String minDepotCode, String maxDepotCode, 
			long minRouteNo, long maxRouteNo , long minCustomerNo, long maxCustomerNo, long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo,
			long minNoteNo, long maxNoteNo, String minPackDepCode, String maxPackDepCode, boolean mentionReprint, long businessunitID) throws ServerArchipelException {

		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		Date maxDeliveryDate = ABSDateUtils.fromLongToDate(lmaxDeliveryDate);

		ArrayList returnPackingNotes = new ArrayList();
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);

		ArrayList packingNotes = null;

		try {
			proxyPL.startProcess();
			proxyPL.setMessage(Date.valueOf(LocalDate.now()) + " " + getResourceBundle().getString(" proxyPL_Message1") + " " + getSession().getSysUserProfile().getName() + " " + getResourceBundle().getString("started_Reprint1"));
			proxyPL.setMessage(" ");

			if(selectionOn == 1) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message2"));
				if(maxDeliveryDate == null ) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " " + getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}
			// Selection 5 shares the route logging with 2 but uses its own heading and leaves out
			// the depot range.
			if(selectionOn == 2 || selectionOn == 5) {
				proxyPL.setMessage(selectionOn == 2 ? getResourceBundle().getString("proxyPL_Message6") : getResourceBundle().getString("proxyPL_ReprintDeliveryNoteSelectionRoute"));
				if(maxDeliveryDate == null ) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " " + getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}

				if(selectionOn == 2) {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message7") + " " + minDepotCode);
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message8") + " " + maxDepotCode);
				}

				if(minRouteNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message9") + " " + String.valueOf(minRouteNo));
				}

				if(maxRouteNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message10") + " " + String.valueOf(maxRouteNo));
				}
			}
			if(selectionOn == 3) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message11"));
				if(maxDeliveryDate == null ) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " " + getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message12") + " " + String.valueOf(minCustomerNo));
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message13") + " " + String.valueOf(maxCustomerNo));
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message14") + " " + minDepartmentCode);
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message15") + " " + maxDepartmentCode);

				if(minDistributionPointNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message16") + " " + String.valueOf(minDistributionPointNo));
				}

				if(maxDistributionPointNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message17") + " " + String.valueOf(maxDistributionPointNo));
				}
			}
			if(selectionOn == 4) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message18"));
				if(maxDeliveryDate == null ) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " " + getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}

			if(minNoteNo != 0) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message19") + " " + String.valueOf(minNoteNo));
			}

			if(maxNoteNo != 0) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message20") + " " + String.valueOf(maxNoteNo));
			}

			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message21") + " " + minPackDepCode);
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message22") + " " + maxPackDepCode);
			proxyPL.setMessage(" ");

			SelectionCriteria sc = new SelectionCriteria();

			if(maxDeliveryDate == null ) {
				sc.addCondition("deliverydate", 1, deliveryDate, 9);
			} else {
				sc.addCondition("deliverydate", 4, deliveryDate, 9);
				sc.addCondition("deliverydate", 5, maxDeliveryDate, 9);
			}
			if(minNoteNo != 0) {
				sc.addCondition("notenumber", 4, new Long(minNoteNo), 9);
			}
			if(maxNoteNo != 0) {
				sc.addCondition("notenumber", 5, new Long(maxNoteNo), 9);
			}
			sc.addCondition("statustype", 1, "PN", 9);
			sc.addCondition("statuscode", 1, "30", 9);

			if (selectionOn == 2 || selectionOn == 5) {
				if(minRouteNo != -1) {
					sc.addCondition("routenumber", 4, new Long(minRouteNo), 9);
				}
				if(maxRouteNo != -1) {
					sc.addCondition("routenumber", 5, new Long(maxRouteNo), 9);
				}
			}

			if (selectionOn == 3) {
				if(minCustomerNo != -1) {
					sc.addCondition("customernumber", 4, new Long(minCustomerNo), 9);
				}
				if(maxCustomerNo != -1) {
					sc.addCondition("customernumber", 5, new Long(maxCustomerNo), 9);
				}
				if(minDistributionPointNo != -1) {
					sc.addCondition("distributionpointnumber", 4, new Long(minDistributionPointNo), 9);
				}
				if(maxDistributionPointNo != -1) {
					sc.addCondition("distributionpointnumber", 5, new Long(maxDistributionPointNo), 9);
				}
			}

			// restrict to the given business unit
			sc.addCondition("processBU", 1, new Long(businessunitID), 9);
			// leave out notes with origin 3
			sc.addCondition("origin", 2, new Long(3), 9);

			if (progress.isProcessCancelled()) throw new ProcessCancelledException();

			try {
				packingNotes = (ArrayList)pdPackingNote.getCollectionForCancel(sc, false);
			} catch (Exception e) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message112"));
				proxyPL.endProcess(getSession());
				ExceptionHandlerServer.handle(e);
				return null;
			}

			if (progress.isProcessCancelled()) throw new ProcessCancelledException();

			if(packingNotes != null && ! packingNotes.isEmpty()) {
				Iterator it = packingNotes.iterator();
				while(it.hasNext()) {
					if (progress.isProcessCancelled()) throw new ProcessCancelledException();

					PackingNote pn = (PackingNote)it.next();

					try {
						if (deliveryService.checkPackingNote(pn, selectionOn, minDepotCode, maxDepotCode,  minDepartmentCode, maxDepartmentCode, minPackDepCode, maxPackDepCode, businessunitID)) {
							returnPackingNotes.add(pn);
						}
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e);
						continue;
					}
				} // while
			} else {
				// As in reprintPackingNotes, no matching note gives null, while notes that all
				// fail the check give an empty list.
				return null;
			}
		} catch (ProcessCancelledException pce) {
			progress.endProcess();
			return null;
		} catch (Exception e) {
			progress.endProcess();
			ExceptionHandlerServer.handle(e);
		}

		return returnPackingNotes;
	}

	/**
	 * Converts the delivery date the same way as the reprint methods and hands every flag to the
	 * packing-note data layer unchanged.
	 */
	@Override
	public boolean checkBeforeCleanUpDeliveryNotes(int origin, boolean processed, boolean inProgress, boolean cancelled,
			long ldeliveryDate) throws ServerArchipelException {

		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		return pdPackingNote.isAnyBulkOrBinForCleanUp(origin,processed,inProgress,cancelled,deliveryDate);
	}

}
