package obvatia.bl.scan;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled import of soil scans (79): every file *.txt in the directory of the plant setting
 * SOILSCANIMPORTPATH holds an ID code per line; each item found is scanned in (soil). Read files
 * are renamed to *.done; unknown codes are logged.
 */
@Service
@Scope("prototype")
public class InterfaceSoilScan implements MethodObject {

	static final String SETTING_PATH = "SOILSCANIMPORTPATH";

	private ScanService scanService;

	public void importSoilScan(PlantProcess plantProcess) throws ServerArchipelException {
		ScheduledProcessLogFile log = ScheduledProcessLogFile.forPlantProcess(plantProcess, "ImportSoilScan");
		try {
			String path = getStringSettingValue(plantProcess.getPlant(), SETTING_PATH);
			File[] files = path == null ? null : new File(path).listFiles((dir, name) -> name.toLowerCase().endsWith(".txt"));
			if (files == null) {
				log.addMessageLinePlusNewLine("No soil scan directory", 3);
				return;
			}
			ScanProcedures procedures = scanService.getScanProcedures();
			for (File file : files) {
				int scanned = 0;
				try {
					for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
						String idCode = line.split(";")[0].trim();
						if (idCode.isEmpty()) {
							continue;
						}
						UniqueItem item = (UniqueItem) scanService.getUniqueItem(idCode, false, false, true);
						if (item == null) {
							log.addMessageLinePlusNewLine("Unknown ID code " + idCode, 3);
							continue;
						}
						procedures.addUI(item);
						procedures.processInScan(item, new ArrayList(), true, null, null, 0d);
						scanned++;
					}
					file.renameTo(new File(file.getPath() + ".done"));
				} catch (IOException e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "Soil scan import " + file);
				}
				log.addMessageLinePlusNewLine(file.getName() + ": " + scanned + " items scanned in");
			}
		} finally {
			ScheduledProcessLogFile.close(log);
		}
	}
}
