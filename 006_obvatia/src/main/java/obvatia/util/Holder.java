package obvatia.util;

/**
 * Holds one value that can be replaced, e.g. the session on a stack of sessions.
 */
public class Holder<T> {

	/**
	 * The field is public so callers replace the value in place; access is not synchronised.
	 */
	public T value;

	public Holder(T value) {
		this.value = value;
	}
}
