package obvatia.bl.garment;

import obvatia.bl.Main;

import java.util.ArrayList;
import java.util.List;

/**
 * The garment dispenser interfaces of the scheduled processes 19 (import) and 20 (export): the
 * interface types with an exporter, and the exporter of a type.
 */
public class GarmentDispenserFactory {

	/** Interface type of the Walk'n'Closet dispensers. */
	public static final int INTERFACE_WALK_N_CLOSET = 6;
	/** Scheduled process exporting to the garment dispensers. */
	private static final int PROCESS_EXPORT = 20;

	private static final GarmentDispenserFactory INSTANCE = new GarmentDispenserFactory();

	private GarmentDispenserFactory() {
	}

	public static GarmentDispenserFactory getInstance() {
		return INSTANCE;
	}

	/** The interface types with an exporter, in a list the caller may extend. */
	public List<Integer> getAllInterfaces() {
		// A new list is built on each call, so a caller that adds types changes nobody else's
		// list.
		List<Integer> interfaces = new ArrayList<>();
		interfaces.add(INTERFACE_WALK_N_CLOSET);
		return interfaces;
	}

	/** A new exporter of the interface type for the export process; null when the process or type has none. */
	public GDExporter getGDInterface(int process, Integer interfaceType) {
		// The null check comes first because comparing a null Integer with an int unboxes it and
		// throws a NullPointerException.
		if (process == PROCESS_EXPORT && interfaceType != null && interfaceType == INTERFACE_WALK_N_CLOSET) {
			return Main.getBean(GDExporterInterfaceWnC.class);
		}
		return null;
	}
}
