package obvatia.forms;

import obvatia.bl.ServerConfig;
import obvatia.bl.database.IDBTool;
import obvatia.dal.session.DBToolOracle;
import obvatia.exceptions.ExceptionHandlerServer;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JDialog;

/**
 * The administration tool of the server window: updates the database with the scripts of the
 * SQL scripts folder (DBToolOracle), as the database user given (or the DBUser setting).
 */
public class DlgAdminTool extends JDialog {

	private static final long serialVersionUID = 1L;

	public DlgAdminTool(FrameServer owner, String dbUser, String dbPassword) {
		super(owner, "Admin tool", true);
		// Only null falls back to the settings. An empty user or password that is passed in is
		// used as it is.
		String user = dbUser != null ? dbUser : ServerConfig.getString("DBUser", "");
		String password = dbPassword != null ? dbPassword : ServerConfig.getString("DBPassword", "");
		JButton btnUpdate = new JButton("Update database");
		JButton btnClose = new JButton("Close");
		btnUpdate.addActionListener(e -> {
			try {
				// The database SID and settings are read at each click. User and password were
				// fixed when the dialog was built.
				IDBTool dbTool = new DBToolOracle(ServerConfig.getString("DBSID", ""), user, password, ServerConfig.getSettings(), owner);
				dbTool.updateDB();
			} catch (Exception ex) {
				// The failure is logged and shown, and the dialog stays open, so the update can be
				// tried again.
				ExceptionHandlerServer.handleWithDialog(ex, "The database could not be updated: " + ex.getMessage());
			}
		});
		btnClose.addActionListener(e -> dispose());
		getContentPane().setLayout(new FlowLayout());
		getContentPane().add(btnUpdate);
		getContentPane().add(btnClose);
		pack();
		setLocationRelativeTo(owner);
		// The dialog is modal, so this call returns only after the dialog is closed.
		setVisible(true);
	}
}
