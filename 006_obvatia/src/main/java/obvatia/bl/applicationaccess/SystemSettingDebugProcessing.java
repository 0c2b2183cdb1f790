package obvatia.bl.applicationaccess;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.stereotype.Service;

/**
 * Writes the system settings of a plant as CSV (name;value;used as default), sorted by name, so
 * they can be loaded for debugging elsewhere.
 */
@Service
public class SystemSettingDebugProcessing {

	public void exportSystemSettingsPerPlant(BufferedWriter fileOutput, Map<String, SystemSettingMin> systemSettingPerPlant) throws IOException {
		fileOutput.write("NAME;VALUE;USEDASDEFAULT");
		fileOutput.newLine();
		// Copying into a TreeMap sorts the rows by setting name, whatever map the caller passes.
		// The caller's map itself is not reordered.
		for (Map.Entry<String, SystemSettingMin> setting : new TreeMap<>(systemSettingPerPlant).entrySet()) {
			Object value = setting.getValue().getValue();
			// A null value is written as an empty field, so every row keeps three fields. Y or N
			// tells whether the value is the default.
			fileOutput.write(setting.getKey() + ";" + (value == null ? "" : value) + ";" + (setting.getValue().isUsedAsDefault() ? "Y" : "N"));
			fileOutput.newLine();
		}
	}
}
