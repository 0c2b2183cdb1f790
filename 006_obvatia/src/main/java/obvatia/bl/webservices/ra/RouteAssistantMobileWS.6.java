package obvatia.bl.webservices.ra;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineExtraInfo;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dto.billing.DTOSpecialChargeCodeForInvoiceLine;
import obvatia.dto.billing.DTOSuppressStateTaxForTaxGroup;
import obvatia.dto.billing.DTOWearerInventoryForInvoiceLine;
import obvatia.dto.ra.InvoiceDTO;
import obvatia.dto.ra.InvoiceLineDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSMobileUtils;
import obvatia.util.ABSNumberUtils;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Route Assistant Mobile service.<br>
 * Service to import and export using Mobile
 */
@Service
@Scope(value = "prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {

    /**
     * Number of "Rent" Invoice Lines added for the current route
     */
    private int countRentLinesForGarmentPerRoute;

    /**
     * Number of "Invoice Lines" with Soil Count Method MANUAL added for the
     * current Route
     */
    private int countSoilCountMethodManual;

    /**
     * Holds all the "Invoice Lines" for the given "Invoice"
     *
     * @param invoiceDTO   "InvoiceDTO"
     * @param invoiceSpecialCharges List of the Special Charge codes of the invoice
     * @param invoiceLinesList - List of "InvoiceLine"
     * @param wearerInvForInvoiceLinesForInvHeaderID List of
     * "DTOWearerInventoryForInvoiceLine"
     * @param invLinesWithSpecialChargeLinePercForLost List of
     * "Invoice Lines" with Special Charge Code for Special Charge (Line
     * Percentage operation type) for Lost
     * @param specialChargeCodeForInvoiceLines List of
     * "DTOSpecialChargeCodeForInvoiceLine"
     * @param salesWearersByInvoiceLines Map containing "Sales Wearer" names
     * by invoice line IDs
     * @return List of "InvoiceLineDTO"
     */
    private ArrayList<InvoiceLineDTO> exportAllInvoiceLinesPerInvoice(InvoiceDTO invoiceDTO,
                                                                      ArrayList invoiceSpecialCharges,
                                                                      List<InvoiceLine> invoiceLinesList,
                                                                      List<DTOWearerInventoryForInvoiceLine> wearerInvForInvoiceLinesForInvHeaderID,
                                                                      List<Long> invLinesWithSpecialChargeLinePercForLost,
                                                                      List<DTOSpecialChargeCodeForInvoiceLine> specialChargeCodeForInvoiceLines,
                                                                      Map<Long, String> salesWearersByInvoiceLines) {

        // Stays null until the first line is exported, so an invoice with no lines, or with every
        // line skipped, returns null rather than an empty list. The two route counters are never
        // reset here and keep adding up across calls on the same instance.
        ArrayList<InvoiceLineDTO> invoiceLineDTOList = null;
        List<InvoiceLineExtraInfo> invoiceLineExtraInfos = new ArrayList<>();
        List<DTOSuppressStateTaxForTaxGroup> suppressStateTaxForTaxGroups = new ArrayList<>();
        List<InvoiceLine> invoiceLines = null;
        if (invoiceLinesList != null) {
            // Only lines whose invoice header ID matches the DTO's original ID are exported. A
            // null input list leaves invoiceLines null and nothing is exported.
            invoiceLines = invoiceLinesList.stream().filter((InvoiceLine invoiceLineItem) ->
                    invoiceLineItem.getInvoiceHeader().getID() == invoiceDTO.getOriginal_id())
                    .collect(Collectors.toList());
        }

        // A failure in either lookup is logged, and the empty lists set above stay in place. The
        // export then goes on without Vertex tax data, and every line gets suppressStateTax false.
        try {
            if (hasVertexTaxModule) {
                invoiceLineExtraInfos = pdInvoiceLine.getInvoiceLineExtraInfoListForInvoiceHeader(invoiceDTO.getOriginal_id());
            }
            // State tax suppression is only looked up when both country and state IDs are
            // positive.
            if (invoiceDTO.getCountryID() > 0 && invoiceDTO.getStateID() > 0) {
                suppressStateTaxForTaxGroups = pdTaxGroup.getSuppressStateTaxPerTaxGroupForCountryAndState(invoiceDTO.getCountryID(), invoiceDTO.getStateID());
            }
        } catch (ServerArchipelException ex) {
            writeError(ex.getMessage(), ex);
        }

        // The plant's language, not the customer's, is used for line type descriptions.
        Language plantLanguage = plant.getLanguage();
        InvoiceLineDTO invoiceLineDTO = null;
        InvoiceLine invoiceLine = null;
        InvoiceLineProduct invoiceLineProduct = null;
        InvoiceLineVarious invoiceLineVarious = null;

        if (invoiceLines != null && !invoiceLines.isEmpty()) {
            Iterator<InvoiceLine> it = invoiceLines.iterator();
            while (it.hasNext()) {
                invoiceLine = it.next();

                if (invoiceLine instanceof InvoiceLineProduct) {
                    invoiceLineProduct = (InvoiceLineProduct) invoiceLine;
                }
                if (invoiceLine instanceof InvoiceLineVarious) {
                    invoiceLineVarious = (InvoiceLineVarious) invoiceLine;
                }

                // With this flag on and zero-amount download off, non-extended type 1 product
                // lines are left out entirely when the customer had non-billing garments delivered
                // on the invoice date. Such lines produce no DTO and are not counted.
                if (deliveryDaysUS && !download0AmountNonExtRentInvLinesOnDDay) {
                    if (invoiceLineProduct != null && invoiceLineProduct.getProduct() != null
                            && invoiceLine.getInvoiceLineType().getID() == 1L && !invoiceLine.isExtend()
                            && invoiceLine.getInvoiceHeader().getCustomer() != null
                            && invoiceLine.getInvoiceHeader().getCustomer()
                            .isDeliveredNonBillingGarmOnDate(ABSMobileUtils.fromLongToDateForMobile(invoiceDTO.getInvoiceDate(), MobileAppCode.RA, getRAVersion()))) {
                        // Cleared here because the `continue` skips the reset at the end of the
                        // loop.
                        invoiceLineProduct = null;
                        continue;
                    }
                }

                // This counts before any DTO is built, but only lines that passed the skip check
                // above reach this point.
                if (invoiceLine.getInvoiceLineType().getID() == 1L
                        && invoiceLine.getTypeOfMerchandise() == 2) {
                    countRentLinesForGarmentPerRoute++;
                }

                // This must run before the soil count check below, which reads the loaded
                // ProductListPerCustomer.
                loadPLPCForInvoiceLineProduct(invoiceLineProduct);
                if (invoiceLineProduct != null && invoiceLineProduct.getProductListPerCustomer() != null
                        && invoiceLineProduct.getProductListPerCustomer().getSoilCountMethod() == 1) {
                    countSoilCountMethodManual++;
                }

                invoiceLineDTO = new InvoiceLineDTO();

                invoiceLineDTO.setOriginal_id(invoiceLine.getID());
                invoiceLineDTO.setLineType(invoiceLine.getInvoiceLineType().getType());
                invoiceLineDTO.setTypeOfMerchandise(invoiceLine.getTypeOfMerchandise());
                setLineTypeDescription(plantLanguage, invoiceLineDTO, invoiceLine);
                invoiceLineDTO.setCode(invoiceLine.getCode());
                invoiceLineDTO.setLineNumber(invoiceLine.getLineNumber());

                String salesWearerName = null;
                // The product line's own sales wearer name wins over the map entry. When
                // hasTradeSalesWearer is set, the map must be non-null.
                if (hasTradeSalesWearer) {
                    if (invoiceLineProduct != null && invoiceLineProduct.getSalesWearerName() != null) {
                        salesWearerName = invoiceLineProduct.getSalesWearerName();
                    } else {
                        salesWearerName = salesWearersByInvoiceLines.get(invoiceLine.getID());
                    }
                }

                // Product text plus wearer name is used only for type 1 lines with sub-type 1 or
                // 2. If the short description is null, the description becomes an empty string,
                // not the line's own description.
                if (invoiceLineProduct != null && invoiceLineProduct.getProduct() != null && invoiceLineProduct.getWearerEmployment() != null
                        && invoiceLineProduct.getWearerEmployment().getWearer() != null
                        && invoiceLine.getInvoiceLineType().getID() == 1L
                        && (invoiceLineProduct.getInvoiceLineSubType() == 1L
                        || invoiceLineProduct.getInvoiceLineSubType() == 2L)) {

                    String productDescription = null;

                    productDescription = invoiceLineProduct.getProduct().getShortDescription();

                    invoiceLineDTO.setDescription(productDescription == null ? ""
                            : productDescription + " " + invoiceLineProduct.getWearerEmployment().getWearer().getFullName());

                } else if (salesWearerName != null) {
                    invoiceLineDTO.setDescription(invoiceLine.getDescription() + " " + salesWearerName);
                } else {
                    invoiceLineDTO.setDescription(invoiceLine.getDescription());
                }

                if (invoiceLineProduct != null) {
                    invoiceLineDTO.setSizeCode(
                            (invoiceLineProduct.getSizeDefinition() == null ? "" : invoiceLineProduct.getSizeDefinition().getCode()));
                    invoiceLineDTO.setFinMethodCode((invoiceLineProduct.getFinishingMethod() == null ? ""
                            : invoiceLineProduct.getFinishingMethod().getCode()));

                    if (invoiceLineProduct.getWearerEmployment() != null) {
                        // The code assumes a wearer employment always has a wearer, because
                        // getWearer() is used here without a null check.
                        invoiceLineDTO.setWearerNumber(invoiceLineProduct.getWearerEmployment().getWearer().getWearerNumber());

                        // Locker shown as "bank-locker"
                        StringBuilder bankLocker = new StringBuilder();
                        // Bank "A" with locker "12" gives "A-12". A bank with no locker gives
                        // "A-", and no locker at all gives "".
                        if (invoiceLineProduct.getWearerEmployment().getLocker() != null) {
                            if (invoiceLineProduct.getWearerEmployment().getLocker().getBank() != null) {
                                bankLocker.append(invoiceLineProduct.getWearerEmployment().getLocker().getBank() + "-");
                            }
                            if (invoiceLineProduct.getWearerEmployment().getLocker().getLocker() != null) {
                                bankLocker.append(invoiceLineProduct.getWearerEmployment().getLocker().getLocker());
                            }
                        }
                        invoiceLineDTO.setWearerLocker(bankLocker.toString());

                    } else {
                        invoiceLineDTO.setWearerLocker("");
                    }
                } else {
                    invoiceLineDTO.setSizeCode("");
                    invoiceLineDTO.setFinMethodCode("");
                    invoiceLineDTO.setWearerLocker("");
                }

                if (invoiceLineProduct != null && invoiceLineProduct.getWearerEmployment() != null) {
                    invoiceLineDTO.setWearerName(invoiceLineProduct.getWearerEmployment().getWearer().getFullName());
                } else if (salesWearerName != null) {
                    invoiceLineDTO.setWearerName(salesWearerName);
                } else {
                    invoiceLineDTO.setWearerName("");
                }

                invoiceLineDTO.setTaxType(invoiceLine.getTaxType());

                long billingmethod = 0;
                if (invoiceLineProduct != null) {
                    invoiceLineDTO.setBillingMethod(invoiceLineProduct.getBillingMethod());
                    billingmethod = invoiceLineProduct.getBillingMethod();
                } else {
                    invoiceLineDTO.setBillingMethod(0);
                }
                if (invoiceLineProduct != null && invoiceLineProduct.getDeliverySchemeCode() != null) {
                    invoiceLineDTO.setFrequencyCode(invoiceLineProduct.getDeliverySchemeCode());
                } else {
                    invoiceLineDTO.setFrequencyCode("");
                }
                if (invoiceLineProduct != null) {
                    // Types 3 and 4 pass both quantities through unchanged, including -999. For
                    // other types -999 becomes 0, and types 7 and 8 always send a delivered
                    // quantity of 0.
                    if (invoiceLine.getInvoiceLineType().getID() == 4L
                            || invoiceLine.getInvoiceLineType().getID() == 3L) {
                        invoiceLineDTO.setDelQty((int) invoiceLineProduct.getDeliveredQty());
                        invoiceLineDTO.setInvQty((int) invoiceLineProduct.getInventoryQty());
                    } else {
                        if (invoiceLineProduct.getDeliveredQty() == -999
                                || invoiceLine.getInvoiceLineType().getID() == 7L
                                || invoiceLine.getInvoiceLineType().getID() == 8L) {
                            invoiceLineDTO.setDelQty(0);
                        } else {
                            invoiceLineDTO.setDelQty((int) invoiceLineProduct.getDeliveredQty());
                        }

                        if (invoiceLineProduct.getInventoryQty() == -999) {
                            invoiceLineDTO.setInvQty(0);
                        } else {
                            invoiceLineDTO.setInvQty((int) invoiceLineProduct.getInventoryQty());
                        }
                    }
                } else {
                    invoiceLineDTO.setDelQty(0);
                    invoiceLineDTO.setInvQty(0);
                }

                // The int casts drop any fractional part of these quantities.
                invoiceLineDTO.setPrebilledQty((int) invoiceLine.getBilledQty());

                invoiceLineDTO.setAdjQty((int) invoiceLine.getAdjustmentBilledQty());

                if (invoiceLineProduct != null) {
                    invoiceLineDTO.setAdjDelQty((int) invoiceLineProduct.getAdjustmentDeliveredQty());
                } else {
                    invoiceLineDTO.setAdjDelQty(0);
                }

                // A price of 10.00 with a 15% discount gives 10 * 85 / 100 = 8.50.
                double netPrice = invoiceLine.getPrice() * ((double) 100 - invoiceLine.getDiscountPercentage()) / 100;

                invoiceLineDTO.setPrebilledAmt(invoiceLine.getAmount());
                // The DTO gets the change, not the new amount: an adjustment of 120 on an amount
                // of 100 sends 20. A line with no adjustment reason sends 0 here and reason ID -1
                // below.
                invoiceLineDTO.setAdjAmt(invoiceLine.getAdjustmentReason() == null ? 0
                        : invoiceLine.getAdjustmentAmount() - invoiceLine.getAmount());

                invoiceLineDTO.setPrice(netPrice);

                // InvoiceLineVarious specific data
                if (invoiceLineVarious != null) {
                    invoiceLineDTO.setPercentage(invoiceLineVarious.getPercentage());
                    invoiceLineDTO.setOverAmt(invoiceLineVarious.getOverAmount());
                    invoiceLineDTO.setTransactionDate(ABSDateUtils.fromDateToLong(invoiceLineVarious.getTransactionDate()));
                } else {
                    invoiceLineDTO.setPercentage(0.0);
                    invoiceLineDTO.setOverAmt(0.0);
                    invoiceLineDTO.setTransactionDate(0L);
                }

                invoiceLineDTO.setAdjReason_id(invoiceLine.getAdjustmentReason() == null ? (long) -1
                        : invoiceLine.getAdjustmentReason().getID());
                invoiceLineDTO.setExtend(invoiceLine.isExtend());
                invoiceLineDTO.setSubjectToMin(invoiceLine.isSubjectToMinimum());

                // If the lookup fails, csc stays null and the fixed-amount flag is not set at all
                // for this type 16 line.
                if (invoiceLine.getInvoiceLineType().getID() == 16L) {
                    CustomerSpecialCharge csc = null;
                    try {
                        csc = pdCustomerSpecialCharge.getCustomerSpecialChargeMinMaxSpecificOrDefault(invoiceDTO.getCustomerID(),
                                invoiceLine.getCode());
                    } catch (Exception ex) {
                        writeError(ex.getMessage(), ex);
                    }
                    if (csc != null && !csc.isFixedAmount()) {
                        // A stored value of -999 is passed through as it is.
                        invoiceLineDTO.setMinAmount(csc.isHasMinim() == true || csc.getMinimumAmount() != -999 ? csc.getMinimumAmount() : -999);
                        invoiceLineDTO.setMaxAmount(csc.isHasMaxim() == true || csc.getMaximumAmount() != -999 ? csc.getMaximumAmount() : -999);
                        invoiceLineDTO.setIsFixedAmountSpecialCharge(false);
                    } else if (csc != null && csc.isFixedAmount()) {
                        invoiceLineDTO.setIsFixedAmountSpecialCharge(true);
                    }
                } else {
                    invoiceLineDTO.setIsFixedAmountSpecialCharge(false);
                }

                //Setting the SpecialCharges on the Invoice Line DTO objects
                List<String> lineSpecialCharges = getSpecialChargesForInvoiceLineID(specialChargeCodeForInvoiceLines, invoiceLine.getID());
                // Only the first five invoice special charges map to slots 1 to 5, in list order,
                // and any further ones are ignored. A slot holds the code only when this line
                // carries that charge, otherwise it is "".
                for (int i = 0; i < invoiceSpecialCharges.size(); i++) {
                    int size = invoiceSpecialCharges.size();
                    invoiceLineDTO.setSpecialChargeCodes(new String[size]);

                    switch (i) {
                        case 0:
                            if (lineSpecialCharges != null && lineSpecialCharges.contains(invoiceSpecialCharges.get(i))) {
                                invoiceLineDTO.setSpecialChargeCode1(invoiceSpecialCharges.get(i).toString());
                            } else {
                                invoiceLineDTO.setSpecialChargeCode1("");
                            }
                            break;
                        case 1:
                            if (lineSpecialCharges != null && lineSpecialCharges.contains(invoiceSpecialCharges.get(i))) {
                                invoiceLineDTO.setSpecialChargeCode2(invoiceSpecialCharges.get(i).toString());
                            } else {
                                invoiceLineDTO.setSpecialChargeCode2("");
                            }
                            break;
                        case 2:
                            if (lineSpecialCharges != null && lineSpecialCharges.contains(invoiceSpecialCharges.get(i))) {
                                invoiceLineDTO.setSpecialChargeCode3(invoiceSpecialCharges.get(i).toString());
                            } else {
                                invoiceLineDTO.setSpecialChargeCode3("");
                            }
                            break;
                        case 3:
                            if (lineSpecialCharges != null && lineSpecialCharges.contains(invoiceSpecialCharges.get(i))) {
                                invoiceLineDTO.setSpecialChargeCode4(invoiceSpecialCharges.get(i).toString());
                            } else {
                                invoiceLineDTO.setSpecialChargeCode4("");
                            }
                            break;
                        case 4:
                            if (lineSpecialCharges != null && lineSpecialCharges.contains(invoiceSpecialCharges.get(i))) {
                                invoiceLineDTO.setSpecialChargeCode5(invoiceSpecialCharges.get(i).toString());
                            } else {
                                invoiceLineDTO.setSpecialChargeCode5("");
                            }
                            break;
                        default:
                            break;
                    }
                }
                //END: Setting the SpecialCharges on the Invoice Line DTO objects

                //Fill Minimum Quantity, Minimum Frequency and Minimum Percentage
                double minQty = 0;
                int minFreq = 0;
                double minPerc = 0;

                // Minimums apply only to type 1 lines with billing method 2. A minimum percentage
                // of 0 means the fixed minimum quantity is used. Otherwise the percentage is taken
                // of the inventory quantity and rounded to zero decimals, so 15% of 42 = 6.3 gives
                // 6.
                if (invoiceLine.getInvoiceLineType().getID() == 1L
                        && billingmethod == 2L && invoiceLineProduct != null) {
                    if (invoiceLineProduct.getMinPercentage() == 0) {
                        minQty = invoiceLineProduct.getMinQuantity();
                    } else {
                        minQty = ABSNumberUtils.round((invoiceLineProduct.getMinPercentage() * invoiceLineProduct.getInventoryQty() / 100), 0);
                    }
                    minPerc = invoiceLineProduct.getMinPercentage();

                    if (invoiceLineProduct.getProductListPerCustomer() != null) {
                        minFreq = invoiceLineProduct.getProductListPerCustomer().getMinFrequency();
                    }
                }
                invoiceLineDTO.setMinQty(minQty);
                invoiceLineDTO.setMinFreq(minFreq);
                invoiceLineDTO.setMinPerc(minPerc);

                //Return SER info for Straight-Even Replacement;
                //soil count method 3 skips the SER logic, otherwise SER takes the soil count method
                int ser = 0;
                long qtyToPick = 0;
                // Soil count method 3, or a product not set up for straight-even exchange, leaves
                // ser at 0. In that case no pick quantity is looked up.
                if ((invoiceLine.getInvoiceLineType().getID() == 1L
                        || invoiceLine.getInvoiceLineType().getID() == 2L)
                        && invoiceLineProduct != null && invoiceLineProduct.getProduct() != null
                        && invoiceLineProduct.getSizeDefinition() != null && invoiceLineProduct.getFinishingMethod() != null
                        && invoiceLineProduct.getProductListPerCustomer() != null) {
                    if (invoiceLineProduct.getProductListPerCustomer().getSoilCountMethod() != 3) {
                        if (invoiceLineProduct.getProductListPerCustomer().isStraightEvenExchange()) {
                            ser = invoiceLineProduct.getProductListPerCustomer().getSoilCountMethod();
                        }
                    }

                    if (ser != 0) {
                        // A failed lookup is logged and qtyToPick stays 0.
                        try {
                            writeMessage("Start pdStraightEvenReturn.getQtyToPick", 6);
                            qtyToPick = pdStraightEvenReturn.getQtyToPick(invoiceDTO.getCustomerID(), invoiceDTO.getStop().getOriginalID(), invoiceLineProduct.getProduct().getID(),
                                    invoiceLineProduct.getSizeDefinition().getID(), invoiceLineProduct.getFinishingMethod().getID(), ABSDateUtils.fromLongToDate(invoiceDTO.getInvoiceDate()));
                            writeMessage("End pdStraightEvenReturn.getQtyToPick", 6);
                        } catch (Exception ex) {
                            writeError(ex.getMessage(), ex);
                        }
                    }
                }
                invoiceLineDTO.setSer(ser);
                invoiceLineDTO.setQtyToPick(qtyToPick);

                // A pick-up quantity is sent only for SER values other than 0 and 1. qtyToPick
                // itself is always sent.
                if (ser == 1 || ser == 0) {
                    invoiceLineDTO.setPickUpQty(0);
                } else {
                    invoiceLineDTO.setPickUpQty(qtyToPick);
                }

                if (invoiceLine.getTaxGroup() != null) {
                    String taxGroupCode = invoiceLine.getTaxGroup().getCode();
                    // false is used when no entry matches the line's tax group code, including
                    // when the lookup above failed.
                    invoiceLineDTO.setSuppressStateTax(suppressStateTaxForTaxGroups.stream().filter((DTOSuppressStateTaxForTaxGroup stateTaxForGroup) ->
                            stateTaxForGroup.getTaxGroupCode().equals(taxGroupCode)).map(DTOSuppressStateTaxForTaxGroup::isSuppressStateTax).
                            findAny().orElse(false));
                } else {
                    invoiceLineDTO.setSuppressStateTax(false);
                }

                if (invoiceLineProduct != null && invoiceLineProduct.getProduct() != null) {
                    // This late lookup happens after the soil count, minimum frequency and SER
                    // steps, so it only affects the SRC fields of this line. A missing size or
                    // finishing method is passed as -1.
                    if (invoiceLineProduct.getProductListPerCustomer() == null) {
                        try {
                            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(ABSMobileUtils.fromLongToDateForMobile(invoiceDTO.getInvoiceDate(),
                                    MobileAppCode.RA, getRAVersion()), invoiceDTO.getCustomerID(), invoiceLineProduct.getProduct().getID(),
                                    invoiceLineProduct.getSizeDefinition() != null ? invoiceLineProduct.getSizeDefinition().getID() : -1, invoiceLineProduct.getFinishingMethod() != null ? invoiceLineProduct.getFinishingMethod().getID() : -1);
                            // Both setters are filled with the same object.
                            invoiceLineProduct.setProductListPerCustomer(plpc);
                            invoiceLineProduct.setPLPC(plpc);
                        } catch (Exception ex) {
                            writeError(ex.getMessage(), ex);
                        }
                    }
                    if (invoiceLineProduct.getProductListPerCustomer() != null) {
                        invoiceLineDTO.setSrcMethod(invoiceLineProduct.getProductListPerCustomer().getSrcMethod());
                        // Method 3 and any other unlisted method give a percentage of 0.
                        switch (invoiceLineProduct.getProductListPerCustomer().getSrcMethod()) {
                            case 1:
                                invoiceLineDTO.setSrcPercentage(invoiceLineProduct.getProductListPerCustomer().getSrcPercentageSoilCount());
                                break;
                            case 2:
                                invoiceLineDTO.setSrcPercentage(invoiceLineProduct.getProductListPerCustomer().getSrcPercentageInventory());
                                break;
                            case 4:
                                invoiceLineDTO.setSrcPercentage(invoiceLineProduct.getProductListPerCustomer().getSrcPercentageBilledQty());
                                break;
                            default:
                                invoiceLineDTO.setSrcPercentage((double) 0);
                        }
                    } else {
                        invoiceLineDTO.setSrcMethod(0);
                        invoiceLineDTO.setSrcPercentage((double) 0);
                    }
                } else {
                    invoiceLineDTO.setSrcMethod(0);
                    invoiceLineDTO.setSrcPercentage((double) 0);
                }

                if (hasVertexTaxModule) {
                    fillInvoiceLineDTOTaxesForVertex(invoiceLineExtraInfos, invoiceLineDTO, invoiceLine.getID());
                }

                // This runs for every exported line, whatever its type.
                fillInvoiceLineDTOLossInfo(invLinesWithSpecialChargeLinePercForLost, wearerInvForInvoiceLinesForInvHeaderID,
                        invoiceLineDTO, invoiceLine);

                if (invoiceLineDTOList == null) {
                    invoiceLineDTOList = new ArrayList<>();
                }

                invoiceLineDTOList.add(invoiceLineDTO);

                // Reset so the next line does not inherit this line's subtype casts.
                invoiceLineProduct = null;
                invoiceLineVarious = null;
            }
        }
        return invoiceLineDTOList;
    }
}
