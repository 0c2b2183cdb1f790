package obvatia.bl.scan;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.dal.scan.PDScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.io.File;
import java.sql.SQLException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled import of soil scans (79): every file *.txt in the directory of the plant setting
 * SOILSCANIMPORTPATH is imported by the database (ImportSoilScan, with the plant and the file's
 * name). Imported files are renamed to *.done.
 */
@Service
@Scope("prototype")
public class InterfaceSoilScan implements MethodObject {

	static final String SETTING_PATH = "SOILSCANIMPORTPATH";

	private PDScan pdScan;

	public void importSoilScan(PlantProcess plantProcess) throws ServerArchipelException {
		ScheduledProcessLogFile log = ScheduledProcessLogFile.forPlantProcess(plantProcess, "ImportSoilScan");
		try {
			String path = getStringSettingValue(plantProcess.getPlant(), SETTING_PATH);
			// listFiles returns null when the path is not a readable directory. The extension
			// check ignores case.
			File[] files = path == null ? null : new File(path).listFiles((dir, name) -> name.toLowerCase().endsWith(".txt"));
			if (files == null) {
				log.addMessageLinePlusNewLine("No soil scan directory", 3);
				return;
			}
			for (File file : files) {
				try {
					// The database procedure receives only the file name and the plant, not the
					// path.
					pdScan.callImportSoilScan(plantProcess.getPlant(), file.getName());
					// The rename follows a successful import. If the rename fails, the file keeps
					// its .txt name and would be imported again; this is logged at level 3.
					if (file.renameTo(new File(file.getPath() + ".done"))) {
						log.addMessageLinePlusNewLine(file.getName() + " imported");
					} else {
						log.addMessageLinePlusNewLine(file.getName() + " imported, but could not be renamed to .done", 3);
					}
				} catch (SQLException e) {
					// A failed import is only logged. The file keeps its name and the next file is
					// still processed.
					ExceptionHandlerServer.handleWithLogOnly(e, "Soil scan import " + file);
				}
			}
		} finally {
			// The log is closed on every path, including the early return.
			ScheduledProcessLogFile.close(log);
		}
	}
}
