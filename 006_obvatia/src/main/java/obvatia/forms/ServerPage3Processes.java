/*
 * Shows plant process runs in a table backed by an ABSPlantProcessHistoryTableModel. The add,
 * update and remove methods only pass their arguments to that model and name a run by its
 * execution id. The server manager and callback thread are set from outside and held here.
 */
package obvatia.forms;

import obvatia.bl.IServerMgr;
import obvatia.callback.server.CallbackThreadFrameServer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.sql.Timestamp;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * The page of the server window that lists the plant process runs.
 */
public class ServerPage3Processes extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * The table is bound to this model once, at construction, so every row change goes through the
	 * model.
	 */
	private final ABSPlantProcessHistoryTableModel tableModel = new ABSPlantProcessHistoryTableModel();
	private final JTable gridProcesses = new JTable(tableModel);
	/**
	 * Transient because JPanel is Serializable: these are not serialized with the page and are
	 * null after deserialization until set again.
	 */
	private transient IServerMgr serverManager;
	private transient CallbackThreadFrameServer callbackThreadFrameServer;

	public ServerPage3Processes() {
		setLayout(new BorderLayout());
		JScrollPane scrollPane = new JScrollPane(gridProcesses);
		// Colours the viewport, so the empty area below the last row shows white.
		scrollPane.getViewport().setBackground(Color.white);
		add(scrollPane, BorderLayout.CENTER);
	}

	public String getPageName() {
		return "Processes";
	}

	public void setServerManager(IServerMgr serverManager) {
		this.serverManager = serverManager;
	}

	public void setCallbackThreadFrameServer(CallbackThreadFrameServer callbackThreadFrameServer) {
		this.callbackThreadFrameServer = callbackThreadFrameServer;
	}

	/**
	 * Only the table is enabled or disabled, since the page has no buttons of its own.
	 */
	public void enableButtons(boolean enable) {
		gridProcesses.setEnabled(enable);
	}

	public void addPlantProcess(long executionId, String plant, String plantProcessDescription, Timestamp startTimestamp, Timestamp endTimestamp,
			int status) {
		tableModel.addPlantProcess(executionId, plant, plantProcessDescription, startTimestamp, endTimestamp, status);
	}

	/**
	 * Changes only the end time and status of the run added earlier under the same execution id.
	 */
	public void updatePlantProcess(long executionId, Timestamp endTimestamp, int status) {
		tableModel.updatePlantProcess(executionId, endTimestamp, status);
	}

	public void removePlantProcess(long executionId) {
		tableModel.removePlantProcess(executionId);
	}

	public void removeAllProcesses() {
		tableModel.removeAllProcesses();
	}
}
