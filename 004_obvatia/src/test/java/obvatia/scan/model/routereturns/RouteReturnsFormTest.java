/*
 * Unit test of RouteReturnsForm state: after a scan with an item has been processed, reset clears
 * the per-item state but keeps the route and the scanned count. reInitForm then clears the route
 * and the totals and leaves a donut data set in place.
 */
package obvatia.scan.model.routereturns;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.scan.RouteReturnsPO;
import obvatia.bl.scan.UniqueItemNonPool;

import org.junit.jupiter.api.Test;

class RouteReturnsFormTest {

    @Test
    void resetKeepsTheRouteAndReInitClearsIt() {
        RouteReturnsForm form = new RouteReturnsForm();
        form.setCurrentObject(new RouteControl(5));
        form.setTotalExpected(10);
        form.setTotalScanned(3);
        // Raises the scanned count from 3 to 4. The count is checked after reset to show it
        // survives.
        form.increaseScanned();
        RouteReturnsPO po = new RouteReturnsPO();
        // An item with ID 44 gives the form a valid item ID and enabled middle buttons once
        // actionAfterProcessScan has run.
        po.setUniqueItemNonPool(new UniqueItemNonPool(44));
        form.setRouteReturnsPO(po);
        form.actionAfterProcessScan();
        assertThat(form.hasValidItemID()).isTrue();
        assertThat(form.isMiddleButtonsEnabled()).isTrue();

        form.reset();
        assertThat(form.hasValidItemID()).isFalse();
        assertThat(form.isMiddleButtonsEnabled()).isFalse();
        assertThat(form.getTotalScanned()).isEqualTo(4);
        assertThat(form.getCurrentObject()).isNotNull();

        form.reInitForm();
        assertThat(form.getCurrentObject()).isNull();
        assertThat(form.getTotalExpected()).isZero();
        // A donut data set must still exist after the totals have been zeroed.
        assertThat(form.getDonutModel().getData().getDataSet().get(0)).isNotNull();
    }
}
