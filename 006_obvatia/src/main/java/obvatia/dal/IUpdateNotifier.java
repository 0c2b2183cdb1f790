package obvatia.dal;

/**
 * Told when an update statement ran on a connection.
 */
public interface IUpdateNotifier {

	void updateExecuted();
}
