package obvatia.bl;

/**
 * A business object with an active period.
 */
public interface IPOActive {

	/**
	 * @return true when the object is active today
	 */
	boolean isActive();
}
