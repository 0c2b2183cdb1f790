package obvatia.util;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JProgressBar;

/**
 * A small window with a progress bar, shown while a long step runs in the server window.
 */
public class JABSProgressBar extends JDialog {

	private final JProgressBar bar = new JProgressBar();

	public JABSProgressBar(Frame owner) {
		super(owner);
		bar.setStringPainted(true);
		getContentPane().add(bar, BorderLayout.CENTER);
		setLocationRelativeTo(owner);
	}

	/**
	 * Sets the number of steps and starts the bar at 0.
	 */
	public void setNoOfUnitsBar(int noOfUnits) {
		bar.setMinimum(0);
		bar.setMaximum(noOfUnits);
		// The value is set last, so the bar restarts at 0 even after a bar that was filled before.
		bar.setValue(0);
	}

	/**
	 * One step further.
	 */
	public void increment() {
		// Past the maximum, the bar's model keeps the value at the maximum. Swing calls belong on
		// the event dispatch thread.
		bar.setValue(bar.getValue() + 1);
	}
}
