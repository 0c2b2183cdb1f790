/*
 * Adds direct-invoice options on top of the shared invoice parameters it extends: output flags, a
 * sort type and a list of route controls. All of them are reset through fillDefaultValues.
 */
package obvatia.dto.invgen;

import obvatia.bl.billing.RouteControl;

import java.util.List;

public class InvoiceParametersForDirectDTO extends InvoiceParametersForGlobalUseDTO {
    private boolean exportsoilticket;
    private boolean invoices;
    private List<RouteControl> routeControls;
    private boolean routelist;
    private boolean soiltickets;
    private int sorttype;

    public InvoiceParametersForDirectDTO() {
        // -1 is passed up as the PersistentObject id.
        this(-1);
    }

    public InvoiceParametersForDirectDTO(long id) {
        super(id);
        // The parent constructor already called fillDefaultValues, which dispatches to this
        // override, so defaults are applied twice; field initializers added to this class would
        // run between the two calls.
        fillDefaultValues();
    }

    public boolean getExportsoilticket() {
        return exportsoilticket;
    }

    public void setExportsoilticket(boolean exportsoilticket) {
        this.exportsoilticket = exportsoilticket;
    }

    public boolean getInvoices() {
        return invoices;
    }

    public void setInvoices(boolean invoices) {
        this.invoices = invoices;
    }

    public List<RouteControl> getRouteControls() {
        return routeControls;
    }

    public void setRouteControls(List<RouteControl> routeControls) {
        this.routeControls = routeControls;
    }

    public boolean isRoutelist() {
        return routelist;
    }

    public void setRoutelist(boolean routelist) {
        this.routelist = routelist;
    }

    public boolean isSoiltickets() {
        return soiltickets;
    }

    public void setSoiltickets(boolean soiltickets) {
        this.soiltickets = soiltickets;
    }

    public int getSorttype() {
        return sorttype;
    }

    public void setSorttype(int sorttype) {
        this.sorttype = sorttype;
    }

    /**
     * Resets the parent's seven fields first via super, then this class's six, so one call returns
     * the whole object to its starting state.
     */
    public void fillDefaultValues() {
        super.fillDefaultValues();
        exportsoilticket = false;
        invoices = false;
        routeControls = null;
        routelist = false;
        soiltickets = false;
        sorttype = 0;
    }
}
