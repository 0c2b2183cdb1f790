package obvatia.bl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A plant as the licence lists it, with its licensed modules. The ID is the one of the plant row
 * in the database; it is 0 until the licence plant is matched with a stored plant.
 */
public class PlantInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private long ID;
	private final String code;
	private final String name;
	private final List<Module> moduleList;

	public PlantInfo(String code, String name, List<Module> moduleList) {
		this.code = code;
		this.name = name;
		// A null module list becomes an empty one, so toString and getModule never meet a null
		// list. A given list is kept as passed.
		this.moduleList = moduleList == null ? new ArrayList<>() : moduleList;
	}

	public long getID() {
		return ID;
	}

	public void setID(long id) {
		this.ID = id;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public List<Module> getModuleList() {
		return moduleList;
	}

	public Module getModule(int index) {
		// An index outside the list throws IndexOutOfBoundsException.
		return moduleList.get(index);
	}

	@Override
	public String toString() {
		return "PlantInfo: ID=" + ID + ",code=" + code + ",name=" + name + ",modules=" + moduleList.size();
	}
}
