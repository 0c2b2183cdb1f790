package obvatia.dal.session;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A database the database tool knows (an entry of tnsnames.ora): its alias, connect descriptor
 * (URL) or host, port and SID, its users once read, and the open connection to it. Two objects
 * of the same alias are equal.
 */
public class DatabaseObject {

	/**
	 * Two objects with the same alias are equal, so the alias must not change while the object is
	 * a key in a hash map or set.
	 */
	private String alias;
	/**
	 * Connection details start empty, not null, until they are set.
	 */
	private String url = "";
	private String host = "";
	private String port = "";
	private String sid = "";
	/**
	 * getUsers hands out this list itself and setUsers replaces it, so a caller's changes show
	 * here.
	 */
	private List<String> users = new ArrayList<>();
	private Connection connection;

	public DatabaseObject(String alias) {
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getSID() {
		return sid;
	}

	public void setSID(String sid) {
		this.sid = sid;
	}

	public List<String> getUsers() {
		return users;
	}

	public void setUsers(List<String> users) {
		this.users = users;
	}

	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Only the alias counts. URL, host, users and connection are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof DatabaseObject && Objects.equals(alias, ((DatabaseObject) obj).alias);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(alias);
	}
}
