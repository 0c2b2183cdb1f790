package obvatia.util;

/**
 * Thrown when a second instance of a class that may exist only once is made.
 */
public class SingletonException extends Exception {

	/**
	 * A checked exception: code that makes such an instance must catch or declare it.
	 */
	public SingletonException() {
		super("Only one instance may exist");
	}
}
