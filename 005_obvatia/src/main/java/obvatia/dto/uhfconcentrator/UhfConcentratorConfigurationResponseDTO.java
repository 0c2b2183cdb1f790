package obvatia.dto.uhfconcentrator;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.uhf.UHFConcentrator;

import java.util.ArrayList;
import java.util.List;

/**
 * The configuration a UHF concentrator gets when it reports in: the concentrator itself (its plant
 * included) and the workstations it serves, each with its UHF readers. The ID is the
 * concentrator's, -1 when no concentrator has the requested code.
 */
public class UhfConcentratorConfigurationResponseDTO extends PersistentObject {

	private UHFConcentrator uhfConcentrator;
	private List<Workstation> workstations = new ArrayList<>();

	/**
	 * The default ID -1 is the not-found value described in the class comment.
	 */
	public UhfConcentratorConfigurationResponseDTO() {
		this(-1);
	}

	public UhfConcentratorConfigurationResponseDTO(long id) {
		super(id);
	}

	public UHFConcentrator getUhfConcentrator() {
		return uhfConcentrator;
	}

	public void setUhfConcentrator(UHFConcentrator uhfConcentrator) {
		this.uhfConcentrator = uhfConcentrator;
	}

	/**
	 * Returns the live list, created empty. There is no setter, so workstations are added through
	 * this getter.
	 */
	public List<Workstation> getWorkstations() {
		return workstations;
	}
}
