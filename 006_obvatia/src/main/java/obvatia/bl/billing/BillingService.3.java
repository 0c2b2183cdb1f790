package obvatia.bl.billing;

import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDCashApplication;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDSoilCount;
import obvatia.dal.billing.PDSoilCountLine;
import obvatia.dal.billing.PDSoilTicket;
import obvatia.dal.billing.PDSoilTicketLine;
import obvatia.dal.billing.PDStatementLine;
import obvatia.dto.billing.DTOInvoiceHeaderForPrint;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class BillingService extends GenericService {
	private PDInvoiceHeader pdInvoiceHeader;
	private PDARTransaction pdARTransaction;
	private PDStatementLine pdStatementLine;
	private PDSoilTicket pdSoilTicket;
	private PDSoilTicketLine pdSoilTicketLine;
	private PDSoilCount pdSoilCount;
	private PDSoilCountLine pdSoilCountLine;
	private PDCashApplication pdCashApplication;


	
	/**
	 * If invoice splitup exists for the given invoice, the splitup invoices are credited
	 * together with the original invoice.
	 * 
	 * @return the ID returned for the last credited invoice
	 * @throws ServerArchipelException
	 */
	protected long addManualCreditInvoiceHeaderAndAddInvoices(InvoiceHeader originalInvoiceHeader, final boolean restoreCutOff, final boolean createCreditInvoice, final List<String> childComments, ReasonCode creditReasonCode) throws ServerArchipelException{
		ArrayList addInvoices = new ArrayList();
		boolean addSplitUp = true;
		
		//add split up except when creditInvoice and there already exists a credited or a parentInvoiceHeader, 
		//then ignore split up. You only credit the invoice which is forced
		if(createCreditInvoice && (originalInvoiceHeader.getParentInvoiceHeaderID()>=0 || originalInvoiceHeader.getCreditedInvoiceHeader()!=null))
			addSplitUp = false;
				
		if(originalInvoiceHeader.getSplitUpCode()!=null && originalInvoiceHeader.getCustomer()!=null && addSplitUp){
			// Needs a non-null invoice frequency and business unit whenever a split up code and
			// customer are present.
			addInvoices = pdInvoiceHeader.getAddSplitUpInvoices(originalInvoiceHeader.getID(), originalInvoiceHeader.getCustomer().getID(), originalInvoiceHeader.getInvoiceDate(),originalInvoiceHeader.getInvoiceFrequency().getID(),originalInvoiceHeader.getInvoiceBusinessUnit().getID(), 0, "2");
		}
		// The lookup may return null when there is no split up; an empty list keeps the
		// original-only path working.
		if(addInvoices==null)
			addInvoices = new ArrayList();
		
		// The original is inserted at index 0 so it is always credited first. The comment loop
		// relies on this: the first pass builds the XXX pattern that the split up invoices reuse.
		addInvoices.add(0, originalInvoiceHeader);//add same invoice also if no splitup at all 
		
		long idIH=-1;
		Iterator it = addInvoices.iterator();
		String commentPattern = null;
		String comment = null;
		while(it.hasNext()){ //this loop will run over all the invoices in the same splitup 
			InvoiceHeader ih = (InvoiceHeader)it.next();
			//reload the invoice
			pdInvoiceHeader.load(ih);
			//Add correct invoiceNumber to each comment for all the different invoices
			if(originalInvoiceHeader.getSplitUpCode()!=null && addSplitUp && childComments!=null && childComments.get(0)!=null){//there are already comments filled in, we need to regenerate that 
				// Example: with original number 1001 and comment "Credit 1001", the pattern
				// becomes "Credit XXX" and invoice 1002 gets "Credit 1002". If the original number
				// does not appear in the comment, every invoice receives the same text.
				if(originalInvoiceHeader.getInvoiceNumber() == ih.getInvoiceNumber()){  //for the first original invoice replace the invoiceNumber with XXX String
					commentPattern = childComments.get(0).replace( String.valueOf(originalInvoiceHeader.getInvoiceNumber()),"XXX" );					
					comment = childComments.get(0).replace( String.valueOf(originalInvoiceHeader.getInvoiceNumber()),String.valueOf(ih.getInvoiceNumber()));
				}else{ //replace the XXX String of the pattern by the invoiceNumber of this invoice
					if(commentPattern!=null)
						comment = commentPattern.replace("XXX", String.valueOf(ih.getInvoiceNumber()));
				}
				// The shared childComments list is changed in place, so the caller sees the
				// comment of the last invoice credited.
				childComments.set(0, comment);
			}
			// Each invoice is credited separately. Only the ID of the last one is returned, and -1
			// would mean nothing ran, which cannot happen because the original is always in the
			// list.
			idIH = Main.getBean(CreditInvoiceService.class).addManualCreditInvoiceHeader(ih, restoreCutOff, createCreditInvoice, childComments, creditReasonCode);
		}
		return idIH;
	}
	
	/**
	 * Applies the credit transaction on the given debits, creating write offs, discounts
	 * and, if requested, an overpayment debit.
	 * 
	 * @throws ServerArchipelException
	 */
	public void applyCash(final List<ARTransaction> debits, long parentTransactionID, double difference, boolean discount, Date applyDate, final byte cashApplicationOrigin)	throws ServerArchipelException {
		// Type number 4 is looked up once per call, for both sides: the debit type is used for the
		// overpayment and the credit type for discounts.
		long typeDebit4ID = HelperService.getIDByCode("ARTRANSACTIONTYPE","ARTRANSACTIONTYPE_ID","DEBITCREDIT","D","TYPENUMBER",4);
		long typeCredit4ID = HelperService.getIDByCode("ARTRANSACTIONTYPE","ARTRANSACTIONTYPE_ID","DEBITCREDIT","C","TYPENUMBER",4);
		
		// Without an apply date, the current date and time are used for both the date and the
		// timestamp of every cash application made in this call.
		Timestamp applyTimestampToday = (applyDate!=null?new Timestamp(applyDate.getTime()):Timestamp.valueOf(LocalDateTime.now()));
		// The user ID is -1 when the session has no user profile.
		long currentSystemUserID = getSession().getSysUserProfile()!=null?getSession().getSysUserProfile().getID(): -1;
		Date applyDateToday = (applyDate!=null?applyDate:Date.valueOf(LocalDate.now()));
		List<Long> debitIDs = new ArrayList<Long>();
		
		//apply the cash for all the debits
		ARTransaction at = new ARTransaction(parentTransactionID);
		// The credit is reloaded so that its applied amount, currency and remit batch are current
		// before any debit is applied.
		pdARTransaction.load(at); //get fresh DTO to get the latest appliedAmount
		int decimals = at.getCurrency().getInvoiceAmountDecimals();
    	// With 2 invoice decimals the tolerance is 10^-3 = 0.001, so an open rest within 0.001 of
    	// zero gets no write off. For a negative credit the tolerance is made negative so the two
    	// range checks below still bracket zero.
    	double limit = Math.pow(10, -(decimals+1));
    	if(at.getAmount()<0){
    		limit = -limit;
    	}
    	
    	
		for(ARTransaction debitARTransaction : debits){
			//reload the debit
			pdARTransaction.load(debitARTransaction);
			
			debitIDs.add(debitARTransaction.getID());
			
			// There is at most one cash application per debit and credit pair. A repeat
			// application adds the debit's applied amount to the existing row instead of creating
			// a second row.
			CashApplication ca = pdCashApplication.getExistingCashApplication(debitARTransaction.getID(), at.getID());		
			if(ca==null){
				ca = new CashApplication();
				ca.setCreditARTransaction(at);
				ca.setDebitARTransaction(debitARTransaction);
				ca.setApplyDate(applyDateToday);
				ca.setApplyTimestamp(applyTimestampToday);
				ca.setApplySystemUserID(currentSystemUserID);
				ca.setAmount(debitARTransaction.getAppliedAmount());
				ca.setUnapplyDate(null);
				ca.setUnapplyTimestamp(null);
				ca.setUnapplySystemUserID(-1);
				ca.setUnapplied_YN(false);
				ca.setOrigin(cashApplicationOrigin);
				pdCashApplication.create(ca);
				
			}else{ //cashApplication exists already for this combination debit-credit, so we need to add the appliedAmount to the existing ca
				
				ca.setAmount(ca.getAmount() + debitARTransaction.getAppliedAmount());
				pdCashApplication.store(ca);	
			}
			
			
			
			//SET REMIT BATCH
			pdARTransaction.load(debitARTransaction);
			debitARTransaction.setRemitBatch(at.getRemitBatch());   
			if(at.getRemitBatch()!=null){
				pdARTransaction.updateRemitBatchForARTrans(debitARTransaction.getID(), at.getRemitBatch().getID());
			}
			                                                                                 
			
	    
	        //WRITE OFF
	        pdARTransaction.loadInfo(at);
	        double appliedAmount = debitARTransaction.getTotalAppliedAmount();
			

			//check if there is something large (cent) left open, if so: then make write off for the remaining/open part of the debit:
	        if(!(debitARTransaction.getAmount() - (appliedAmount+debitARTransaction.getDiscount()) >  limit) && !(debitARTransaction.getAmount() - (appliedAmount+debitARTransaction.getDiscount()) <  -limit) ){ //not less then a cent left open
	        	//nothing to do, there is no writeoff to be applied
	        }else{  //more then a cent left open:
	        	// Only the debit amount is rounded to the currency decimals; the applied amount
	        	// and discount are used as stored.
	        	double openDiff = ABSNumberUtils.round(debitARTransaction.getAmount(), decimals) - (appliedAmount+debitARTransaction.getDiscount());            
		    	// A positive rest is always written off. A negative rest is written off only on a
		    	// negative debit, so an overapplied positive debit is left as it is.
		    	if(openDiff > 0 || (openDiff < 0 && debitARTransaction.getAmount()<0)){
		    		if(debitARTransaction.getWriteOff() != null){ // if writeoff is null, the openDiff is left open on the original debit invoice
		    			
		    			// The write off is a credit copy of the debit, taking its type from the
		    			// debit's write off setting. It carries the remit batch and date of the
		    			// paying credit and starts with nothing applied.
		    			ARTransaction arWriteOff = (ARTransaction)debitARTransaction.makeCopy();
		    			arWriteOff.setDebitCredit("C");
		    			arWriteOff.setRemitIdentification(at.getRemitIdentification());
		    			arWriteOff.setARTransactionType(debitARTransaction.getWriteOff());
		    			arWriteOff.setAmount(openDiff);
		    			arWriteOff.setOrigin(6);
		    			arWriteOff.setOriginalArtransaction(debitARTransaction.getOriginalArtransaction());
		    			arWriteOff.setARBalance(null);
		    			arWriteOff.setParentARTransaction(null);
		    			arWriteOff.setTotalAppliedAmount(0);
		    			arWriteOff.setRemitBatch(at.getRemitBatch());
		    			arWriteOff.setArtransactionDate(at.getArtransactionDate());
		    			pdARTransaction.create(arWriteOff);
			
		    			CashApplication caWriteOff = new CashApplication();
		    			caWriteOff.setCreditARTransaction(arWriteOff);
		    			caWriteOff.setDebitARTransaction(debitARTransaction);
		    			caWriteOff.setApplyDate(applyDateToday);
		    			caWriteOff.setApplyTimestamp(applyTimestampToday);
		    			caWriteOff.setApplySystemUserID(currentSystemUserID);
		    			caWriteOff.setAmount(openDiff);
		    			caWriteOff.setUnapplyDate(null);
		    			caWriteOff.setUnapplyTimestamp(null);
		    			caWriteOff.setUnapplySystemUserID(-1);
		    			caWriteOff.setUnapplied_YN(false);
		    			caWriteOff.setOrigin(cashApplicationOrigin);
		    			pdCashApplication.create(caWriteOff);
		    			
		    			
		    			// The debit and write off are reloaded so that later steps see the totals
		    			// including the write off.
		    			pdARTransaction.loadInfo(debitARTransaction); //get the applied amount from cash application
		    			pdARTransaction.loadInfo(arWriteOff); //get the amounts from cashApplication
	    			}
		    	}
	        }
			
			//DISCOUNT
	        if((at.getAmount()>=0 && debitARTransaction.getDiscount()>0) || (at.getAmount()<0 && debitARTransaction.getDiscount()<0)){
	        	ARTransaction arDiscount = (ARTransaction)debitARTransaction.makeCopy();
	        	arDiscount.setDebitCredit("C");    	            	
	            arDiscount.setARTransactionType(new ARTransactionType(typeCredit4ID));
	            // The discount credit and its cash application use the same rounded amount, so
	            // they stay equal.
	            arDiscount.setAmount(ABSNumberUtils.round(debitARTransaction.getDiscount(), decimals));
	            arDiscount.setRemitBatch(at.getRemitBatch());
	            arDiscount.setARBalance(null);
	            arDiscount.setParentARTransaction(null);
	            arDiscount.setTotalAppliedAmount(0);
	            arDiscount.setRemitIdentification(at.getRemitIdentification());
	            pdARTransaction.create(arDiscount);    	            
	            
	            CashApplication caDiscount = new CashApplication();
	            caDiscount.setCreditARTransaction(arDiscount);
	            caDiscount.setDebitARTransaction(debitARTransaction);
	            caDiscount.setApplyDate(applyDateToday);
	            caDiscount.setApplyTimestamp(applyTimestampToday);
	            caDiscount.setApplySystemUserID(currentSystemUserID);
	            caDiscount.setAmount(ABSNumberUtils.round(debitARTransaction.getDiscount(), decimals));
	            caDiscount.setUnapplyDate(null);
	            caDiscount.setUnapplyTimestamp(null);
	            caDiscount.setUnapplySystemUserID(-1);
	            caDiscount.setUnapplied_YN(false);
	            caDiscount.setOrigin(cashApplicationOrigin);
	            pdCashApplication.create(caDiscount);    	            
	            
	            pdARTransaction.loadInfo(debitARTransaction); //get the applied amount from cash application
	            pdARTransaction.loadInfo(arDiscount); //get the amounts from cashApplication
	        }
		}
		
		
		//OVERPAYMENT
		if(discount) { 
			ARTransaction arOverpayment = (ARTransaction)at.makeCopy();
			
		
	        arOverpayment.setDebitCredit("D");
	        arOverpayment.setAmount(ABSNumberUtils.round(difference, decimals));
	        arOverpayment.setARTransactionType(new ARTransactionType(typeDebit4ID));
	        arOverpayment.setARBalance(null);
	        arOverpayment.setTotalAppliedAmount(0);
	        arOverpayment.setParentARTransaction(null);
	        
	        //use the highest invoiceNumber of the debits applied on this creditTransaction
	        if(debitIDs!=null && !debitIDs.isEmpty()){
	        	long maxInvoiceNumber = pdARTransaction.getMaxInvNumberForDebitsInApplyCash(debitIDs);
	        	arOverpayment.setInvoiceNumber(maxInvoiceNumber);	
	        }
	        
	        
	        try{  //error code 1 means the remitIdentification already exists, retry with a numbered suffix
	        	pdARTransaction.create(arOverpayment);
	        }catch(Exception ex){
	        	if( ex instanceof SQLException  && ((SQLException)ex).getErrorCode()==1 ){
	        		int itemNo = 1;
	        		String remitIdentif = null;
	        		if(arOverpayment.getRemitIdentification()!=null){
	        			String ri = arOverpayment.getRemitIdentification();
	        			// Example: "R7" becomes "R7__1" and "R7__1" becomes "R7__2". With no remit
	        			// identification the value is "__1". Only one retry is made, and an
	        			// exception from it propagates.
	        			if(ri.lastIndexOf("__")!=-1){
	        				int suffixStart = ri.lastIndexOf("__")+2;
	        				String i =ri.substring(suffixStart,ri.length());
	        				itemNo = Integer.parseInt(i) + 1;
	        				remitIdentif = ri.substring(0, suffixStart) + itemNo;
	        				arOverpayment.setRemitIdentification(remitIdentif);
	        			}else{
	        				ri = ri + "__"+itemNo;
	        				remitIdentif = ""+ri;
	        				arOverpayment.setRemitIdentification(remitIdentif);
	        			}
	        		}else{
	        			remitIdentif = "__"+itemNo;
	        			arOverpayment.setRemitIdentification(remitIdentif);
	        		}
	        		pdARTransaction.create(arOverpayment);
	        	}else{
	        		// Any other failure rolls back the whole transaction, including the cash
	        		// applications already created in this call.
	        		Transaction.rollback();
	        		ExceptionHandlerServer.handle(ex);	        		
	        	}	  	        	
			}
	        
	        
	        CashApplication caOverpayment = new CashApplication();
	        // Here the roles are reversed: the original credit pays the new overpayment debit.
	        caOverpayment.setCreditARTransaction(at);
	        caOverpayment.setDebitARTransaction(arOverpayment);
	        caOverpayment.setApplyDate(applyDateToday);
	        caOverpayment.setApplyTimestamp(applyTimestampToday);
	        caOverpayment.setApplySystemUserID(currentSystemUserID);
	        caOverpayment.setAmount(ABSNumberUtils.round(difference, decimals));
	        caOverpayment.setUnapplyDate(null);
	        caOverpayment.setUnapplyTimestamp(null);
	        caOverpayment.setUnapplySystemUserID(-1);
	        caOverpayment.setUnapplied_YN(false);
	        caOverpayment.setOrigin(cashApplicationOrigin);
	        pdCashApplication.create(caOverpayment);
		}
	}
	

	/**
	 * @return the invoices of the statements, or null if there are none
	 * @throws ServerArchipelException
	 */
	public ArrayList<InvoiceHeader> getInvoicesToPrintForStatement(final ArrayList statements, final ArrayList<Date> printStatementCutOffDateList) 	throws ServerArchipelException {
		// Null is returned rather than an empty list when there are no numbers. Numbers whose
		// header cannot be loaded, or whose lookup throws, are skipped without error.
		List<Long> result = pdStatementLine.getInvoiceNumbersToPrintForStatement(statements,printStatementCutOffDateList);
		ArrayList<InvoiceHeader> invoices = null;
		if( result != null && !result.isEmpty() ){
			invoices =  new ArrayList<InvoiceHeader>();
			Iterator<Long> it = result.iterator();
			while(it.hasNext()){
				Long l = it.next();
				if(l !=null){
					long invNr = l.longValue();
					InvoiceHeader h = null;
					try{
						h = pdInvoiceHeader.getDocumentHeaderByNumber(invNr,1);
					}catch(Exception ex){
						h=null;
					}
					if(h !=null){
						invoices.add(h);	
					}				
				}												
			}
		}				
		return invoices; 
	}


	public List<DTOInvoiceHeaderForPrint> getDTOInvoicesToPrintForStatement(final long statementNumber) 	throws ServerArchipelException {
		return pdInvoiceHeader.getInvoiceHeaderByStatementNumber(statementNumber,1);
	}
	
/*In the case that the user was already editing existing soilheaders and changes where made on the server side, the changes of the user would overwrite the changes made by others because it updated all properties of the header/lines where the changes of others where stored.
	 * The solution for this is only take over the changes made by the user on his screen by incrementing all changes in the lines and if individual properties of the header are modified, also for the header:
	 */	
	
	public void reloadSoilQuantities(final SoilHeader soilHeader, final int countMode)	throws ServerArchipelException {
		// Lines are merged by adding the counts entered on screen to the stored counts, not by
		// overwriting them.
		reloadSoilQuantities(soilHeader, countMode, false);
	}

	public void reloadSoilQuantities(final SoilHeader soilHeader, final int countMode, final boolean forBagTags)	throws ServerArchipelException {
		SoilHeader newSoilHeader = null;
		
		if(soilHeader instanceof SoilCount){
			newSoilHeader = new SoilCount(soilHeader.getID());
			pdSoilCount.loadInfo((SoilCount) newSoilHeader);
			
		}else{
			newSoilHeader = new SoilTicket(soilHeader.getID());
			pdSoilTicket.loadInfo((SoilTicket) newSoilHeader);
		}
		
		//reload the stored lines
		if(soilHeader.getAllSoilLines()!=null && !soilHeader.getAllSoilLines().isEmpty() ){ //skip this if there are no lines
			if(newSoilHeader instanceof SoilCount){
				((SoilCount)newSoilHeader).setAllSoilLines(pdSoilCountLine.loadAll(newSoilHeader.getID()));
			}else{
				newSoilHeader.setAllSoilLines(pdSoilTicketLine.loadAll(newSoilHeader.getID()));
			}
			
			//for each changed line: increment the changes on the stored quantities
			reloadSoilLines(newSoilHeader.getAllSoilLines(), soilHeader.getAllSoilLines(), 
					newSoilHeader, countMode, forBagTags);
		}
		
		// The screen header takes the stored timestamp and user so that its next save matches the
		// current database row.
		soilHeader.setTimestamp(newSoilHeader.getTimestamp());
		soilHeader.setSystemUserID(newSoilHeader.getSystemUserID());
	}	
	/**
	 * Only lines flagged 'U' are merged. Each matched stored line is removed from newSoilLines, so
	 * that list ends up holding the stored lines with no updated counterpart on screen.
	 * oldSoilLines must not be null when stored lines exist.
	 */
	public static void reloadSoilLines(List newSoilLines, List oldSoilLines, 
		SoilHeader newSoilHeader,	int countMode, boolean forBagTags){
		if(newSoilLines!=null && !newSoilLines.isEmpty()){
			SoilLine scl = null;
			SoilLine newScl = null;
			
			for(Iterator<SoilLine> it = oldSoilLines.iterator(); it.hasNext();){
				scl = it.next();
				if(scl.getDbFlag() == 'U'){
					boolean found = false;
					
					//search in the newly loaded lines the line with the same ID
					for(Iterator<SoilLine> it2 = newSoilLines.iterator(); it2.hasNext() && !found;){
						newScl = it2.next();
						found = newScl.getID() == scl.getID();
						if(found)
							it2.remove();
					}
					
					if (found) {
						
						scl.setSystemUserID(newScl.getSystemUserID());
						scl.setTimestamp(newScl.getTimestamp());
						if(newSoilHeader instanceof SoilCount){
							// In count mode 1 the stored abused and keypad counts replace the
							// screen values outright.
							if(countMode == 1){
								scl.setCountAbused(newScl.getCountAbused());
								scl.setCountKeyPad(newScl.getCountKeyPad());
							}else{
								// -999 counts as 0 on either side. Example: stored 5 and entered 3
								// give 8. An entry of 0 or -999 keeps the screen count unchanged
								// in this branch.
								if(scl.getAbused()!=-999 && scl.getAbused()!=0) //update abused cnt only if cnt is entered on screen
									scl.setCountAbused((newScl.getCountAbused()!=-999?newScl.getCountAbused():0)+(scl.getAbused()!=-999?scl.getAbused():0));
								
								if(scl.getCounted()!=-999 && scl.getCounted()!=0  ) //update counted cnt keypad only if cnt is entered on screen
									scl.setCountKeyPad((newScl.getCountKeyPad()!=-999?newScl.getCountKeyPad():0)+(scl.getCounted()!=-999?scl.getCounted():0));
								else if(forBagTags)
									scl.setCountKeyPad(newScl.getCountKeyPad());
									//NOTE: for bag tags the stored keypad count is taken over
								
								if(scl.getCountLightFrame()!=newScl.getCountLightFrame()) 
									scl.setCountLightFrame(newScl.getCountLightFrame());
								
								if(scl.getCountConverted()!=newScl.getCountConverted())
									scl.setCountConverted(newScl.getCountConverted());
								
								// Heavy soil and clean return are added only when a non-zero
								// amount was entered. With no entry, the screen count is kept.
								if(scl.getHeavySoil()!=0)
									scl.setCountHeavySoil(newScl.getCountHeavySoil()+scl.getHeavySoil());
								
								if(scl.getCleanReturn()!=0)
									scl.setCountCleanReturn(newScl.getCountCleanReturn()+scl.getCleanReturn());
							}
						}
						else{
							// On tickets, a line with no entry takes the stored abused and keypad
							// counts, unlike the count branch above.
							if(scl.getAbused()!=-999 && scl.getAbused()!=0) //update abused cnt only if cnt is entered on screen
								scl.setCountAbused((newScl.getCountAbused()!=-999?newScl.getCountAbused():0)+(scl.getAbused()!=-999?scl.getAbused():0));
							else
								scl.setCountAbused(newScl.getCountAbused());
							
							if(scl.getCounted()!=-999 && scl.getCounted()!=0) //update counted cnt keypad only if cnt is entered on screen
								scl.setCountKeyPad((newScl.getCountKeyPad()!=-999?newScl.getCountKeyPad():0)+(scl.getCounted()!=-999?scl.getCounted():0));
							else
							scl.setCountKeyPad(newScl.getCountKeyPad());
							
							if(scl.getCountLightFrame()!=newScl.getCountLightFrame()) 
								scl.setCountLightFrame(newScl.getCountLightFrame());
							
							if(scl.getCountConverted()!=newScl.getCountConverted())
								scl.setCountConverted(newScl.getCountConverted());
						}
					}
				}
			}
		}
	}		
	
}
