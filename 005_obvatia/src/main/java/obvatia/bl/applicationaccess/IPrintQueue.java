package obvatia.bl.applicationaccess;

/**
 * An entry waiting to be printed as a label: a garment's print queue entry or a residential item's.
 */
public interface IPrintQueue {

	/**
	 * The printer this entry's label is to be printed on.
	 */
	LabelPrinter getLabelPrinter();
}
