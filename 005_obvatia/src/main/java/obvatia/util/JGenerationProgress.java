package obvatia.util;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import obvatia.callback.CallbackObject;
import obvatia.callback.IProgressListener;

/**
 * The window of a client that follows a process on the server: the messages the process reports
 * and its progress bar. The process reports on the callback object of the window.
 */
public class JGenerationProgress extends JDialog implements IProgressListener {

	/**
	 * Each window has its own callback object, and the server process reports to that one.
	 */
	private final CallbackObject callbackObject = new CallbackObject();
	private final JProgressBar bar = new JProgressBar();
	private final JTextArea messages = new JTextArea(15, 60);

	public JGenerationProgress(Frame owner, String title) {
		super(owner, title);
		messages.setEditable(false);
		getContentPane().add(new JScrollPane(messages), BorderLayout.CENTER);
		getContentPane().add(bar, BorderLayout.SOUTH);
		// pack sizes the dialog to the 15 by 60 text area and the bar. The dialog stays hidden
		// until setVisible is called.
		pack();
	}

	public CallbackObject getCallbackObject() {
		return callbackObject;
	}

	@Override
	public void setMessage(String message) {
		// Messages are only appended, so the area keeps every line of the run.
		messages.append(message + "\n");
	}

	@Override
	public void setWarningMessage(String message) {
		messages.append("Warning: " + message + "\n");
	}

	@Override
	public void setErrorMessage(String message) {
		messages.append("Error: " + message + "\n");
	}

	@Override
	public void setNoOfUnitsBar(int noOfUnits) {
		bar.setMaximum(noOfUnits);
		// A new unit count starts the bar again from empty.
		bar.setValue(0);
	}

	@Override
	public void setCurrentNoOfUnitsBar(int currentNoOfUnits) {
		bar.setValue(currentNoOfUnits);
	}

	/**
	 * The process ended: the bar is full; the window stays open for the user to read the messages.
	 */
	@Override
	public void endProcess() {
		bar.setValue(bar.getMaximum());
	}
}
