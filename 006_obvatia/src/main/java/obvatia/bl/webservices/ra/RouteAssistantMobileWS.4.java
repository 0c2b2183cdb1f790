package obvatia.bl.webservices.ra;
import obvatia.bl.billing.ARAgingControlDTO;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.DeliverySignature;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.RouteStop;
import obvatia.dto.ra.InvoiceDTO;
import obvatia.dto.ra.InvoiceLineTypeDTO;
import obvatia.dto.ra.StopDTO;
import obvatia.dto.ra.StopDataDTO;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives every lookup a fresh instance, which the accumulating route counters rely
 * on.
 */
@Service
@Scope("prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {
private int numberOfInvoicesPerRoute;
private boolean isAtLeastOneStopDifferentFromStatusNoInvoice;
private int countSoilTiketLinePerRoute;

/**
 * Builds one StopDTO per non-null stop of the route, with address, navigation, invoices, notes and
 * financial data. It updates the route counters as a side effect.
 */
private List<StopDTO> exportAllStopsPerRoute(List stopsPerRoute, RouteControl rc){
        List<StopDTO> stopDTOList = null;
        ListIterator<Stop> stopIt = stopsPerRoute.listIterator();
        List<InvoiceDTO> invoicesPerStop = null;
         StopDTO stopDTO = null ;
            Stop stop = null;

        List<InvoiceLine> invoiceLinesList = null;
   
        try{
            if (hasRASModule && settlementActive) {
                writeMessage("Start loading invoice lines for route control", 6);
                // Invoice lines are loaded once per route and handed to every stop's invoice
                // export. The list stays null when the module or settlement is off.
                invoiceLinesList = pdInvoiceLine.getInvoiceLinesByRouteControlForRA(rc.getID(), session.getCurrentLanguage().getID());
                writeMessage("End loading invoice lines for route control", 6);
            }
            
         while (stopIt.hasNext()) {
                  stop =  stopIt.next();
                  // Null entries are skipped and do not count toward any route total.
                  if (stop == null) {
                      continue;
                 }
                  
                  writeMessage("Start loading stop " + stop.getStopNumber() + (hasRouteSorting ? " with code " + stop.getRouteStopCode() : " "), 6);
                  
                  stop.setRouteControl(rc);
                  stopDTO = new StopDTO ();
                  stopDTO.setOriginalID(stop.getID());
                  stopDTO.setStopNumber(stop.getStopNumber() );
                  
                if(hasRouteSorting && getRouteCodeCheck() == 2 && rc.getRoute().getRouteCode() != null && stop.getRouteStop()!= null){
                      // replaceFirst treats the route code as a regular expression and strips only
                      // its first match. For example, route code "R1" and stop code "R1005" send
                      // "005" to the app.
                      stopDTO.setRouteStopCode(pdStop.getRouteStopCode(stop.getRouteStop().getID()).replaceFirst(rc.getRoute().getRouteCode(),""));  
                  }  
                  stopDTO.setCustomerName(stop.getCustomer().getName() );
                  stopDTO.setCustomerNumber(stop.getCustomer().getNumber() ) ;
                  stopDTO.setCustomerID(stop.getCustomer().getID() );
                  
                  if(stop.getDeliveryPoint() != null ){
                      setCustomerAddresses(stopDTO, stop.getDeliveryPoint().getDeliveryAddress());
                      stopDTO.setCustomerCity(stop.getDeliveryPoint().getDeliveryAddress().getCity() );
                      stopDTO.setCustomerState(stop.getDeliveryPoint().getDeliveryAddress().getState() );
                      stopDTO.setCustomerZipcode(stop.getDeliveryPoint().getDeliveryAddress().getZipCode() );
                  }
                  else{
                      setCustomerAddresses(stopDTO, stop.getCustomer().getVisitAddress());
                       stopDTO.setCustomerCity(stop.getCustomer().getVisitAddress().getCity() );
                       stopDTO.setCustomerState(stop.getCustomer().getVisitAddress().getState() );
                      stopDTO.setCustomerZipcode(stop.getCustomer().getVisitAddress().getZipCode() );
                  }

                  if (stop.getContactPerson() != null) {
                       stopDTO.setContactPersonName(stop.getContactPerson().getName() );
                       stopDTO.setContactPersonPhone(stop.getContactPerson().getPhone() );
                       stopDTO.setContactPersonMobile(stop.getContactPerson().getMobilePhone() );
                  }

                  if(hasMobileAppAccessTemplate && stop.getCustomer().getCustomerExtraInfo() != null && stop.getCustomer().getCustomerExtraInfo().getMobileTemplateHeader() != null){
                        stopDTO.setMobileAccessTemplateID(stop.getCustomer().getCustomerExtraInfo().getMobileTemplateHeader().getID());
                      }

                  DeliveryPoint dp = null;
                  RouteStop rs = null;
                       // The stop's own delivery point wins. The route stop's delivery point is
                       // used only when the stop has none, and each is reloaded to get its
                       // description and barcode.
                       if(stop.getDeliveryPoint() != null){
                           dp = new DeliveryPoint(stop.getDeliveryPoint().getID());
                           pdDeliveryPoint.loadInfo(dp);
                           stopDTO.setDeliveryPointID(dp.getID());
                           stopDTO.setDeliveryPointDesc(dp.getDescription());
                           stopDTO.setPovBarcode(dp.getSignatureBarcode());
                       }
                       else {
                           if(stop.getRouteStop() != null){
                               rs = new RouteStop(stop.getRouteStop().getID());
                               pdRouteStop.loadInfo(rs);
                               if(rs.getDeliveryPoint() != null){
                                   stopDTO.setPovBarcode(rs.getDeliveryPoint().getSignatureBarcode());
                                   stopDTO.setDeliveryPointID(rs.getDeliveryPoint().getID());
                                   stopDTO.setDeliveryPointDesc(rs.getDeliveryPoint().getDescription());
                               }
                                
                           }
                       }
                  
                  invoicesPerStop = pdInvoiceHeader.getInvoiceDTOsForPDAStop(stop, hasVertexTaxModule, getRAVersion());
                  // Filtering happens before the status and the route invoice count, so both
                  // reflect only the invoices that survive the filter.
                  invoicesPerStop = filterInvoicesForVertex(invoicesPerStop);
                  
                  // Status checks run in priority order: a reason code outranks a departure time,
                  // which outranks having invoices.
                  if(stop.getReasonCode() != null){
                      stopDTO.setStatus(2);
                  }
                  else if(stop.getDepartureTime() != null   ){
                        stopDTO.setStatus(1);
                  }
                  else if(invoicesPerStop != null && !invoicesPerStop.isEmpty()){
                        stopDTO.setStatus(0);
                  }
                  else {
                      // no invoices for this stop
                      stopDTO.setStatus(3);
                  }

                 
                  // These counters are instance fields that add up across every call on this
                  // instance, and nothing in this class resets them. Prototype scope gives each
                  // injection or lookup its own instance, so the totals start at zero per
                  // instance, not per route.
                  numberOfInvoicesPerRoute = numberOfInvoicesPerRoute + ((invoicesPerStop != null)? invoicesPerStop.size() : 0);
                  // This turns true as soon as any stop on the route gets a status other than 3,
                  // and it stays true.
                  isAtLeastOneStopDifferentFromStatusNoInvoice = isAtLeastOneStopDifferentFromStatusNoInvoice ||  (stopDTO.getStatus() != 3);
                  
                 // Route days, like business hours further down, are only sent to app versions
                 // below 800.
                 if(getRAVersion() <800){
                     String daysList = pdRoute.getAllDrivingsDaysForCustAndPlant(stop.getCustomer().getID(), rc.getPlant().getID());
                    stopDTO.setRouteDays(daysList);
                 }
                 
                  Address address = pdStop.getStopAddressCoordinates(stop.getID());
                  // Coordinates are tried in order: the stop address first, then the customer's
                  // most recent delivery signature, and finally empty strings, so the app never
                  // receives null here.
                  if (address.getLatitude() != null && address.getLongitude() != null) {

                      stopDTO.setGPSWidth(address.getLatitude());
                      stopDTO.setGPSLength(address.getLongitude());
                  } else {
                      DeliverySignature delSignature = null;
                      if (stop.getDeliveryPoint() != null) {
                      } else {
                          // A signature is only looked up when the stop has no delivery point.
                          // Stops with a delivery point fall straight to empty coordinates.
                          delSignature = pdStop.getMostRecentDelivSignature(stop.getCustomer().getID(), true);
                      }

                      if (delSignature != null && delSignature.getGpsWidth() != null && delSignature.getGpsLength() != null) {
                          stopDTO.setGPSWidth(delSignature.getGpsWidth());
                          stopDTO.setGPSLength(delSignature.getGpsLength());
                      } else {
                          stopDTO.setGPSWidth("");
                          stopDTO.setGPSLength("");
                      }
                  }

                  stopDTO.setDeliveryInstructions(stop.getRouteListInstructions());
                  stopDTO.setDrivingInstructions(stop.getCustomer().getCustomerRouteInfo().getRouteDescription());
                  stopDTO.setCustomerNavigationAddress(stop.getStreetNav());
                  stopDTO.setNavigationHouseNr(stop.getHouseNav());

                  stopDTO.setNavigationCountryCode(stop.getCustomer().getCountry().getCode());

                  if (stop.getCustomer().isChargeLossCharge()) {
                      stopDTO.setChargeForLoss("Y");
                  }
                  
                  stopDTO.setLossChargeTaxType(getTaxTypeForLoss(stop));
                  
                  if (stop.getCustomer().getCustomerBillingInfo() != null) {
                     stopDTO.setFullPaymentOnDelivery(stop.getCustomer().getCustomerBillingInfo().isFullPaymentOnDelivery());
                  }
                  
                  if(hasCombinedRouteLogistics){
                       stopDTO.setDivisionDesc(stop.getDivisionDesc());
                  }
                  // The list is created on the first exported stop, so a route with no stops, or
                  // only null entries, returns null instead of an empty list.
                  if(stopDTOList == null){
                      stopDTOList = new ArrayList<StopDTO>();
                  }
                  
                  double payAmount = 0;

                  if (hasRASModule && settlementActive ) {
                      writeMessage("Start loading invoices", 6);
                      List<InvoiceDTO> invoiceDTOList = exportAllInvoicesPerStop(invoicesPerStop, invoiceLinesList);
                      // The pay amount is the sum of the exported invoices' prebilled amounts, so
                      // two invoices of 12.50 and 7.50 give 20.0. It stays 0 when settlement is
                      // off or no invoices come back.
                      if (invoiceDTOList != null && !invoiceDTOList.isEmpty()) {
                          stopDTO.setInvoiceList(invoiceDTOList);

                          Iterator itInvoices = invoiceDTOList.iterator();
                          InvoiceDTO invoice = null;
                          while (itInvoices.hasNext()) {
                              invoice = ((InvoiceDTO) itInvoices.next());
                              payAmount += invoice.getPrebilledAmount();
                          }
                      }
                      writeMessage("End loading invoices", 6);
                  }

                  if (getRAVersion() < 800) {
                        writeMessage("Start loading business hours for stop", 6);
                        stopDTO.setBusinessHoursDTO(exportAllBusinessHoursData(stop, null));
                        writeMessage("End loading business hours for stop", 6);
                  }

                  if (hasKNTModuleActive && containerRecordingActive) {
                      writeMessage("Start loading packing note containers", 6);
                     stopDTO.setTransportItemsList(pdPackingNoteContainer.getPackingNoteContainersForStop(stop.getID()));
                      writeMessage("End loading packing note containers", 6);
                  }

                  writeMessage("Start loading packing notes for stop", 6);
                  stopDTO.setDeliveryNoteList(exportAllDeliveryNotesPerStop(stop));
                  writeMessage("End loading packing notes stop", 6);


                  writeMessage("Start loading soil ticket lines", 6);
                  stopDTO.setSoilTicketLineList(pdSoilTicketLine.getSoilTicketListForRA(stop));
                  writeMessage("End loading soil ticket lines", 6);
                  // Only non-empty soil ticket lists add to the route counter.
                  if (!ABSCollectionsUtils.isEmpty(stopDTO.getSoilTicketLineList())) {
                      countSoilTiketLinePerRoute += stopDTO.getSoilTicketLineList().size();
                  }

                  StopDataDTO stopDataDTO= new StopDataDTO ();
                  writeMessage("Start loading financial info for stop", 6);
                  stopDataDTO.setPayThisAmount(payAmount);

                  stopDataDTO.setTotalCashCollected(0.0 );
                  stopDataDTO.setSatisfactionSurvey(pdCustomerSurveyType.hasCustSurveyTypeforCustomer(stop.getCustomer().getID(),Date.valueOf(LocalDate.now()), true));
                  stopDataDTO.setSignatureRequired(stop.getCustomer().isSignatureRequired() );
                  stopDataDTO.setOnSiteSoilScanAllowed(stop.getCustomer().isRouteAssistantOnSiteSoilScan());

                  // App versions below 800 also receive payment method, aging buckets, last
                  // payment, locker management and ranking. Newer versions get none of these
                  // fields from this block.
                  if (getRAVersion() < 800) {
                       stopDataDTO.setPaymentMethod(stop.getCustomer().getPaymentMethod());
                       SelectionCriteria sc = new SelectionCriteria();
                       sc.addCondition("open", 1, "null", 9);
                       sc.addCondition("customer", 1, Long.valueOf(stop.getCustomer().getID()), 9);
                       sc.addCondition("not_child_consolid", 1, "null", 9);
                       ArrayList<ARTransaction> data = null;

                       ARAgingControlDTO arAgingControlDTO = billingService.getFinancialAggingInformation(sc);
                       stopDataDTO.setAgingCurent(arAgingControlDTO.getAmountCurrent());
                       stopDataDTO.setAging30(arAgingControlDTO.getAmount30());
                       stopDataDTO.setAging60(arAgingControlDTO.getAmount60());
                       stopDataDTO.setAging90(arAgingControlDTO.getAmount90());
                       stopDataDTO.setAging120(arAgingControlDTO.getAmount120());
                       stopDataDTO.setOpenCredit(arAgingControlDTO.getAmountUnapplied());

                       Date lastPaymentDate = null;
                       double lastPaymentAmount = 0;
                       String lastPaymentNumber = null;

                       sc = new SelectionCriteria();
                       sc.addCondition("customer", 1, Long.valueOf(stop.getCustomer().getID()), 9);
                       sc.addCondition("ARTransactionType", 1, Integer.valueOf(5), 9);
                       sc.addCondition("DebitCredit", 1, "C", 9);
                       try {
                           data = pdARTransaction.getCollection(sc);
                       } catch (Exception ex) {
                           writeError(ex.getMessage());
                       }

                       if (data != null && !data.isEmpty()) {
                           Iterator<ARTransaction> itAg = data.iterator();
                           ARTransaction at = null;
                           while (itAg.hasNext()) {
                               at = itAg.next();
                               // This keeps the transaction with the latest date. On equal dates
                               // the first one read wins, because the comparison must be strictly
                               // less than zero.
                               if (ABSDateUtils.compareSQLDates(lastPaymentDate, at.getArtransactionDate()) < 0) {
                                   lastPaymentDate = at.getArtransactionDate();
                                   // The remit number is only replaced when present, so it can
                                   // come from an older transaction than the date and amount
                                   // beside it.
                                   if (at.getRemitIdentification() != null) {
                                       lastPaymentNumber = at.getRemitIdentification();

                                   }

                                   lastPaymentAmount = at.getAmount();
                               }
                           }
                       }
                       stopDataDTO.setLastPaymentDate(ABSDateUtils.fromDateToLong(lastPaymentDate));
                       stopDataDTO.setLastPaymentNumber(lastPaymentNumber);
                       stopDataDTO.setLastPaymentAmount(lastPaymentAmount);
                       writeMessage("End loading financial info for stop", 6);
                       stopDataDTO.setLockerManagement(stop.getCustomer() != null ? stop.getCustomer().isLockerManagement() : false);
                       stopDataDTO.setCustomerRanking(stop.getCustomer() != null && stop.getCustomer().getCustomerRanking() != null ? stop.getCustomer().getCustomerRanking().getRanking() : null);
                  }
                  stopDataDTO.setEmergency(true);
                  stopDataDTO.setStopType(stop.getStopType());
                  stopDataDTO.setdeliveryNote(stop.getCustomer() != null ? !stop.getCustomer().isSuppressPrintDelNote() : null);
                  stopDTO.setStopData(stopDataDTO);

                  stopDTO.setDamageChargeTaxType(getTaxTypeForDamageCharge(stop));

                  // The module flag is checked first, so billing info is only read when the credit
                  // card schedule module is present. Stops without it get -1.
                  boolean isUsingCreditCardPayment = hasCreditCardChargeScheduleModule && stop.getCustomer().getCustomerBillingInfo().getGeneratePayment() == 2;
                  stopDTO.setNextCreditCardPayment(isUsingCreditCardPayment ? billingService.getNextCreditCardPaymentDateForStopDTO(rc.getDrivingDate(), stop.getCustomer().getID(), getRAVersion()) : -1L);

                  if (hasUNFCustomModule) {
                      LocalDate maxDate = pdStop.getMaxDateToMoveInvoice (stop, null, -1L);
                      // On or after the max date means "not before": the flag is also set when the
                      // driving date equals the max date.
                      boolean isDrivingDateAfterMaxDate = rc.getDrivingDate().toLocalDate().isEqual(maxDate) || rc.getDrivingDate().toLocalDate().isAfter(maxDate);
                      stopDTO.setBlockUndeliverable(isDrivingDateAfterMaxDate);
                  }
                  stopDTOList.add(stopDTO);
                  writeMessage("End loading stop " + stop.getStopNumber() + (hasRouteSorting ? " with code " + stopDTO.getRouteStopCode() : " "), 6);
            }
        }
         catch(Exception ex){
           writeError("Error exportAllStopsPerRoute from ABSSolute ! ",ex);
           stopDTOList = null;
         }
              
               
     return stopDTOList; 
    }
	


    /**
     * If loading the types fails, the error is logged and the list starts out empty, so an empty
     * result is returned instead of an exception.
     */
    public List<InvoiceLineTypeDTO> exportAllInvoiceLineTypes() {
        List<InvoiceLineTypeDTO> invoiceLineTypesDTO = new ArrayList<InvoiceLineTypeDTO>();
        List<InvoiceLineType> invoiceLineTypes = new ArrayList<InvoiceLineType>();

        try {
            invoiceLineTypes = pdInvoiceLineType.getAllInvoiceLineTypesForPDA();

        } catch (Exception ex) {
            writeError("Error on loading Invoice Line Types", ex);
        }

        for (InvoiceLineType invoiceLine : invoiceLineTypes) {
            InvoiceLineTypeDTO invoiceLineTypeDTO = new InvoiceLineTypeDTO();
            invoiceLineTypeDTO.setLineType(invoiceLine.getType());
            invoiceLineTypeDTO.setSubjectToMin(invoiceLine.isIncludeInMinimumCalc());
            invoiceLineTypesDTO.add(invoiceLineTypeDTO);
        }
        return invoiceLineTypesDTO;
    }
    
    

    /**
     * Only versions 1310 and above receive a third street line. Older versions get two lines, each
     * cut to 30 characters.
     */
    private void setCustomerAddresses(StopDTO stopDTO, Address address) {
        // newer app versions receive the full street lines, older ones truncated ones
        if (getRAVersion() >= 1310.0) {
            stopDTO.setCustomerAddress1(address.getStreet());
            stopDTO.setCustomerAddress2(address.getStreet2());
            stopDTO.setCustomerAddress3(address.getStreet3());   
        } else {
            stopDTO.setCustomerAddress1(getTruncatedStreet(address.getStreet()));
            stopDTO.setCustomerAddress2(getTruncatedStreet(address.getStreet2()));
        }
    }
    
        /**
         * Keeps the first 30 characters, so a 35-character street loses its last 5. Null is passed
         * through unchanged.
         */
        private String getTruncatedStreet(String address2){
        if (address2 == null) {
            return address2;
        }
        return address2.length() > 30? address2.substring(0, 30) : address2;      
    }

}
