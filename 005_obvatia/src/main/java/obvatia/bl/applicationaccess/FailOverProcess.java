package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class FailOverProcess extends PersistentObject {

	private ApplicationServer applicationServer;

	public FailOverProcess() {
		this(-1);
	}

	public FailOverProcess(long id) {
		super(id);
	}

	public ApplicationServer getApplicationServer() {
		return applicationServer;
	}

	public void setApplicationServer(ApplicationServer applicationServer) {
		this.applicationServer = applicationServer;
	}
}
