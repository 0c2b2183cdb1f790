package obvatia.scan.controller.replacesmartbarcode;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.WebSession;
import obvatia.scan.controller.routereturns.RouteReturnsController;
import obvatia.x.model.scan.ScanPanel;

import org.junit.jupiter.api.Test;

/**
 * Replace smart barcode after route returns: the route returns page's scan panel stays off until a
 * route is chosen, while the replace page's own panel scans; two smart barcodes asked of the server, a
 * code that is none refused by the page.
 */
class ReplaceSmartBarcodeJobTest {

	@Test
	void replacePageScansWithItsOwnPanel() throws Exception {
		WebSession web = WebSession.login("/scan");
		RouteReturnsController returns = web.view("/routeReturns.xhtml").bean(RouteReturnsController.class);
		// No route has been chosen, so this panel cannot scan.
		assertThat(returns.getScanPanel().isScanNotPossible()).isTrue();

		ReplaceSmartBarcodeController replace = web.view("/replaceSmartBarcode.xhtml").bean(ReplaceSmartBarcodeController.class);
		ScanPanel panel = replace.getScanPanel();
		assertThat(panel.isScanNotPossible()).isFalse();
		assertThat(panel.getParentController()).isSameAs(replace);
		for (String smartBarcode : new String[] { "9000000001", "9000000002" }) {
			// Cleared first, so the check below sees only this scan's message.
			replace.getForm().setMessage(null);
			panel.setIdCode(smartBarcode);
			panel.getScanController().doScan();
			// Any message but the refusal shows that the code was taken for a smart barcode and
			// sent to the server, whatever the server replied.
			assertThat(replace.getForm().getMessage()).as(smartBarcode).isNotBlank().isNotEqualTo("Only smart barcodes accepted");
			// The code is emptied after each scan, ready for the next one.
			assertThat(panel.getIdCode()).isEmpty();
		}
		panel.setIdCode("12345");
		panel.getScanController().doScan();
		assertThat(replace.getForm().getMessage()).isEqualTo("Only smart barcodes accepted");
		// The returns page's panel was not switched on by the scans on the replace page.
		assertThat(returns.getScanPanel().isScanNotPossible()).isTrue();
	}
}
