package obvatia.bl.garment;

import obvatia.bl.product.Product;
import obvatia.dal.garment.PDPurchaseOrderLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.FileEncodingWriter;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Announces the garments still to receive of a purchase order to the Kardex Shuttle store: one
 * line per order line (order number, product and size code, quantity, description) in a file
 * PO_<number>.csv in the folder of the plant setting KARDEXSHUTTLEPATH.
 */
@Service
public class ExportKardexShuttle {

	private PDPurchaseOrderLine pdPurchaseOrderLine;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public void exportPurchaseOrder(PurchaseOrderHeader po) throws ServerArchipelException {
		List<?> lines = pdPurchaseOrderLine.getPurchaseOrderLinesForExportKardexShuttle(po.getID());
		// An order with nothing left to announce gets no file, so no empty PO_ file is ever
		// written.
		if (lines.isEmpty()) {
			return;
		}
		File file = new File(systemSettingsAndModulesMgr.getStringSettingValue("KARDEXSHUTTLEPATH"), "PO_" + po.getPurchaseOrderNumber() + ".csv");
		try (Writer out = new FileEncodingWriter(file)) {
			for (Object o : lines) {
				PurchaseOrderLine pol = (PurchaseOrderLine) o;
				Product product = pol.getProduct();
				// Fields are separated by ";" and lines end in CRLF. A missing description becomes
				// an empty last field rather than the text "null".
				out.write(po.getPurchaseOrderNumber() + ";" + product.getCode() + ";" + pol.getSizeDefinition().getCode() + ";" + pol.getQuantityOrdered() + ";"
						+ (product.getDescription() == null ? "" : product.getDescription()) + "\r\n");
			}
		} catch (IOException e) {
			// A failed write is handed to the server exception handler. Nothing is marked here, so
			// the call can simply be repeated.
			ExceptionHandlerServer.handle(e, "Cannot write " + file.getPath());
		}
	}
}
