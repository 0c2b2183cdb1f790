package obvatia.ws.taxhu.clientrestws;

/**
 * Builds a tax web service request type from the application's data.
 */
public interface ITaxHuAdapter {
	<T> T convert() throws Exception;
}
