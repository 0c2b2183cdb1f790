/*
 * Builds an undecorated splash window: one centered bold label on white, sized to its text and
 * centered on the screen; the constructor does not make it visible.
 */
package obvatia.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * The splash window shown while the report server console starts.
 */
public class StartScreen extends JWindow {

	private static final long serialVersionUID = 1L;

	public StartScreen() {
		JLabel text = new JLabel("Report Server - starting ...", SwingConstants.CENTER);
		text.setFont(new Font("Dialog", Font.BOLD, 14));
		text.setOpaque(true);
		text.setBackground(Color.white);
		// A gray line outside an empty padding of 30 pixels above and below and 60 pixels left and
		// right of the text.
		text.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray),
				BorderFactory.createEmptyBorder(30, 60, 30, 60)));
		getContentPane().add(text, BorderLayout.CENTER);
		// pack must run before setLocationRelativeTo, because centering uses the packed size; null
		// centers the window on the screen.
		pack();
		setLocationRelativeTo(null);
	}
}
