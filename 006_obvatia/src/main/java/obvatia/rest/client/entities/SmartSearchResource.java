package obvatia.rest.client.entities;

/**
 * A resource listed by a smart search; the type tells the client which origin (recent, route ...)
 * the row comes from.
 */
public interface SmartSearchResource {

	/**
	 * There is only a setter, so search code can tag rows without reading the type back.
	 */
	void setType(int type);
}
