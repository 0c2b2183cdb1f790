package obvatia.bl.garment;

import obvatia.dal.garment.PDPurchaseOrderLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.FileEncodingWriter;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Sends purchase orders to suppliers with electronic data transfer in the RedKap V-Fast layout: a
 * file RK<order number>.txt per order in the export folder, one line per supplier product and size
 * (order number, supplier product code, supplier size code, quantity).
 */
@Service
public class ExportToRedKapVFast {

	/** File layout of the suppliers using the RedKap V-Fast format. */
	public static final byte FILE_LAYOUT = 2;

	private PDPurchaseOrderLine pdPurchaseOrderLine;

	public void exportOrders(ProxyCallbackProgressListener proxyPL, List<PurchaseOrderHeader> purchaseOrders, String exportPath) throws ServerArchipelException {
		for (PurchaseOrderHeader po : purchaseOrders) {
			// Only lines for suppliers using file layout 2 are fetched. An order without such
			// lines gets no file.
			List<PurchaseOrderLine> lines = pdPurchaseOrderLine.getLinesForRedKapVFastExport(po.getID(), FILE_LAYOUT);
			if (lines.isEmpty()) {
				continue;
			}
			// One file per order, e.g. order 1234 gives RK1234.txt in the given folder.
			File file = new File(exportPath, "RK" + po.getPurchaseOrderNumber() + ".txt");
			try (Writer out = new FileEncodingWriter(file)) {
				for (PurchaseOrderLine pol : lines) {
					out.write(pol.getPurchaseOrderHeader().getPurchaseOrderNumber() + ";" + pol.getSupplierProductCode() + ";" + pol.getSupplierSizeCode() + ";"
							+ pol.getQuantityOrdered() + "\r\n");
				}
			} catch (IOException e) {
				// A failed file is reported to the progress listener and handled, and the loop
				// goes on with the next order.
				if (proxyPL != null) {
					proxyPL.setErrorMessage(file.getPath() + " " + e.getMessage());
				}
				ExceptionHandlerServer.handle(e, "Cannot write " + file.getPath());
			}
		}
	}
}
