package obvatia.scan.controller.routereturns;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.plant.Depot;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import obvatia.x.util.Utils;

import jakarta.enterprise.context.SessionScoped;
import jakarta.inject.Named;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The select-route dialog of route returns: a driving date and a depot give the route controls
 * to choose from.
 */
@Named
@SessionScoped
public class RouteControlView implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date drivingDate;
    private Depot depot;
    private List<Depot> depotList = new ArrayList<>();
    private RouteControl routeControl;
    private List<RouteControl> routeControlList = new ArrayList<>();

    /**
     * Fills the dialog: today unless a date was chosen, the depots, the depot of the route being
     * left (or the first depot) and that depot's route controls of the date.
     */
    public void populateControlsForSelectRouteDialog(Depot currentDepot) throws ServerArchipelException {
        if (drivingDate == null) {
            // Midnight today in the JVM's default time zone. A date chosen earlier in the session
            // is kept.
            drivingDate = Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        depotList = Utils.getProxy().getHelperMgr().genericGetAll(new SelectionCriteria(), Depot.class);
        // Takes the route's depot if given, otherwise the first depot. It is null only when there
        // are no depots.
        depot = currentDepot != null ? currentDepot : depotList.isEmpty() ? null : depotList.get(0);
        loadRouteControlList();
    }

    /**
     * The route controls of the driving date and depot; the first one is preselected.
     */
    public void loadRouteControlList() throws ServerArchipelException {
        // Expects drivingDate to be set already; populateControlsForSelectRouteDialog sets it
        // first.
        if (depot != null) {
            long depotID = depot.getID();
            // Swaps the held depot for the depotList entry with the same ID, so both are the same
            // instance. A depot not in the list stays as it is.
            depotList.stream().filter(d -> d.getID() == depotID).findFirst().ifPresent(d -> depot = d);
        }
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("drivingDate", 1, new java.sql.Date(drivingDate.getTime()), 9);
        // With no depot, or a depot without a code, route controls of every depot on that date are
        // returned.
        if (depot != null && depot.getCode() != null) {
            sc.addCondition("depot", 1, depot.getCode(), 9);
        }
        routeControlList = Utils.getProxy().getHelperMgr().genericGetAll(sc, RouteControl.class);
        // The first route control is preselected. The selection is null when none match.
        routeControl = routeControlList.isEmpty() ? null : routeControlList.get(0);
    }

    /**
     * Forgets the route controls offered; the date and depot stay for the next selection.
     */
    public void reset() {
        routeControl = null;
        // A new empty list, so a list already handed out by the getter is left unchanged.
        routeControlList = new ArrayList<>();
    }

    public Date getDrivingDate() {
        return drivingDate;
    }

    public void setDrivingDate(Date drivingDate) {
        this.drivingDate = drivingDate;
    }

    public Depot getDepot() {
        return depot;
    }

    public void setDepot(Depot depot) {
        this.depot = depot;
    }

    public List<Depot> getDepotList() {
        return depotList;
    }

    public RouteControl getRouteControl() {
        return routeControl;
    }

    public void setRouteControl(RouteControl routeControl) {
        this.routeControl = routeControl;
    }

    public List<RouteControl> getRouteControlList() {
        return routeControlList;
    }
}
