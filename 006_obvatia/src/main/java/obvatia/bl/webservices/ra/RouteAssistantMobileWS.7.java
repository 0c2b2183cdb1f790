package obvatia.bl.webservices.ra;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineExtraInfo;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dto.billing.DTOSpecialChargeCodeForInvoiceLine;
import obvatia.dto.billing.DTOWearerInventoryForInvoiceLine;
import obvatia.dto.ra.InvoiceLineDTO;
import obvatia.exceptions.ServerArchipelException;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection point its own instance.
 */
@Service
@Scope("prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {

	private void loadPLPCForInvoiceLineProduct(InvoiceLineProduct invoiceLineProduct) {
		if (!haveToLoadPLPCDetailsForIntegrityCheck(invoiceLineProduct)) {
			return;
		}

		// A lookup failure is only logged, so the line stays without a PLPC and the caller carries
		// on.
		try {
			long plpcID = pdProductListPerCustomer.getPlpcId(invoiceLineProduct.getInvoiceHeader().getDelToCustomerID(),
					invoiceLineProduct.getProduct().getID(), invoiceLineProduct.getSizeDefinition().getID(),
					invoiceLineProduct.getFinishingMethod().getID(), invoiceLineProduct.getInvoiceHeader().getInvoiceDate());

			// An ID of zero or below means no PLPC matched. The product line is then left
			// unchanged.
			if (plpcID > 0) {
				ProductListPerCustomer plpc = new ProductListPerCustomer(plpcID);

				// The soil count method is read by the PLPC ID and set on the new object, because
				// nothing else is loaded into it here.
				long soilCountMethod = helperService.getFirstID("PRODUCTLISTPERCUSTOMER", "SOILCOUNTMETHOD",
						"PRODUCTLISTPERCUSTOMER_ID", Long.valueOf(plpcID));
				plpc.setSoilCountMethod((int) soilCountMethod);

				invoiceLineProduct.setProductListPerCustomer(plpc);
			}
		} catch (ServerArchipelException e) {
			writeError(e.getMessage(), e);
		}
	}

	// Only product lines (line types 1 and 2) of invoice type 1 without a loaded PLPC need the lookup
	private boolean haveToLoadPLPCDetailsForIntegrityCheck(InvoiceLineProduct invoiceLineProduct) {
		// The null check must stay before the getters that follow it.
		return isDataIntegrityChecks && invoiceLineProduct != null
				&& invoiceLineProduct.getProductListPerCustomer() == null
				&& invoiceLineProduct.getInvoiceHeader().getInvoiceType() == 1
				&& (((InvoiceLine) invoiceLineProduct).getInvoiceLineType().getID() == 1L
						|| ((InvoiceLine) invoiceLineProduct).getInvoiceLineType().getID() == 2L);
	}

	private List<String> getSpecialChargesForInvoiceLineID(
			List<DTOSpecialChargeCodeForInvoiceLine> specialChargeCodeForInvoiceLines, long invoiceLineID) {
		// Duplicate codes are dropped, keeping first-seen order. The result is empty when the line
		// has no codes.
		return specialChargeCodeForInvoiceLines.stream()
		        .filter(scc -> scc.getInvoiceLineID() == invoiceLineID)
		        .map(DTOSpecialChargeCodeForInvoiceLine::getSpecialChargeCode)
		        .distinct()
		        .collect(Collectors.toList());
	}

	private void fillInvoiceLineDTOTaxesForVertex(List<InvoiceLineExtraInfo> invoiceLineExtraInfos,
			InvoiceLineDTO invoiceLineDTO, long invoiceLineID) {
		// findAny on a parallel stream may return any matching entry. If two entries share the ID,
		// which one wins is not fixed. With no match, the DTO's tax fields are left as they were.
		InvoiceLineExtraInfo invoiceLineExtraInfo = invoiceLineExtraInfos.parallelStream()
		        .filter(ilei -> ilei.getID() == invoiceLineID)
		        .findAny()
		        .orElse(null);
		if (invoiceLineExtraInfo != null) {
			invoiceLineDTO.setTotalTax(invoiceLineExtraInfo.getTotalTax());
			invoiceLineDTO.setTaxPercentage(invoiceLineExtraInfo.getTotalTaxPercentage());
		}
	}

	private void fillInvoiceLineDTOLossInfo(List<Long> invoiceLinesWithSpecialChargeLinePercForLost,
			List<DTOWearerInventoryForInvoiceLine> wearerInventoryForInvoiceLines,
			InvoiceLineDTO invoiceLineDTO, InvoiceLine invoiceLine) {
		long invoiceLineID = invoiceLine.getID();

		invoiceLineDTO.setLossWeeksToGo(invoiceLine.getLossWeeksToGo());
		if (invoiceLine.getInvoiceLineType().getID() == 16L
				&& !invoiceLinesWithSpecialChargeLinePercForLost.isEmpty()
				&& invoiceLinesWithSpecialChargeLinePercForLost.contains(invoiceLine.getID())) {
			invoiceLineDTO.setLossSpecialCharge("Y");
		}
		if (invoiceLine.getInvoiceLineType().getID() == 9L) {
			DTOWearerInventoryForInvoiceLine dtoWearerInventoryForInvoiceLine = wearerInventoryForInvoiceLines.parallelStream()
			        .filter(dto -> dto.getInvoiceLineID() == invoiceLineID)
			        .findFirst()
			        .orElse(null);
			// -1 marks a type 9 line that has no wearer inventory entry.
			invoiceLineDTO.setExtWearerInventoryID(dtoWearerInventoryForInvoiceLine != null
			                ? dtoWearerInventoryForInvoiceLine.getWearerInventoryID() : -1L);
		}
	}

	// Some line types show their sub type description instead of the line type description
	private void setLineTypeDescription(Language plantLanguage, InvoiceLineDTO invoiceLineDTO, InvoiceLine invoiceLine) {
		// The && binds tighter than ||. Type 9 with subtype 31 and type 11 with the listed
		// subtypes apply only with the budget protection module. Subtype 33 also needs the MLP
		// module.
		if ((hasBudgetProtectionModule && (invoiceLine.getInvoiceLineType().getID() == 9L
		                && invoiceLine.getInvoiceLineSubType() == 31
		                || invoiceLine.getInvoiceLineType().getID() == 11L
		                        && (invoiceLine.getInvoiceLineSubType() == 26 || invoiceLine.getInvoiceLineSubType() == 27
		                                || invoiceLine.getInvoiceLineSubType() == 28
		                                || invoiceLine.getInvoiceLineSubType() == 29
		                                || invoiceLine.getInvoiceLineSubType() == 30
		                                || invoiceLine.getInvoiceLineSubType() == 31
		                                || invoiceLine.getInvoiceLineSubType() == 32
		                                || hasBudgetProtectionMLPModule && invoiceLine.getInvoiceLineSubType() == 33)))
		        || (invoiceLine.getInvoiceLineType().getID() == 14L
		                        && invoiceLine.getInvoiceLineSubType() == 1)
		        || (invoiceLine.getInvoiceLineType().getID() == 13L
		                && invoiceLine.getInvoiceLineSubType() == 1)
		        || (hasAUSCustomModule && invoiceLine.getInvoiceLineType().getID() == 10L)) {
			invoiceLineDTO.setLineTypeDesc(invoiceLine.getInvoicelineSubTypeDescription());
		} else {
			// Falls back to the factory description when the plant language has no description.
			invoiceLineDTO
			        .setLineTypeDesc(invoiceLine.getInvoiceLineType().getDescription(plantLanguage) != null
			                        && invoiceLine.getInvoiceLineType().getDescription(plantLanguage).getDescription() != null
			                                ? invoiceLine.getInvoiceLineType().getDescription(plantLanguage).getDescription()
			                                : invoiceLine.getInvoiceLineType().getFactoryDescription());
		}
	}

	protected String getDescriptionToExport(PersistentObjectDesc poDesc, Language plantLanguage) {
	    DescriptionObject dObj = poDesc.getDescription(plantLanguage);
	    // Returns an empty string when the object has no description for this language.
	    if(dObj == null){
	        return "";
	    }
	    return dObj.getDescription();
	}
}
