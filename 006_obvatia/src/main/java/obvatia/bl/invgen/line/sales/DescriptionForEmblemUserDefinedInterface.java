package obvatia.bl.invgen.line.sales;

/**
 * Generators that invoice user defined emblems name their lines by emblem type.
 */
public interface DescriptionForEmblemUserDefinedInterface {

	/** @return the code and description of the lines of user defined emblems of the type */
	default String getLineDescription(int emblemType) {
		// For example, emblem type 3 gives "EMBLEM3".
		return "EMBLEM" + emblemType;
	}
}
