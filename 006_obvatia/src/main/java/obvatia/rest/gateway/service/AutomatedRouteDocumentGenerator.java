/*
 * Runs automated route document generation for a plant and a RouteControl, through one of two
 * public entry points that differ in the mode code they pass. Each entry point first puts a
 * business unit, with the plant attached, and a workstation on the current server session. It then
 * fetches the AutomatedRouteDocumentProcessing bean and calls generateRouteDocuments, passing the
 * web service log ID through. The put-up path can also finalize delivery notes, depending on a
 * system setting.
 */
package obvatia.rest.gateway.service;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.AutomatedRouteDocumentProcessing;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.spring.IABSInjectable;

import org.springframework.stereotype.Service;

@Service
public class AutomatedRouteDocumentGenerator implements MethodObject, IABSInjectable {

    /**
     * Public sentinel value of -1, exposed to callers.
     */
    public static final int            GET_ALL_UNASSIGNED_PACKING_OR_DELIVERY_NOTES = -1;
    private             PDBusinessUnit pdBusinessUnit;
    private             PDWorkstation  pdWorkstation;

    //region beans
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    //endregion

    @AbsTransactional(doCommit = true)
    public void doRunForPutupDocsGeneration(final long businessUnitId, final Plant plant, final RouteControl routeControl, final long webServiceLogID) throws ServerArchipelException {

        // The session is prepared first, so the current session holds the business unit and
        // workstation by the time generation is called.
        setBusinessUnitOnSession(businessUnitId, plant);
        setWorkstationOnSession(plant);

        // The processing bean is looked up through Main.getBean on each call rather than held in a
        // field.
        AutomatedRouteDocumentProcessing routeDocGenerationProcessing = Main.getBean(AutomatedRouteDocumentProcessing.class);
        // 1 = generate from put-up docs
        routeDocGenerationProcessing.generateRouteDocuments(plant, routeControl, 1, webServiceLogID);

        // Finalization runs only when the setting is exactly 1; any other value skips it. It runs
        // after generation and with the same routeControl and log ID.
        if (systemSettingsAndModulesMgr.getIntSettingValue("AUTOMATICPUTUPDOCFINALISE") == 1) {
            routeDocGenerationProcessing.finalizeDeliveryNotes(plant, routeControl, webServiceLogID);
        }//if
    } //method closure

    @AbsTransactional(doCommit = true)
    public void doRunForInvoiceGeneration(final long businessUnitId, final Plant plant, final RouteControl routeControl, final long webServiceLogID) throws ServerArchipelException {

        // Same session set-up as the put-up path. This path passes a different mode and never
        // finalizes delivery notes.
        setBusinessUnitOnSession(businessUnitId, plant);
        setWorkstationOnSession(plant);

        AutomatedRouteDocumentProcessing routeDocGenerationProcessing = Main.getBean(AutomatedRouteDocumentProcessing.class);
        // 2 = generate from invoicing
        routeDocGenerationProcessing.generateRouteDocuments(plant, routeControl, 2, webServiceLogID);
    } //method closure

    /**
     * Keeps the workstation already on the session if it exists and has a nonzero ID. Otherwise it
     * looks up the plant's first workstation code and loads that workstation.
     */
    private void setWorkstationOnSession(final Plant plant) throws ServerArchipelException {
        Workstation workstation = getCurrentWorkstation();
        if (workstation == null || workstation.getID() == 0) {
            String      workstationCode = pdWorkstation.getFirstWorkstationCode(plant.getID());
            workstation = (Workstation) pdWorkstation.getWorkstation(workstationCode);
        }//fi
        // Runs in both branches, so the session's workstation is written back even when it was
        // already set.
        ServerSessionMgr.getCurrentSession().setWorkstation(workstation);
    }

    /**
     * Builds a BusinessUnit from the ID alone, fills it through pdBusinessUnit.loadInfo, and then
     * makes it the session's business unit.
     */
    private void setBusinessUnitOnSession(final long businessUnitId, final Plant plant) throws ServerArchipelException {
        BusinessUnit businessUnit = new BusinessUnit(businessUnitId);
        pdBusinessUnit.loadInfo(businessUnit);
        ServerSessionMgr.getCurrentSession().setBusinessUnit(businessUnit);
        // The plant is attached through the session's current business unit after the assignment,
        // so it lands on whatever object the session reports as current.
        ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().setPlant(plant);
    }

}//class closure
