/*
 * Adds an image care invoice line (line type 11) for one customer product entry, at most once per
 * customer, product, size definition and finishing method in each week. doGenerateDirectLines
 * checks that line type 11 is configured, that image care applies and that the entry is first
 * billed on the invoice date, then hands off to createImageCareLines. That method finds the
 * quantity in circulation by a different source for each merchandise type and billing method. It
 * prices a nonzero quantity through the inherited per-customer insurance line builder.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DTORentAmountPLPCCustomerInput;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.util.HashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class InvoiceLineImageCare extends InvoiceLineEasyCare {

    /**
     * Rental quantity query used only for merchandise type 1 entries whose billing method is not
     * 6.
     */
    private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;



    /**
     * The first argument, 11, is the same invoice line type that doGenerateDirectLines requires to
     * be configured.
     */
    InvoiceLineImageCare() {
        super(11,0);
    }

    /**
     * Does nothing unless all three hold: line type 11 exists in the invoice entities,
     * hasImageCare is set, and the entry's image care value is nonzero.
     */
    @Override
    public void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
        // Generate line for image care
        if (((invoiceEntities.getInvoiceLineTypes().get(11) != null)
                && hasImageCare) && (plpc.getImageCare() != 0)) {
            
            // only one image care per product/sizedef/finishing method per customer/week
            Date minDate = ABSDateUtils.getDateABSFirstDayOfWeek(invoiceHeader.getInvoiceDate());
            // The week bounds come from the invoice date, so two invoices dated in the same week
            // share one range and the second finds the first one's line.
            Date maxDate = ABSDateUtils.getDateABSLastDayOfWeek(invoiceHeader.getInvoiceDate());
            // Both conditions must pass: the entry is billed for the first time on this date, and
            // no image care line already exists in this week for the same customer, product, size
            // and finishing method.
            if (plpc.isFirstBilledOnDate(invoiceHeader.getInvoiceDate()) && !pdInvoiceLine.isPlpcAlreadyInvoicedForImageCareInSameWeek(minDate, maxDate,
                    invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID())) {
            
                custInvGen.writeDebugMessage(2, "CREATE IMAGECARE LINES ");
                // The special charges passed on are the inherited list merged with the customer's
                // charges for line type 11.
                createImageCareLines(customer, plpc, invoiceHeader,
                        PersistentObject.union(specialCharges, (List) invoiceEntities.getInvLineTypeCustSpecCharges(customer)
                        .get(11)), custSpecChargeAmounts);
            }
        }
    }

    /**
     * Leaves invInCirc at 0 for merchandise types other than 1 and 2, so no line is made for them.
     */
    void createImageCareLines(Customer customer, ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, List specialCharges,
            HashMap<SpecialCharge, Double> custSpecChargeAmounts) throws ServerArchipelException {

        int invInCirc = 0;
        if (plpc.getProduct().getTypeOfMerchandise() == 1) {
            if (plpc.getBillingMethod() != 6) {
                DTORentAmountPLPCCustomerInput dtoRentAmountPLPCCustomerInput = new DTORentAmountPLPCCustomerInput();
                dtoRentAmountPLPCCustomerInput.setCustomerID(customer.getID());
                dtoRentAmountPLPCCustomerInput.setProductID(plpc.getProduct().getID());
                dtoRentAmountPLPCCustomerInput.setSizeDefinitionID(plpc.getSizeDefinition().getID());
                dtoRentAmountPLPCCustomerInput.setFinishingMethodID(plpc.getFinishingMethod().getID());
                dtoRentAmountPLPCCustomerInput.setDate(invoiceHeader.getInvoiceDate());
                // DistributionPoint is not needed to calculate the inventory
                dtoRentAmountPLPCCustomerInput.setDistributionPointID(-1L);
                // Origin is not needed to calculate the inventory
                dtoRentAmountPLPCCustomerInput.setOrigin(-1);
                dtoRentAmountPLPCCustomerInput.setNoLoan(false);
                dtoRentAmountPLPCCustomerInput.setCheckSampleItem(true);
                dtoRentAmountPLPCCustomerInput.setCalculateMaterialMaintenance(false);
                invInCirc = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(dtoRentAmountPLPCCustomerInput);
            } else {
                // Billing method 6 takes its quantity from the standard delivery lines as of the
                // invoice date instead of from the rental quantity query.
                invInCirc = ivlRentUtilityBean.calculateRentQtyFromSDL(custInvGen, invoiceHeader.getInvoiceDate(),
                        invoiceEntities.getStandardDeliveryLines(custInvGen, invoiceHeader, plpc));
            }
        } else if (plpc.getProduct().getTypeOfMerchandise() == 2) {
            // The last argument is false only when invoiceInsuranceMethod is 1; every other method
            // passes true.
            if (invoiceInsuranceMethod == 1) {
                invInCirc = pdWearerInventory.getInventoryForCustomerProductSizeFMForImageCare(customer.getID(), plpc.getProduct().getID(),
                        plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), false);
            } else {
                invInCirc = pdWearerInventory.getInventoryForCustomerProductSizeFMForImageCare(customer.getID(), plpc.getProduct().getID(),
                        plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate(), true);
            }
        }

        // A zero quantity produces no line and no debug message.
        if (invInCirc != 0) {
            custInvGen.writeDebugMessage(3, "Create imagecare line, qty =" + invInCirc);
          
            // The quantity found above becomes the billed quantity of a line priced per customer;
            // the trailing argument is null here.
            createInsuranceLine_PricePerCustomer(invInCirc, customer, invoiceHeader, specialCharges, custSpecChargeAmounts, plpc, null);

        }
    }

    

}
