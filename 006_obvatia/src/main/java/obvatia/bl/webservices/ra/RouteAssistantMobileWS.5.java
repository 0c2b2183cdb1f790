package obvatia.bl.webservices.ra;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SafetyCheckPerTruck;
import obvatia.bl.customer.Customer;
import obvatia.dal.garment.PDGarmentSalesHistory;
import obvatia.dto.billing.DTOSpecialChargeCodeForInvoiceLine;
import obvatia.dto.billing.DTOWearerInventoryForInvoiceLine;
import obvatia.dto.ra.InvoiceDTO;
import obvatia.dto.ra.InvoiceLineDTO;
import obvatia.dto.ra.SafetyDTO;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection or lookup its own instance.
 */
@Service
@Scope("prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {

    private PDGarmentSalesHistory pdGarmentSalesHistory;

    private List<InvoiceDTO> exportAllInvoicesPerStop(List<InvoiceDTO> invoicesPerStop, List<InvoiceLine> invoiceLinesList) {
        if (invoicesPerStop == null || invoicesPerStop.isEmpty()) return new ArrayList<InvoiceDTO>();

        List<InvoiceDTO> invoiceDTOList = null;
        try {
            InvoiceDTO invoiceDTO = null;
            Customer customer = null;
            ArrayList allSpecialCharges = null;
            // Header IDs are gathered once so the three bulk lookups below run once per stop.
            // Their results are then filtered per invoice inside the loop.
            List<Long> invoiceHeaderIDs = invoicesPerStop.stream().map(i -> i.getOriginal_id()).collect(Collectors.toList());
            List<DTOWearerInventoryForInvoiceLine> wearerInventoryForInvoiceLines = pdInvoiceLine.getWearerInventoryIDForInvoiceLineTypeLoss(invoiceHeaderIDs);
            Map<Long, Long> invLinesWithSpecialChargeLinePercForLossAndIH = pdInvoiceLine.getInvoiceLineIDsWithSpecialChargeLinePercForLoss(invoiceHeaderIDs);
            // Inverts line ID to header ID into header ID to its line IDs, e.g. {101=7, 102=7,
            // 103=8} becomes {7=[101, 102], 8=[103]}. Each line ID appears under exactly one
            // header because the source keys are unique.
            Map<Long, List<Long>> invHeaderIDWithILWithSpecialChargeLinePercForLoss = invLinesWithSpecialChargeLinePercForLossAndIH.entrySet().stream()
                    .collect(Collectors.groupingBy(Map.Entry::getValue, Collectors.mapping(Map.Entry::getKey, Collectors.toList())));

            ListIterator invoiceItr = invoicesPerStop.listIterator();
            List<DTOSpecialChargeCodeForInvoiceLine> specialChargeCodeForInvoiceLines = pdInvoiceLine.getSpecialChargeCodesForInvoiceHeaderList(invoiceHeaderIDs);
            List<InvoiceLineDTO> invoiceLineDTOList = null;
            while (invoiceItr.hasNext()) {
                invoiceDTO = (InvoiceDTO) invoiceItr.next();
                try {
                    allSpecialCharges = pdInvoiceHeader.getSpecChargeCodes(invoiceDTO.getOriginal_id());
                } catch (Exception ex) {
                    writeError("Error retrieving special charges for invoice# " + invoiceDTO.getInvoiceNumber() + " " + ex.getMessage(), ex);
                }
                //invoices with more than 5 special charges are not exported
                if (allSpecialCharges.size() <= 5) {
                    // If the lookup below throws, this placeholder, which has only the ID set,
                    // supplies the minimum amount, country and state.
                    customer = new Customer();
                    customer.setID(invoiceDTO.getCustomerID());
                    try {
                        customer = pdCustomer.getCustomerMinimalInfoForPDA(invoiceDTO.getCustomerID());
                    } catch (Exception ex) {
                        writeError("Error retrieving customer information for customer id " + invoiceDTO.getCustomerID() + " " + ex.getMessage(), ex);
                    }
                    invoiceDTO.setMinInvoiceAmount(customer.getMinimumInvoiceAmount());
                    // A missing country or state is sent as 0.
                    invoiceDTO.setCountryID(customer.getCountry() != null ? customer.getCountry().getID() : 0L);
                    invoiceDTO.setStateID(customer.getStates() != null ? customer.getStates().getID() : 0L);

                    long invoiceHeaderID = invoiceDTO.getOriginal_id();
                    List<DTOWearerInventoryForInvoiceLine> wearerInventoryForInvoiceLinesForInvHeaderID = wearerInventoryForInvoiceLines.stream()
                            .filter(wi -> wi.getInvoiceHeaderID() == invoiceHeaderID).collect(Collectors.toList());
                    List<Long> invoiceLinesWithSpecialChargeLinePercForLost = invHeaderIDWithILWithSpecialChargeLinePercForLoss.entrySet().stream()
                            .filter(map -> map.getKey().longValue() == invoiceHeaderID)
                            .flatMap(v -> v.getValue().stream())
                            .collect(Collectors.toList());
                    List<DTOSpecialChargeCodeForInvoiceLine> specialChargeCodeForInvoiceLinesList = specialChargeCodeForInvoiceLines.stream().filter(s -> s.getInvoiceHeaderID() == invoiceHeaderID)
                            .collect(Collectors.toList());
                    Map<Long, String> salesWearersByInvoiceLines = Collections.emptyMap();
                    // Sales wearers are fetched only when the flag is set and some line in
                    // invoiceLinesList has line type ID 5. Otherwise an empty map is passed on.
                    if (hasTradeSalesWearer && invoiceLinesList.stream().anyMatch(l -> l.getInvoiceLineType().getID() == 5L)) {
                        salesWearersByInvoiceLines = pdGarmentSalesHistory.getSalesWearersByInvoiceLines(invoiceHeaderID);
                    }
                    invoiceLineDTOList = exportAllInvoiceLinesPerInvoice(invoiceDTO, allSpecialCharges, invoiceLinesList, wearerInventoryForInvoiceLinesForInvHeaderID,
                            invoiceLinesWithSpecialChargeLinePercForLost, specialChargeCodeForInvoiceLinesList, salesWearersByInvoiceLines);
                    if (invoiceLineDTOList != null && !invoiceLineDTOList.isEmpty()) {
                        invoiceDTO.setInvoiceLineList(invoiceLineDTOList);
                    }
                    // The list is created on the first exported invoice. So the method returns
                    // null when every invoice is skipped, but an empty list when the input is null
                    // or empty.
                    if (invoiceDTOList == null) {
                        invoiceDTOList = new ArrayList<>();
                    }
                    invoiceDTOList.add(invoiceDTO);

                    writeMessage("Invoice " + invoiceDTO.getInvoiceNumber() + " is exported", 2);
                } else {
                    writeMessage("Invoice not exported!  There are more than 5 special charges.");
                }
            }
        } catch (Exception ex) {
            writeError("Error while exporting invoices list!  " + ex.getMessage(), ex);
        }
        return invoiceDTOList;
    }

    //Export safety check lines of current route depending on frequency (daily, weekly, monthly)
    private List<SafetyDTO> exportSafetyChecksPerRoute(RouteControl rc) {
        List<SafetyDTO> safetyDTOList = null;
        SafetyDTO safetyDTO = null;
        try {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("code", 1, rc.getTruck().getCode(), 9);
            sc.addCondition("plant", 1, Long.valueOf(rc.getPlant().getID()), 9);
            ArrayList checks = pdSafetyCheckPerTruck.getCollection(sc);
            // A null collection gives an empty list, but if no check is due the method returns
            // null.
            if (checks == null) return new ArrayList<SafetyDTO>();
            Iterator it = checks.iterator();
            while (it.hasNext()) {
                boolean addCheck = false;
                SafetyCheckPerTruck sct = (SafetyCheckPerTruck) it.next();
                // The maximum date marks a check that has never been done, so it is always due.
                if (ABSDateUtils.compareSQLDates(sct.getLastCheckDate(), ABSDateUtils.getABSMaxDate()) == 0) {
                    //if last check date = max date then it is required to do this check for this route because it was never done before
                    addCheck = true;
                } else {
                    //otherwise, check if check is required "today" by looking at the date of the last check
                    Date date = sct.getLastCheckDate();
                    // Frequency 0 adds 1 day, 1 adds 7 and 2 adds 30. Any other code leaves the
                    // date unchanged, so the check is due whenever the driving date is on or after
                    // the last check. For example, a weekly check last done on the 10th is due
                    // from the 17th.
                    switch (sct.getSafetyCheck().getFrequency()) {
                        case 1:
                            date = ABSDateUtils.getDatePlusDays(date, 7);
                            break;
                        case 0:
                            date = ABSDateUtils.getDatePlusDays(date, 1);
                            break;
                        case 2:
                            date = ABSDateUtils.getDatePlusDays(date, 30);
                            break;
                        default:
                            break;
                    }
                    //the check is needed if the last check date plus the frequency (ex. last date plus a week) is on or before the current driving date
                    if (ABSDateUtils.compareSQLDates(rc.getDrivingDate(), date) >= 0) {
                        addCheck = true;
                    }
                }
                if (addCheck) {
                    safetyDTO = new SafetyDTO();
                    safetyDTO.setSafetycode(sct.getSafetyCheck().getCode());
                    safetyDTO.setDescription(sct.getSafetyCheck().getDescription());
                    // Every exported check starts with both the ok and maintenance flags false.
                    safetyDTO.setOk(false);
                    safetyDTO.setMaintenance(false);

                    if (safetyDTOList == null) {
                        safetyDTOList = new ArrayList<>();
                    }
                    safetyDTOList.add(safetyDTO);
                }
            }
        } catch (Exception ex) {
            writeError("Error while exporting safetychecks!  " + ex.getMessage(), ex);
        }
        return safetyDTOList;
    }
}
