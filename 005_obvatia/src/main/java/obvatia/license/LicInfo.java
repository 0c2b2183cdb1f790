package obvatia.license;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import obvatia.bl.PlantInfo;

/**
 * What a licence grants: the licensed plants, the hardware keys of the application servers, the
 * database code and the language. A new LicInfo grants nothing, which is what the server runs
 * with while no licence is accepted.
 */
public class LicInfo implements Serializable {

	/**
	 * Serialized, so adding, removing or retyping fields breaks reading data written with
	 * serialVersionUID 1.
	 */
	private static final long serialVersionUID = 1L;


	/**
	 * The lists are final and returned live. A licence is filled by adding to getPlants and
	 * getHardwareKeys.
	 */
	private final List<PlantInfo> plants = new ArrayList<>();
	private final List<String> hardwareKeys = new ArrayList<>();
	private String databaseCode;
	private String languageCode;

	public List<PlantInfo> getPlants() {
		return plants;
	}

	public List<String> getHardwareKeys() {
		return hardwareKeys;
	}

	public String getDatabaseCode() {
		return databaseCode;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	/**
	 * Whether the other licence grants the same, whatever its version.
	 */
	public boolean equalsIgnoreVersion(LicInfo other) {
		// Hardware keys and plants must match in the same order. A null code matches only a null
		// code.
		return other != null && Objects.equals(databaseCode, other.databaseCode) && Objects.equals(languageCode, other.languageCode)
				&& hardwareKeys.equals(other.hardwareKeys) && samePlants(other);
	}

	private boolean samePlants(LicInfo other) {
		// Only plant codes are compared, pair by pair at each position.
		if (plants.size() != other.plants.size()) {
			return false;
		}
		for (int i = 0; i < plants.size(); i++) {
			if (!Objects.equals(plants.get(i).getCode(), other.plants.get(i).getCode())) {
				return false;
			}
		}
		return true;
	}

}
