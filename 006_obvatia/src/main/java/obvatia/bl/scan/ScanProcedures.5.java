package obvatia.bl.scan;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Supplier;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Date;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * This class contains the main functions to execute in server for scan perspective
 */
@Service
@Scope("prototype")
public class ScanProcedures extends ScanProcesses{

    // identify the charges to apply to customer filling info for OOCH
    private String driverOrStockroomSelection(String[] typesOfCharges, RagReason ragReason, ReasonCode reasonCode){
        // Returns typesOfCharges[0], [1] or [2] by the three flag cases below; any other flag mix
        // matches no case and null is returned. The array must hold at least three entries.
        String driverOrStockroomSelected = null;
        // 1-RETURN ITEM
        // RAGReason Charge Res Value NO
        // Reason Code NO
        // RAG Reason Insur. NO
        if(!ragReason.isChargeResidualValue() && !reasonCode.isChargeResidualValue() && !ragReason.isBypassCustomerInsurance()){
            driverOrStockroomSelected = typesOfCharges[0];
        }
        // 2-SEND TO WASTE ITEM
        // RAGReason Charge Res Value Y
        // Reason Code Y
        // RAG Reason Insur. NO
        if(ragReason.isChargeResidualValue() && reasonCode.isChargeResidualValue() && !ragReason.isBypassCustomerInsurance()){
            // Case 3 differs from case 2 only in the insurance-bypass flag, so at most one of
            // cases 2 and 3 can match.
            driverOrStockroomSelected = typesOfCharges[1];
        }
        // 3-SEND TO WASTE ITEM
        // RAGReason Charge Res Value Y
        // Reason Code Y
        // RAG Reason Insur. YES
        if(ragReason.isChargeResidualValue() && reasonCode.isChargeResidualValue() && ragReason.isBypassCustomerInsurance()){
            driverOrStockroomSelected = typesOfCharges[2];
        }
        // A null result makes allowCreateAndCancelOOCH return {false,false} for the pair it
        // belongs to.
        return driverOrStockroomSelected;
    }

    // Valid action depending on status of CBL
    private boolean[] allowCreateAndCancelOOCH(String[] typesOfCharges, String driverSelected, String stockroomSelected
            , int invoiceOOCHStatus, long invoiceHeaderIdOOCH){
        // Index 0 allows creating an OOCH record and index 1 allows cancelling it; both stay false
        // unless a case below matches.
        boolean[] createAndCancelOOCHrecord = new boolean[]{false,false};
        if(driverSelected!= null && stockroomSelected!= null) {
            // The three statuses cover every combination of status and header id, so
            // allStatusesAllowed is always true once both selections are non-null. For example,
            // status 0 with header id 0 is not invoiced, status 0 with header id 12 is charged,
            // and any nonzero status is invoiced but not charged.
            boolean statusNotInvoiced = (invoiceOOCHStatus == 0 && invoiceHeaderIdOOCH <= 0);
            boolean statusInvoicedButNotCharged = (invoiceOOCHStatus != 0) ? true : false;
            boolean statusCharged = (invoiceOOCHStatus == 0 && invoiceHeaderIdOOCH > 0) ? true : false;
            boolean allStatusesAllowed = (statusNotInvoiced || statusInvoicedButNotCharged || statusCharged) ? true : false;
            // a)-  Return Item (driverSelected) and Repair Charge (stockroomSelected) :: STATUS_TO_BE_INVOICED,STATUS_INVOICED,STATUS_CHARGED  -> Allow creation/cancelling of OOCH record
            if (driverSelected.equalsIgnoreCase(typesOfCharges[0]) && allStatusesAllowed && stockroomSelected.equalsIgnoreCase(typesOfCharges[1])) {
                createAndCancelOOCHrecord[0] = true;
            }  // b)-  Return Item (driverSelected) and Waste Charge (stockroomSelected) :: STATUS_TO_BE_INVOICED,STATUS_INVOICED,STATUS_CHARGED   -> Allow creation/cancelling of OOCH record
            else if (driverSelected.equalsIgnoreCase(typesOfCharges[0]) && allStatusesAllowed && stockroomSelected.equalsIgnoreCase(typesOfCharges[2])) {
                createAndCancelOOCHrecord[0] = true;
            } // c)-  Repair Charge (driverSelected) and Waste Charge (stockroomSelected) :: STATUS_TO_BE_INVOICED                      -> Allow creation/cancelling of OOCH record
            else if(driverSelected.equalsIgnoreCase(typesOfCharges[1]) && statusNotInvoiced && stockroomSelected.equalsIgnoreCase(typesOfCharges[2])){
                // Cancelling is allowed only here: Repair at driver, Waste at stockroom, and
                // nothing invoiced yet (status 0 with header id 0 or less).
                createAndCancelOOCHrecord[0] = true;
                createAndCancelOOCHrecord[1] = true;      // both actions allowed
            }  // d)-  Repair Charge (driverSelected) and Waste Charge (stockroomSelected) :: STATUS_INVOICED,STATUS_CHARGED          -> Allow creation/cancelling of OOCH record
            else if(driverSelected.equalsIgnoreCase(typesOfCharges[1]) && statusInvoicedButNotCharged && stockroomSelected.equalsIgnoreCase(typesOfCharges[2])){
                // When the same pair is already invoiced or charged, creating is still allowed but
                // cancelling is not.
                createAndCancelOOCHrecord[0] = true;
            }
        }
        // Pairs not listed, such as both selections the same charge or Repair at stockroom with
        // Return at driver, give {false,false}.
        return createAndCancelOOCHrecord;
    }

    // creates a garment dispenser transaction for the item's distribution point when its dispenser is a WNC one
    private void createGarmentDispenserTransactionWNC(UniqueItem uniqueitem, int gdTransactionType) throws ServerArchipelException{
        DistributionPoint dip = null;
        // The uniqueitem must be a UniqueItemPool, or these casts throw ClassCastException. The
        // current distribution point takes precedence over the last linked one.
        if(((UniqueItemPool)uniqueitem).getDistributionPoint() != null){
            dip = ((UniqueItemPool)uniqueitem).getDistributionPoint();
            pdDistributionPoint.loadRelatedInfo(dip);
        }else if(((UniqueItemPool)uniqueitem).getLastDistributionPointLink() != null){
            // Only the id is copied from the last link, so the related info is loaded into a fresh
            // DistributionPoint.
            dip = new DistributionPoint(((UniqueItemPool)uniqueitem).getLastDistributionPointLink().getID());
            pdDistributionPoint.loadRelatedInfo(dip);
        }
        // An item with neither a current nor a last distribution point creates no transaction.
        if(dip != null){
            //find gd related to delivery point
            GarmentDispenser gd = pdGarmentDispenser.getGarmentDispenserForDeliveryPoint(dip.getDepartment().getCustomer().getID(),
                    dip.getDeliveryPoint().getID());
            if(gd != null){
                // The dispenser has to suit the item: a related-pool dispenser only for an item
                // with a related customer, a general-pool dispenser only for an item without one.
                if ((pdCustomerGarmentDispenser.
                        isRelatedPoolCustomerGarmentDispenser(dip.getDepartment().getCustomer().getID(), gd.getInterfaceI(), gd.getSequenceNumber())&& uniqueitem.getRelatedCustomer() != null) ||
                        (pdCustomerGarmentDispenser.
                                isGeneralPoolCustomerGarmentDispenser(dip.getDepartment().getCustomer().getID(), gd.getInterfaceI(), gd.getSequenceNumber()) && uniqueitem.getRelatedCustomer() == null)) {
                    // Only dispensers with interface 6 get a transaction; the others are skipped
                    // with no error.
                    if (gd.getInterfaceI() == 6) {     // filter for WNC GDs
                        GDTransaction gdTransaction =
                                contractService.createGDTransaction(gdTransactionType, dip.getDepartment().getCustomer(),
                                        uniqueitem.getProduct().getCode(), uniqueitem.getSizeDefinition().getCode(), null,
                                        null);
                        // The contract service fills only type, customer, product and size. The
                        // fields set below carry the item's identity and state at the moment of
                        // the transaction.
                        gdTransaction.setBusinessUnit(uniqueitem.getBusinessUnit());
                        gdTransaction.setGarmentDispenserCode(gd.getCode());
                        gdTransaction.setDepartmentNumber(dip.getDepartment().getNumber());
                        gdTransaction.setPrimaryID(uniqueitem.getPrimaryID());
                        gdTransaction.setSecondaryID(uniqueitem.getSecondaryID());
                        gdTransaction.setLastIssueDate(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate());
                        gdTransaction.setGradeCode(uniqueitem.getUniqueItemFixedInfo().getQualityGrade().getCode());
                        gdTransaction.setNumberOfWashings(uniqueitem.getWashesTotal());
                        gdTransaction.setCustomerOwned(uniqueitem.isCustomerOwned());
                        pdGDTransaction.create(gdTransaction);
                    }
                }
            }
        }
    }

    /**
     * Issues a pool item, delegating to the full overload with the two trailing arguments set to null.
     * @param isDirectIssue: if true issue during drt only; if false, issue during billing process, used for issuing to persons
     */
    public ArrayList issuePoolItem(boolean isDirectIssue, long workOrderID, long customerID, long productID,
                                   long sizeDefID,
                                   long finMethodID, long reasonCodeID, long requestedQualityGradeID, long issuedQualityGradeID, String primaryID,
                                   long codeLabelLayoutID, ArrayList emblemTemplateLines, Date endDateFullRent, boolean isCustomerOwned,
                                   boolean isCustomerRelated,
                                   BusinessUnit bu, Supplier supplier, long codeLabelPrinterID, long uniqueItemID,
                                   boolean calledFromReceiveItemsFromPO,
                                   PurchaseOrderLine purchaseOrderLine, boolean issueAsLeaseItem,
                                   double replacementPrice, boolean putMissingFlag, Date missingFlagDate,
                                   String missingFlagRemark,
                                   WorkOrderLine workOrderLine, DistributionPoint dip, boolean itemWillBeSold
    ) throws Exception {
        // The last two arguments of the full overload are always null when called through this
        // method.
        return issuePoolItem(isDirectIssue, workOrderID, customerID, productID, sizeDefID, finMethodID, reasonCodeID,
                requestedQualityGradeID, issuedQualityGradeID, primaryID, codeLabelLayoutID, emblemTemplateLines,
                endDateFullRent, isCustomerOwned, isCustomerRelated, bu, supplier, codeLabelPrinterID, uniqueItemID,
                calledFromReceiveItemsFromPO, purchaseOrderLine, issueAsLeaseItem, replacementPrice, putMissingFlag,
                missingFlagDate, missingFlagRemark, workOrderLine, dip, itemWillBeSold, null, null);
    }
}
