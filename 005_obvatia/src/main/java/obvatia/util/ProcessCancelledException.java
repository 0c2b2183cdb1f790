package obvatia.util;

/**
 * Thrown inside a long running process when the user cancelled it; it ends the process without
 * being an error.
 */
public class ProcessCancelledException extends RuntimeException {

	/**
	 * Unchecked, so it passes up to the process through methods that declare no exceptions.
	 */
	public ProcessCancelledException() {
		super("Process cancelled");
	}
}
