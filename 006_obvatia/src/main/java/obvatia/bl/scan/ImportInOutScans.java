/*
 * Paths go through one progress listener, whose endProcess runs in the finally block even after
 * the early return for a missing directory. A single ScanProcedures instance is shared by all
 * files and lines, and each item is registered with addUI before it is processed. The first field
 * decides the kind: only "I" (any case) is an in-scan, and any other value is handled as an
 * out-scan. Each file's line ends with a per-file count of processed scans.
 */
package obvatia.bl.scan;

import obvatia.bl.MethodObject;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Imports in- and out-scans made off line: every file *.txt in the directory of the setting
 * INOUTSCANIMPORTPATH holds lines "I;ID code" (in-scan) or "O;ID code" (out-scan); the kinds
 * asked for are processed through the scan procedures, read files are renamed to *.done.
 */
@Service
@Scope("prototype")
public class ImportInOutScans implements MethodObject {

	static final String SETTING_PATH = "INOUTSCANIMPORTPATH";

	private ScanService scanService;

	public void importInOutScans(CallbackObject callback, boolean importInscans, boolean importOutscans) throws ServerArchipelException {
		ProxyCallbackProgressListener progress = new ProxyCallbackProgressListener(callback);
		progress.startProcess();
		try {
			String path = getStringSettingValue(SETTING_PATH);
			// listFiles returns null when the path is not a readable directory, so a missing
			// setting and a bad path both end here; the name is lower-cased, so "SCANS.TXT" also
			// matches.
			File[] files = path == null ? null : new File(path).listFiles((dir, name) -> name.toLowerCase().endsWith(".txt"));
			if (files == null) {
				progress.setErrorMessage("No scan import directory");
				return;
			}
			ScanProcedures procedures = scanService.getScanProcedures();
			for (File file : files) {
				// Counters restart per file, because the message at the end of the loop reports
				// one file at a time.
				int inscans = 0;
				int outscans = 0;
				try {
					for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
						String[] f = line.split(";");
						// A blank line splits to one empty field and is skipped here without a
						// message.
						if (f.length < 2) {
							continue;
						}
						boolean in = "I".equalsIgnoreCase(f[0].trim());
						// && binds tighter than ||, so a line is skipped only when its own kind
						// was not requested.
						if (in && !importInscans || !in && !importOutscans) {
							continue;
						}
						UniqueItem item = (UniqueItem) scanService.getUniqueItem(f[1].trim(), false, false, true);
						// An unknown code is reported, and the rest of the file is still processed
						// and the file renamed.
						if (item == null) {
							progress.setErrorMessage("Unknown ID code " + f[1].trim());
							continue;
						}
						procedures.addUI(item);
						if (in) {
							procedures.processInScan(item, new ArrayList(), true, null, null, 0d);
							inscans++;
						} else {
							procedures.processOutScan(item, new ArrayList(), true, true, procedures.getTransactionTypeIdForOutscan(), -1);
							outscans++;
						}
					}
					// The rename comes only after every line was read, so a file whose reading
					// failed keeps its *.txt name.
					file.renameTo(new File(file.getPath() + ".done"));
				} catch (IOException e) {
					// readAllLines reads the whole file first, so a read failure processes none of
					// its lines and reports 0 of each.
					ExceptionHandlerServer.handleWithLogOnly(e, "Scan import " + file);
				}
				progress.setMessage(file.getName() + ": " + inscans + " in-scans, " + outscans + " out-scans");
			}
		} finally {
			progress.endProcess();
		}
	}
}
