package obvatia.dal;

/**
 * How an @AbsTransactional method uses the transaction of its caller.
 */
public enum AbsPropagation {
	/** Joins the caller's transaction, or opens one when there is none. */
	REQUIRED,
	/** Always runs in a transaction of its own, committed or rolled back when it ends. */
	REQUIRES_NEW,
	/** Joins the caller's transaction when there is one, and runs without one otherwise. */
	SUPPORTS,
	/** Like REQUIRED, but inside the caller's transaction its work is undone alone on failure (savepoint). */
	NESTED
}
