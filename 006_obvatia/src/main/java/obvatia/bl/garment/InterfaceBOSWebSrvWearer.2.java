package obvatia.bl.garment;
import obvatia.bl.HelperService;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.webservice.blweb.InterfaceBOSGenericWebSrv;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection a fresh instance, so per-request fields such as
 * useWEARERGARMENTSBUDGET are not shared between callers.
 */
@Service
@Scope("prototype")
public class InterfaceBOSWebSrvWearer extends InterfaceBOSGenericWebSrv {

    protected boolean useWEARERGARMENTSBUDGET;
    // Resolves the references of the employment and returns an error code, or "" when it is valid
    protected String fillWearerEmployment(WearerEmployment wEmpl, WearerEmployment wEmplToUpdate, Wearer wearer, boolean aGarmentDispenserLinkedToWearer, CustomerGarmentDispenser customerGarmentDispenser) throws ServerArchipelException {

        // Every check below runs only while codeError is still empty, so the first failing rule
        // decides the returned code and later lookups are skipped.
        String codeError = "";
        //Check Department (CUS003)
        if((wEmpl.getDistributionPoint() != null) && ("".equals(codeError))){
            try {
                long deptID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", 2, new String[]{"CUSTOMER_ID", "DEPARTMENTNUMBER"}, new Object[]{wearer.getCustomer().getID(), wEmpl.getDistributionPoint().getDepartment().getNumber()});
                wEmpl.getDistributionPoint().getDepartment().setID(deptID);
            } catch (Exception ex) {
                // Level 2 suppresses logging of lookup failures; the error code is still returned.
                if (levelLog != 2) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                }
                codeError = "CUS003";
            }
        }

        //Check DistributionPoint (CUS004)
        if((wEmpl.getDistributionPoint() != null) && ("".equals(codeError))){
            try {
                // Uses the department ID set in the step above, so this lookup must stay after the
                // department check.
                long distribPointID = HelperService.getIDByCode("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", 2, new String[]{"DEPARTMENT_ID", "DISTRIBUTIONPOINTNUMBER"}, new Object[]{wEmpl.getDistributionPoint().getDepartment().getID(), wEmpl.getDistributionPoint().getDistributionPointNumber()});
                wEmpl.getDistributionPoint().setID(distribPointID);
            } catch (Exception e) {
                if (levelLog != 2) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
                codeError = "CUS004";
            }
        }

        //start  evaluate Function Nr (WRR003)
        if((wEmpl.getWearerFunction() != null) && (wEmpl.getWearerFunction().getCode() != null) && (!"".equals(wEmpl.getWearerFunction().getCode().trim())) && ("".equals(codeError))){
            try {
                long wearerFunctionID = HelperService.getIDByCode("WEARERFUNCTION", "WEARERFUNCTION_ID", 2, new String[]{"CUSTOMER_ID", "CODE"}, new Object[]{wearer.getCustomer().getID(), wEmpl.getWearerFunction().getCode()});
                wEmpl.getWearerFunction().setID(wearerFunctionID);
            } catch (Exception ex) {
                if (levelLog != 2) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                }
                codeError = "WRR003";
            }
        }//end  evaluate Function Nr (WRR003)

        //start  evaluate Delivery Point (CUS005)
        if ((wEmpl.getDeliveryPoint() != null) && (wEmpl.getDeliveryPoint().getCode() != null) && (!"".equals(wEmpl.getDeliveryPoint().getCode().trim())) && ("".equals(codeError))) {
            try {
                long deliveryPointID = HelperService.getIDByCode("DELIVERYPOINT", "DELIVERYPOINT_ID", 2, new String[]{"CUSTOMER_ID", "CODE"}, new Object[]{wearer.getCustomer().getID(), wEmpl.getDeliveryPoint().getCode()});
                wEmpl.getDeliveryPoint().setID(deliveryPointID);
            } catch (Exception e) {
                if (levelLog != 2) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
                codeError = "CUS005";
            }
        }//end  evaluate Delivery Point (CUS005)

        //start  evaluate "Locker consistency"
        if ("".equals(codeError) && wEmpl.getLocker() != null && (wEmpl.getLocker().getLocker() == null || "".equals(wEmpl.getLocker().getLocker()))
                && (wEmpl.getLocker().getBank() != null && !"".equals(wEmpl.getLocker().getBank()))) {
            codeError = "WRR005";
        }

        long lockerID = 0;
        if ("".equals(codeError) && wEmpl.getLocker() != null && wEmpl.getLocker().getLocker() != null && (!"".equals(wEmpl.getLocker().getLocker().trim()))) {
            try {
                // Look up the locker, within the delivery point when one is given
                if (wEmpl.getDeliveryPoint() != null) {
                    // The delivery point's ID is read here, so the delivery point check must run
                    // first.
                    lockerID = HelperService.getIDByCode("LOCKER", "LOCKER_ID", 4, new String[]{"CUSTOMER_ID", "BANK", "LOCKER", "DELIVERYPOINT_ID"},
                            new Object[]{wearer.getCustomer().getID(), wEmpl.getLocker().getBank(), wEmpl.getLocker().getLocker(), wEmpl.getDeliveryPoint().getID()});
                } else {
                    lockerID = HelperService.getIDByCode("LOCKER", "LOCKER_ID", 3, new String[]{"CUSTOMER_ID", "BANK", "LOCKER"},
                            new Object[]{wearer.getCustomer().getID(), wEmpl.getLocker().getBank(), wEmpl.getLocker().getLocker()});
                }
            } catch (Exception e) {
                if (levelLog != 2) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
                codeError = "WRR006";
            }
        }//end  evaluate "Locker consistency"
        // lockerID stays 0 when no locker number was given or the lookup found nothing, which
        // routes to the obligation or creation steps below.
        if ("".equals(codeError) && lockerID > 0L) {
            // The employment's locker is replaced by one carrying only the found ID, then filled
            // from storage; the delivery point is cleared because the locker takes its place.
            wEmpl.setLocker(new Locker(lockerID));
            pdLocker.loadInfo(wEmpl.getLocker());
            wEmpl.setDeliveryPoint(null);

            // A status other than 1 means the locker is in use; that is allowed only when it is
            // already connected to the very employment being updated, never on insert.
            if (wEmpl.getLocker().getLockerStatus() != 1) {
                WearerEmployment connectedWE = pdLocker.getConnectedWearerEmp(lockerID);
                if ((wEmplToUpdate == null /*insert case*/) || (connectedWE == null) || connectedWE.getID() != wEmplToUpdate.getID() /*update case*/) {
                    codeError = "WRR007";
                }
            }
        }


        // Customers with locker management that oblige a locker reject an unknown or missing
        // locker instead of creating one.
        if ("".equals(codeError) && lockerID <= 0L && wearer.getCustomer().isLockerManagement()
                && wearer.getCustomer().getCustomerLockerManagement() != null && wearer.getCustomer().getCustomerLockerManagement().isUseLockerObligated()) {
            codeError = "WRR008";
            wEmpl.setLocker(null);
        }

        // Without locker management, an unknown locker number creates a new locker for the
        // customer.
        if ("".equals(codeError) && lockerID <= 0L && wEmpl.getLocker() != null && wEmpl.getLocker().getLocker() != null && !"".equals(wEmpl.getLocker().getLocker()) && !wearer.getCustomer().isLockerManagement()) {
            //Create a new locker
            wEmpl.getLocker().setCustomer(wearer.getCustomer());
            wEmpl.getLocker().setLockerStatus((short) 2);
            //the locker's delivery point comes from the employment, otherwise from the customer's route planning delivery point
            if (wEmpl.getDeliveryPoint() != null) {
                wEmpl.getLocker().setDeliveryPoint(wEmpl.getDeliveryPoint());
            } else {
                DeliveryPoint delP = pdDeliveryPoint.getDeliveryPointForRoutePlanningInfoExport(wearer.getCustomer().getID());
                wEmpl.getLocker().setDeliveryPoint(delP);
            }

            // The new ID is kept in lockerID but not set on wEmpl.getLocker() here; the following
            // load relies on createInfo for that.
            lockerID = pdLocker.createInfo(wEmpl.getLocker());
        }
        // Any locker still attached is reloaded and stored with status 2, marking it as connected.
        if ("".equals(codeError) && wEmpl.getLocker() != null) {
            pdLocker.loadInfo(wEmpl.getLocker());
            wEmpl.getLocker().setLockerStatus((short) 2);
            pdLocker.storeInfo(wEmpl.getLocker());
        }

        //Check "garmentDispenser"
        if ("".equals(codeError) && wEmpl.getGarmentDispenser()!= null && wEmpl.getGarmentDispenser().getCode() != null && !"".equals(wEmpl.getGarmentDispenser().getCode())) {
            if (!wearer.getCustomer().isUsesGarmentDispenser()) {
                //-- Dispensermanagement is not active
                codeError = "WRR010";
            }

            if ("".equals(codeError)) {
                try {
                    long garmentDispenserID = HelperService.getIDByCode("GARMENTDISPENSER", "GARMENTDISPENSER_ID", 2, new String[]{"CUSTOMER_ID", "CODE"},
                            new Object[]{wearer.getCustomer().getID(), wEmpl.getGarmentDispenser().getCode()});

                    //-- Garment dispenser was found
                    wEmpl.getGarmentDispenser().setID(garmentDispenserID);
                    // A garment dispenser replaces the delivery point, as a locker does.
                    wEmpl.setDeliveryPoint(null);
                } catch (Exception e) {
                    if (levelLog != 2) {
                        ExceptionHandlerServer.handleWithLogOnly(e, "");
                    }

                    //-- The dispensercode does not correspond any Garmentdispenser
                    codeError = "WRR009";
                }
            }

            // WRR011 is returned when the wearer already has a dispenser linked elsewhere.
            if("".equals(codeError) && aGarmentDispenserLinkedToWearer){
                codeError = "WRR011";
            }

            // A locker and a dispenser together are rejected; this can only fail after both were
            // resolved above.
            if ("".equals(codeError) && wEmpl.getGarmentDispenser() != null && wEmpl.getLocker() != null) {
                //-- It is not possible to connect an WearerEmployment to a Locker and a garmentdispenser
                codeError = "WRR012";
            }
        }
        // When the customer obliges dispenser use, a missing or blank dispenser code fails with
        // WRR045.
        if("".equals(codeError) && (wEmpl.getGarmentDispenser() == null || wEmpl.getGarmentDispenser().getCode() == null || "".equals(wEmpl.getGarmentDispenser().getCode()))
                && ((customerGarmentDispenser != null) && customerGarmentDispenser.isUseDispenserObligated()) ){
            codeError = "WRR045";
        }
        if("".equals(codeError)){
            // A card number is meaningful only with a dispenser: it is cleared without one and
            // required with one.
            if(wEmpl.getGarmentDispenser()==null){
                wEmpl.setCardNumber(null);
            }else if(wEmpl.getCardNumber()==null||"".equals(wEmpl.getCardNumber())){
                codeError = "WRR042";
            }
        }
        if("".equals(codeError)){
            if(wEmpl.getGarmentDispenser()==null){
                wEmpl.setDispenseCredit(0);
            }else if(wEmpl.getDispenseCredit() == 0){ //no credit set yet: use the wearer function's default
                if(wEmpl.getWearerFunction()!= null){
                    pdWearerFunction.loadInfo(wEmpl.getWearerFunction());
                    wEmpl.setDispenseCredit(wEmpl.getWearerFunction().getDefaultDispenseCredit());
                }else{
                    wEmpl.setDispenseCredit(1);
                }
            }
        }
        // Budget fields are set whatever the error code, so they are filled even when the
        // employment is rejected.
        if(useWEARERGARMENTSBUDGET){
            wEmpl.setGarmentsBudgetChangeDate(wearer.getDateActive());
            wEmpl.setCreateBudgetTransAfterInsert(true);
        }else{
            wEmpl.setGarmentsBudgetChangeDate(null);
        }
        return codeError;
    }

    /**
     * Frees the locker (status 1, no connected employment) only when at most one employment still
     * uses it, so a shared locker stays in use.
     */
    private void disconnectLocker(Locker locker) throws Exception {
        if (locker != null && pdLocker.getNoOfConnectedEmployments(locker.getID()) <= 1) {
            pdLocker.load(locker);
            locker.setLockerStatus((short) 1);
            locker.setConnectedWearerEmp(null);
            pdLocker.store(locker);
        }
    }
}
