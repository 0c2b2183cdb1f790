package obvatia.bl.applicationaccess;

import java.io.Serializable;
import java.util.Map;

/**
 * Carries the shut-down messages of all application server clusters between client and server.
 */
public class DummyAppServerCluster implements Serializable {

	private static final long serialVersionUID = 1L;
	private Map<Long, String> shutDownMessages;

	public Map<Long, String> getShutDownMessages() {
		return shutDownMessages;
	}

	public void setShutDownMessages(Map<Long, String> shutDownMessages) {
		this.shutDownMessages = shutDownMessages;
	}
}
