package obvatia.bl.garment;

import obvatia.dal.garment.PDWearer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.FileEncodingWriter;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Exports the bag garments delivered on a packing note to the LCT interface: a file LCT_<note
 * number>.csv (note number, delivery date, wearer search name, primary ID, product code) in the
 * folder of the plant setting LCTEXPORTPATH; the garments exported then leave the bag wearers'
 * inventories.
 */
@Service
@Scope("prototype")
public class ExportLCTTransactions {

	private PDWearer pdWearer;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	private long packingNoteID;
	private ProxyCallbackProgressListener proxyPL;

	public void setPackingNoteIDToExport(long packingNoteID) {
		this.packingNoteID = packingNoteID;
	}

	public void setProxyPL(ProxyCallbackProgressListener proxyPL) {
		this.proxyPL = proxyPL;
	}

	public void export() throws ServerArchipelException {
		// The rows are copied into an ArrayList because the trailing element is removed below.
		List<?> rows = new ArrayList<>(pdWearer.getCollectionExportLCTTransaction(packingNoteID));
		if (rows.isEmpty()) {
			return;
		}
		// The last element holds the unique item IDs of the rows.
		List<?> uniqueItemIDs = (List<?>) rows.remove(rows.size() - 1);
		// The first column of every row is the packing note number, so the first row names the
		// file.
		File file = new File(systemSettingsAndModulesMgr.getStringSettingValue("LCTEXPORTPATH"), "LCT_" + ((List<?>) rows.get(0)).get(0) + ".csv");
		try (Writer out = new FileEncodingWriter(file)) {
			for (Object row : rows) {
				List<?> values = (List<?>) row;
				StringBuilder line = new StringBuilder();
				for (Object value : values) {
					// The separator goes before every value but the first. A null value leaves an
					// empty field, e.g. "12;;ABC".
					line.append(line.length() == 0 ? "" : ";").append(value == null ? "" : value);
				}
				out.write(line + "\r\n");
			}
		} catch (IOException e) {
			if (proxyPL != null) {
				proxyPL.setErrorMessage(file.getPath() + " " + e.getMessage());
			}
			ExceptionHandlerServer.handle(e, "Cannot write " + file.getPath());
			// After a failed write the inventories are left untouched, so the same garments are
			// exported again on the next run.
			return;
		}
		// The garments leave the bag wearers' inventories only once the whole file has been
		// written.
		pdWearer.updateDeleteWearerAndInventoriesLCTTransaction(new ArrayList<>(uniqueItemIDs));
	}
}
