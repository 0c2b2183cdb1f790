package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.exceptions.ServerArchipelException;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each caller its own instance, because tax settings such as seqTaxes,
 * taxableCountry and the suppression list are held in fields between calls.
 */
@Service
@Scope("prototype")
public class InvoiceManualMaintenance implements MethodObject {

    private PDTaxGroup	pdTaxGroup;
	private Country taxableCountry;

	private Integer seqTaxes=null;
	
    /** TaxGroups whose amounts are not added to the tax line of the state or tax group. */
    private List/*<TaxGroup>*/ suppressPerTaxGroup;

    /**
     * Pairs a found invoice line with its position in the list so the line can be replaced in
     * place.
     */
    protected static class InvLineAndIndex {
    	InvoiceLine invLine;
    	int indexOf;
    	
    	public InvLineAndIndex( InvoiceLine invLine, int indexOf )
    	{
    		this.invLine = invLine;
    		this.indexOf = indexOf;
    	}
    	
		public InvoiceLine getInvLine() {
			return invLine;
		}
		
		public InvoiceLineVarious getInvLineVarious() {
			// The cast assumes the found line is an InvoiceLineVarious. Tax lines are looked up
			// only by the tax line type.
			return (InvoiceLineVarious)invLine;
		}
		public int getIndexOf() {
			return indexOf;
		}
    }
    
    /**
     * Recalculates the virtual tax lines for the invoice after one line changed. allInvoiceLines
     * is edited in place and then set on the header, which is returned.
     */
    public InvoiceHeader getVirtualInvoiceHeaderForWebX( InvoiceHeader invoiceHeader, InvoiceLine changedInvoiceLine, boolean newLine, boolean specialChargesGenerated, List<InvoiceLine> allInvoiceLines ) throws ServerArchipelException {
    	loadTaxesInfo(invoiceHeader);

    	calculateTaxesForVirtualInvoice( changedInvoiceLine, invoiceHeader, allInvoiceLines );
    	
    	invoiceHeader.setInvoiceLines(allInvoiceLines);
    	return invoiceHeader;
    }
    
	/**
	 * Uses US state, city and county taxes when the tax definition is US. Otherwise it uses one
	 * tax line per tax group of the changed line.
	 */
	private void calculateTaxesForVirtualInvoice(InvoiceLine changedInvoiceLine,
			InvoiceHeader invoiceHeader, List allInvoiceLines ) throws ServerArchipelException
	{
		InvLineAndIndex invLineAndIndex = null;

		boolean deleteTaxInvLine = false;
		int indexOfInvLineTax = -1;	

		// Without a tax sequence no tax lines are touched. The list is returned unchanged.
		Integer spTaxes = getSeqTaxes();
		if( spTaxes == null ){
			//No tax sequence. Do not do anything
			return;
		}
		
		// Consolidated invoices carry no tax lines, so nothing is added or removed.
		if( invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice() )
			//No taxes on consolidated invoices
			return;
		
		if( isTaxOnStatement( invoiceHeader ) )
			//No tax lines are added, taxes are on the statement
			return;
		
		States states = invoiceHeader.getCustomer().getStates();
		InvoiceLineVarious taxInvoiceLine = null;

		refreshTaxableCountry( invoiceHeader.getCustomer().getID() );
		// refreshTaxableCountry must run first. Without a taxable country for the customer no tax
		// line is changed.
		if( ( seqTaxes != null ) && ( taxableCountry != null ) ) {

			Iterator itInv = allInvoiceLines.iterator();
			int crtLine = -1;
			while( itInv.hasNext() ) {
				InvoiceLine invoiceLine = (InvoiceLine)itInv.next();
				crtLine++;
				//Tax line type
				if( invoiceLine.getInvoiceLineType().getType() == 18 ) {
					indexOfInvLineTax = crtLine;
					// The taxGroup null check must short-circuit before getCode() on the next
					// line; otherwise a changed line without a tax group throws.
					// changedInvoiceLine itself must be non-null.
					boolean deleteAlreadyExistingTaxLine = (changedInvoiceLine.getTaxGroup() != null);
					deleteAlreadyExistingTaxLine = deleteAlreadyExistingTaxLine && invoiceLine.getCode().equals( changedInvoiceLine.getTaxGroup().getCode() );
					// Only a tax line with line number 0 whose code equals the changed line's tax
					// group code is marked for removal.
					if( ( invoiceLine.getLineNumber() == 0 ) && ( deleteAlreadyExistingTaxLine ) ) {
						deleteTaxInvLine = true;
					}
						
				}
			}

			if( isTaxDefinitionUS() ) {

				// These arrays are indexed directly by tax type, so a line's tax type must be 0..3
				// or an ArrayIndexOutOfBoundsException is thrown. Type 0 is summed but never
				// produces a line, because the loop below starts at 1.
				double amount[] = new double[ 4 ];
				double amountPerState[] = new double[ 4 ];
				double adjamount[] = new double[ 4 ];
				double adjAmountPerState[] = new double[ 4 ];
				ReasonCode adjReasonCode[] = new ReasonCode[ 4 ];
				boolean[] existsTaxGroupNotSuppressed = new boolean[ 4 ];
				for( int i=0; i<4; i++ ) {
					amount[i] = 0.0;
					adjamount[i] = 0.0;
					adjReasonCode[i] = null;

					amountPerState[i] = 0.0;
					adjAmountPerState[i] = 0.0;
					existsTaxGroupNotSuppressed[i] = false;
				}

				Iterator it = allInvoiceLines.iterator();
				while( it.hasNext() ) {
					InvoiceLine invoiceLine = (InvoiceLine)it.next();
					//Only extended lines with a tax group
					if( ( !invoiceLine.isExtend() ) || ( invoiceLine.getTaxGroup() == null ) )
						continue;

					invoiceLine.setTaxType( invoiceLine.getInvoiceLineType().getTaxType() );

					//Line type ID=1 with subtypes 0-5, state "AL" and TaxGroups 05, 09, 11
					//are taxed as tax type 3
					if( ( CustomerCode.AMM.getCode().equalsIgnoreCase( getCompanyShortName() ) ) &&
						( states != null ) &&
						( states.getCode().startsWith("AL") ) &&
						(invoiceLine.getTaxGroup() != null) &&
						( ("05".equals( invoiceLine.getTaxGroup().getCode() )) ||
						("09".equals( invoiceLine.getTaxGroup().getCode() )) ||						
						("11".equals( invoiceLine.getTaxGroup().getCode() )) ) &&
						(invoiceLine.getInvoiceLineType().getID() == 1) &&
						( (invoiceLine.getInvoiceLineSubType() == 0) ||
						(invoiceLine.getInvoiceLineSubType() == 1) ||
						(invoiceLine.getInvoiceLineSubType() == 2) ||
						(invoiceLine.getInvoiceLineSubType() == 3) ||
						(invoiceLine.getInvoiceLineSubType() == 4) ||
						(invoiceLine.getInvoiceLineSubType() == 5) ) )
						invoiceLine.setTaxType( 3 );

					// amount includes suppressed tax groups and feeds city and county lines.
					// amountPerState excludes them and feeds the state line. For example, 100 in a
					// suppressed group plus 50 in another gives amount 150 and amountPerState 50.
					amount[ invoiceLine.getTaxType() ] = amount[ invoiceLine.getTaxType() ] + invoiceLine.getAmount();

					TaxGroup taxGroup = invoiceLine.getTaxGroup();
					// The tax group is looked up again by code for the customer's country, so
					// suppression is tested against that instance, not the one held by the line.
					taxGroup = pdTaxGroup.getTaxGroupForCode( taxGroup.getCode(), changedInvoiceLine.getInvoiceHeader().getCustomer().getCountry().getID() );

					boolean isSuppressPerTaxGroup = false;
						isSuppressPerTaxGroup = (suppressPerTaxGroup != null) && ( taxGroup != null ) && (suppressPerTaxGroup.contains( taxGroup ));
					if( !isSuppressPerTaxGroup ) {
						amountPerState[ invoiceLine.getTaxType() ] =
							amountPerState[ invoiceLine.getTaxType() ] + invoiceLine.getAmount();
						existsTaxGroupNotSuppressed[ invoiceLine.getTaxType() ] = true;
					}
					if( invoiceLine.getAdjustmentReason() != null ) {
						adjamount[ invoiceLine.getTaxType() ] =
							adjamount[ invoiceLine.getTaxType() ] + invoiceLine.getAdjustmentAmount();
						if( !isSuppressPerTaxGroup ) {
							adjAmountPerState[ invoiceLine.getTaxType() ] =
								adjAmountPerState[ invoiceLine.getTaxType() ] + invoiceLine.getAdjustmentAmount();
						}
						// When several lines carry an adjustment reason, the last one read wins
						// for that tax type.
						adjReasonCode[ invoiceLine.getTaxType() ] = invoiceLine.getAdjustmentReason();
					}
					else {
						// A line without an adjustment reason counts its plain amount as its
						// adjusted amount, so unadjusted lines still appear in the adjusted
						// totals.
						adjamount[ invoiceLine.getTaxType() ] =
							adjamount[ invoiceLine.getTaxType() ] + invoiceLine.getAmount();
						if( !isSuppressPerTaxGroup ) {
							adjAmountPerState[ invoiceLine.getTaxType() ] =
								adjAmountPerState[ invoiceLine.getTaxType() ] + invoiceLine.getAmount();
						}
					}
				}

				// Each tax type 1..3 can give one state line plus one city line and one county
				// line. Each is matched by code and tax type.
				for( int taxType= 1; taxType <= 3; taxType ++ ) {
					if( states != null ) {
						invLineAndIndex = getInvoiceLineOfTypeAndCode( allInvoiceLines, getInvoiceLineTypeTAX(), states.getCode(), taxType );
						if( invLineAndIndex == null ) {
							if( ( amountPerState[taxType] != 0.0 ) ||
								( adjAmountPerState[taxType] != 0.0 ) ) { 
								taxInvoiceLine = createVirtualTaxInvoiceLine( invoiceHeader, states.getCode(), states.getCode()+" Tax",
									amountPerState[taxType], adjAmountPerState[taxType], adjReasonCode[taxType], states.getActiveTaxRateValue( taxType, invoiceHeader.getInvoiceDate() ), taxType );
								allInvoiceLines.add( taxInvoiceLine );
							}
						}
						else {
							taxInvoiceLine = invLineAndIndex.getInvLineVarious();
							taxInvoiceLine.setInvoiceHeader(invoiceHeader);
							ReasonCode adjReasonCodeToUse = adjReasonCode[taxType];
							double taxRate = 0.0;
							// When every contributing line belongs to a suppressed group, the
							// existing state line is updated with rate 0 and no reason code.
							if( !existsTaxGroupNotSuppressed[taxType]) {
								//All of the contributing lines are only empty/Line not extended or suppresed TaxGroup
								adjReasonCodeToUse = null;
							}
							else {
								taxRate = states.getActiveTaxRateValue( taxType, invoiceHeader.getInvoiceDate() );
							}
							updateVirtualTaxInvoiceLine( taxInvoiceLine, amountPerState[taxType], adjAmountPerState[taxType], adjReasonCodeToUse, taxRate );
							// A line that was only inserted in this virtual invoice and now has
							// nothing to tax is switched from insert 'I' to delete 'X' rather than
							// being left as a zero line.
							if( ( amountPerState[taxType] == 0.0 )
								&&( adjamount[taxType] == 0.0 )
								&& ( adjReasonCode[taxType] == null ) ) {
								if( taxInvoiceLine.getDbFlag() == 'I' )
									taxInvoiceLine.setDbFlag( 'X' );	//Virtual Invoice as insert and then delete, it is set directly to Delete
							}

							// Replacing at the same index keeps every other line in place, so
							// indexes found earlier stay valid. New tax lines are only ever
							// appended, so they never shift earlier positions either.
							allInvoiceLines.remove( invLineAndIndex.getIndexOf() );
							allInvoiceLines.add( invLineAndIndex.getIndexOf(), taxInvoiceLine );
						}
					}
					//Local taxes: city and county
						CityCounty city = invoiceHeader.getCustomer().getCityTaxAuthority();
						if( city != null ) {
							double localPerc = city.getActiveTaxRateValue( taxType, invoiceHeader.getInvoiceDate() );
							// A zero local rate for this tax type means no city line is created or
							// updated, even if one already exists.
							if( localPerc != 0.0 ){
								invLineAndIndex = getInvoiceLineOfTypeAndCode( allInvoiceLines, getInvoiceLineTypeTAX(), city.getTaxAuthorityCodeOrName(), taxType );
								if( invLineAndIndex == null ) {
									if( ( amount[taxType] != 0.0 ) ||
										( adjReasonCode[taxType] != null ) ) {
										taxInvoiceLine = createVirtualTaxInvoiceLine( invoiceHeader, city.getTaxAuthorityCodeOrName(), city.getName()+" Tax",
												amount[taxType], adjamount[taxType], adjReasonCode[taxType], localPerc, taxType );
										allInvoiceLines.add( taxInvoiceLine );
									}
								}
								else {
									taxInvoiceLine = invLineAndIndex.getInvLineVarious();
									taxInvoiceLine.setInvoiceHeader(invoiceHeader);
									updateVirtualTaxInvoiceLine( taxInvoiceLine, amount[taxType], adjamount[taxType], adjReasonCode[taxType], localPerc );
									if( ( amount[taxType] == 0.0 )
										&&( adjamount[taxType] == 0.0 )
										&& ( adjReasonCode[taxType] == null ) ) {
										if( taxInvoiceLine.getDbFlag() == 'I' )
											taxInvoiceLine.setDbFlag( 'X' );	//Virtual Invoice as insert and then delete, it is set directly to Delete
									}

									allInvoiceLines.remove( invLineAndIndex.getIndexOf() );
									allInvoiceLines.add( invLineAndIndex.getIndexOf(), taxInvoiceLine );
								}
							}
						}

						CityCounty county = invoiceHeader.getCustomer().getCountyTaxAuthority();
						if( county != null ) {
							double localPerc = county.getActiveTaxRateValue( taxType, invoiceHeader.getInvoiceDate() );
							if( localPerc != 0.0 ){
								invLineAndIndex = getInvoiceLineOfTypeAndCode( allInvoiceLines, getInvoiceLineTypeTAX(), county.getTaxAuthorityCodeOrName(), taxType );
								if( invLineAndIndex == null ) {
									if( ( amount[taxType] != 0.0 ) ||
										( adjReasonCode[taxType] != null ) ) {
										taxInvoiceLine = createVirtualTaxInvoiceLine( invoiceHeader, county.getTaxAuthorityCodeOrName(), county.getName()+" Tax",
												amount[taxType], adjamount[taxType], adjReasonCode[taxType], localPerc, taxType );
										allInvoiceLines.add( taxInvoiceLine );
									}
								}
								else {
									taxInvoiceLine = invLineAndIndex.getInvLineVarious();
									taxInvoiceLine.setInvoiceHeader(invoiceHeader);
									updateVirtualTaxInvoiceLine( taxInvoiceLine, amount[taxType], adjamount[taxType], adjReasonCode[taxType], localPerc );
									if( ( amount[taxType] == 0.0 )
										&&( adjamount[taxType] == 0.0 )
										&& ( adjReasonCode[taxType] == null ) ) {
										if( taxInvoiceLine.getDbFlag() == 'I' )
											taxInvoiceLine.setDbFlag( 'X' );	//Virtual Invoice as insert and then delete, it is set directly to Delete
									}

									allInvoiceLines.remove( invLineAndIndex.getIndexOf() );
									allInvoiceLines.add( invLineAndIndex.getIndexOf(), taxInvoiceLine );
								}
							}
						}
				}
			}
			else {
				TaxGroup taxGroup = changedInvoiceLine.getTaxGroup();
				if( taxGroup != null ) {
					taxGroup = pdTaxGroup.getTaxGroupForCode( taxGroup.getCode(), changedInvoiceLine.getInvoiceHeader().getCustomer().getCountry().getID() );
				}
				int		taxType = 0;
				// taxType 0 makes the lookup accept a tax line of any tax type with this code.
				invLineAndIndex = getInvoiceLineOfTypeAndCode( allInvoiceLines, getInvoiceLineTypeTAX(), taxGroup != null ? taxGroup.getCode() : null, taxType );
				//Calculate all line with same TaxGroup
				double amount = 0.0;
				double amountPerState = 0.0;		//That goes to tax group tax
				double adjamount = 0.0;
				double adjAmountPerState = 0.0;		//That goes to tax group tax
				ReasonCode adjReasonCode = null;
				boolean existsTaxGroupNotSuppressed = false;

				Iterator it = allInvoiceLines.iterator();
				while( it.hasNext() ) {
					InvoiceLine invoiceLine = (InvoiceLine)it.next();
					//Only extended lines with the same TaxGroup
					if( !isSameTaxGroupCode( changedInvoiceLine, invoiceLine ) )
						continue;

					// Lines are filtered by isSameTaxGroupCode, so all of them share the changed
					// line's group. Suppression therefore applies to all or none of them.
					amount = amount + invoiceLine.getAmount();

					boolean isSuppressPerTaxGroup = false;
						isSuppressPerTaxGroup = (suppressPerTaxGroup != null) && ( taxGroup != null ) && (suppressPerTaxGroup.contains( taxGroup ));
					if( !isSuppressPerTaxGroup ) {
						amountPerState = amountPerState + invoiceLine.getAmount();
						existsTaxGroupNotSuppressed = true;
					}

					if( invoiceLine.getAdjustmentReason() != null ) {
						adjamount = adjamount + invoiceLine.getAdjustmentAmount();
						adjAmountPerState = adjAmountPerState + (!isSuppressPerTaxGroup ? invoiceLine.getAdjustmentAmount() : 0.0 );
						adjReasonCode = invoiceLine.getAdjustmentReason();
					}
					else {
						adjamount = adjamount + invoiceLine.getAmount();
						adjAmountPerState = adjAmountPerState + (!isSuppressPerTaxGroup ? invoiceLine.getAmount() : 0.0 );
					}
				}

				if( invLineAndIndex == null ) {
					if( ( amountPerState != 0.0 ) ||
						( adjAmountPerState != 0.0 ) ) {
						taxInvoiceLine = createVirtualTaxInvoiceLine( invoiceHeader, taxGroup != null ? taxGroup.getCode() : null, taxGroup != null ? taxGroup.getDescription() : null,
								amountPerState, adjAmountPerState, adjReasonCode, taxGroup != null ? taxGroup.getActiveTaxRate(invoiceHeader.getInvoiceDate()) : null, taxType);
						allInvoiceLines.add( taxInvoiceLine );
					}
				}
				else {
					taxInvoiceLine = invLineAndIndex.getInvLineVarious();
					taxInvoiceLine.setInvoiceHeader(invoiceHeader);
					ReasonCode adjReasonCodeToUse = adjReasonCode;
					double taxRate = 0.0;
					if( !existsTaxGroupNotSuppressed ) {
						//All of the contributing lines are only empty/Line not extended or suppresed TaxGroup
						adjReasonCodeToUse = null;
					}
					else {
						taxRate = taxGroup != null ? taxGroup.getActiveTaxRate(invoiceHeader.getInvoiceDate()) : 0.0 ;
					}

					updateVirtualTaxInvoiceLine( taxInvoiceLine, amountPerState, adjamount, adjReasonCodeToUse, taxRate );
					if( ( amountPerState == 0.0 )
							&&( adjamount == 0.0 )
							&& ( adjReasonCode == null ) ) {
						if( taxInvoiceLine.getDbFlag() == 'I' ) {
							taxInvoiceLine.setDbFlag( 'X' );	//Virtual Invoice as insert and then delete, it is set directly to Delete
						}
					}

					allInvoiceLines.remove( invLineAndIndex.getIndexOf() );
					allInvoiceLines.add( invLineAndIndex.getIndexOf(), taxInvoiceLine );

					deleteTaxInvLine = false;
				}
			}

			if( deleteTaxInvLine ) {
				// indexOfInvLineTax is the last type-18 line found by the first scan. In the
				// tax-group branch, an update of an existing tax line clears the flag, so the line
				// is not removed after it was just refreshed.
				allInvoiceLines.remove( indexOfInvLineTax );
			}
		}
	}
	
	/**
	 * True only for extended lines whose tax group code equals that of the changed line. Null
	 * groups or codes never match.
	 */
	private boolean isSameTaxGroupCode( InvoiceLine changedInvoiceLine, InvoiceLine invoiceLine ) {
		return ( invoiceLine.isExtend() ) &&
					( invoiceLine.getTaxGroup() != null ) &&
					( invoiceLine.getTaxGroup().getCode() != null ) &&
					( changedInvoiceLine.getTaxGroup() != null ) &&
					( invoiceLine.getTaxGroup().getCode().equals( changedInvoiceLine.getTaxGroup().getCode() ) );		
	}

	/**
	 * Returns the first line with the given type and code and a matching tax type. A taxType of 0
	 * or less matches any type. Every scanned line of matching type must have a non-null code,
	 * because equals is called on it. Returns null when nothing matches.
	 */
	protected InvLineAndIndex getInvoiceLineOfTypeAndCode( List invoiceLines,
			InvoiceLineType invoiceLineType, String invoiceLineCode, int taxType ) {

		Iterator it = invoiceLines.iterator();

		int indexOfLine = 0;
		while( it.hasNext() ) {
			InvoiceLine crtInvoiceLine = (InvoiceLine)it.next();
			
			if( ( crtInvoiceLine.getInvoiceLineType().equals( invoiceLineType ) ) &&
					( crtInvoiceLine.getCode().equals( invoiceLineCode ) ) &&
					( taxType <= 0 || taxType == crtInvoiceLine.getTaxType() ) ) {
				return new InvLineAndIndex( crtInvoiceLine , indexOfLine );
			}
			indexOfLine ++;
		}
		return null;
	}
	
}
