package obvatia.reportserver;

import obvatia.reportserver.callback.ICallbackObjectReportServerElements;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSStringUtils;
import obvatia.util.ExceptionHandler;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * This class is used to create an interface for a Report Server component.
 */

public class FrameReportServer extends JFrame implements IReportServerUI {
	/** Field width equal to TINY.*/
	public static final Dimension TINY_FIELD = new Dimension(50, 21);
	/** Field width equal to SHORT.*/
	public final static Dimension SHORT_FIELD = new Dimension(100, 21);
	public final static Dimension SHORT_3_FIELD = new Dimension(80, 21);
	/** Field width equal to MEDIUM.*/
	public final static Dimension MEDIUM_FIELD = new Dimension(150, 21);
	/**
	 * This flag is static, so the most recently constructed frame decides the mode for every
	 * instance and for the static isRemoteServer() accessor.
	 */
	private static boolean isRemoteServer = false;

	public static final String SP = " ";
	ResourceBundle res = ResourceBundle.getBundle("FrameReportServer_Res");
	private boolean isStarted = false;

	private ABSReportServerStatusBar statusBar;
	private JPanel centerPane = new JPanel();
	private JPanel southPane = new JPanel();
	private JPanel rightPane = new JPanel();
	private JPanel eastPane = new JPanel();
	private JABSTextArea logText;
	private JABSButton btnStopStart;

	private long lastTimeMilis = 0;
	private String serverVersion;
	private IReportServerMgr serverManager;
	private MainUI consoleManager;
	private FrameReportServer frameReportServer;

	// 5 = not connected
	private int guiState = 5;
	private boolean enterpriseModuleEnabled;

	/**
	 * Creates an instance of the selected Report Server which connects to a local <code>IReportServerMgr</code> object.
	 *
	 * @param serverManager The <code>IReportServerMgr</code> object.
	 * @param serverVersion The server version shown in the title.
	 */

	public FrameReportServer(IReportServerMgr serverManager, String serverVersion) {
		isRemoteServer = false;
		this.serverManager = serverManager;
		// If the remote query fails, the enterprise flag stays false and the title shows the
		// standard name.
		try {
			enterpriseModuleEnabled = serverManager.isEnterpriseModeEnabled();
		} catch (RemoteException e) {
		}
		// init runs before the close operation is set and may already make the frame visible.
		init(serverVersion);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}

	/**
	 * Creates an instance of the selected Report Server which connects to a console.
	 *
	 * @param consoleManager The <code>MainUI</code> object.
	 * @param serverVersion The server version shown in the title.
	 */

	public FrameReportServer(MainUI consoleManager, String serverVersion) {
		isRemoteServer = true;
		this.consoleManager = consoleManager;
		init(serverVersion);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}

	private void init(String serverVersion) {
		this.frameReportServer = this;
		// Window events must be enabled for processWindowEvent to receive the closing event.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			this.serverVersion = serverVersion;
			jbInit();
			pack();
			centerFrame();
			setVisible(true);
			this.lastTimeMilis = 0;
		} catch (Exception e) {
			ExceptionHandler.handleWithDialog( e, res.getString("msgStartErrors") + "!");
		}
	}

	/**
	 * Allows setting of a Report Server manager.
	 */
	public void setServerManager(IReportServerMgr serverManager) {
		this.serverManager = serverManager;
		if (serverManager != null) {
			try {
				enterpriseModuleEnabled = serverManager.isEnterpriseModeEnabled();
			} catch (RemoteException e) {
			}
		}
	}

	public FrameReportServer getInstance() {
		return frameReportServer;
	}

	private void jbInit() throws Exception {
		this.setTitle();
		try {
			Image image = ABSIconProvider.getInstance().getImage("/obvatia/icons/abslogo.png");
			this.setIconImage(image);
 		} catch (Exception e) {
 			ExceptionHandler.handle( e, "Cannot load icon abslogo.png");
 		}

		JPanel contentPane = (JPanel) this.getContentPane();
		contentPane.setLayout(new BorderLayout());

		JLabel lblLog = new JLabel();
		lblLog.setText(res.getString("titleSession"));

		logText = new JABSTextArea();
		logText.setEditable(false);
		logText.setBackground(new Color(255, 255, 239));
		// Caps the log at 1000 lines of 100 characters, but only text set through setText or
		// inserted through StringDocument is checked; setText truncates, while inserts that break
		// a limit are dropped.
		logText.setMaxLines(1000);
		logText.setMaxCharsPerLine(100);
		logText.setLineWrap(false);
		logText.setBorder(BorderFactory.createEtchedBorder());
		logText.setFont(new java.awt.Font("Dialog", 0, 11));

		centerPane.setLayout(new BorderLayout());
		JScrollPane scrollPane = new JScrollPane(logText);
		scrollPane.setPreferredSize(new Dimension(600,310));
		centerPane.add(scrollPane, BorderLayout.CENTER);

		JABSButton btnClearLog = new JABSButton(false);
		btnClearLog.setText(res.getString("btnClear"));
		btnClearLog.setPreferredSize(SHORT_3_FIELD);

		btnClearLog.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				logText.clearField();
			}
		});

		btnStopStart = new JABSButton(false);
		btnStopStart.setText(res.getString("btnStop"));
		btnStopStart.setPreferredSize(SHORT_3_FIELD);
		btnStopStart.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startStopServer();
			}
		});

		southPane.setLayout(new BorderLayout());
		rightPane.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		rightPane.add(btnStopStart);
		statusBar = new ABSReportServerStatusBar();
		southPane.add(statusBar, BorderLayout.CENTER);
		southPane.add(rightPane, BorderLayout.EAST);
		eastPane.setLayout(new FlowLayout());
		eastPane.add(btnClearLog);

		contentPane.add(lblLog, BorderLayout.NORTH);
		contentPane.add(centerPane, BorderLayout.CENTER);
		contentPane.add(southPane, BorderLayout.SOUTH);
		contentPane.add(eastPane, BorderLayout.EAST);

		if (serverManager != null) {
			showServerState();
		}
	}

	/**
	 * Shows the status of the Report Server on the interface.
	 */
	public void showServerState() throws RemoteException{
        if (serverManager == null) {
            return;
        }

        if (isRemoteServer) {
			// 2 = started
			isStarted = (serverManager.getServerState() == MainReportServer.STATE_STARTED);
			showState(serverManager.getServerState());
        } else {
    		// A local server is assumed to be running as soon as the frame shows it.
    		isStarted = true;
		}
	}

	/**
	 * Shows that the server has been started.
	 */
	public void showStartedState() {
		statusBar.showStateStart();
		btnStopStart.setText(res.getString("btnStop"));
	}

	/**
	 * Shows that the server has been stopped.
	 */
	public void showStoppedState() throws RemoteException {
		writeMessage(res.getString("msgServerStopped"));
		if (serverManager != null) {
			try {
				serverManager.addToLog(res.getString("msgServerStopped"));
				serverManager.addToLog("");
			} catch (Exception ex) {
				ExceptionHandler.handleWithDialog( ex, "Error. Connnection with server interrupted !", this);
			}
		}
		statusBar.showStateStop();
		btnStopStart.setText(res.getString("btnStart"));
	}

	/**
	 * Shows the GUI that the server is in a "connecting" state.
	 */
	public void showStateConnecting() {
		statusBar.showStateConnecting();
		btnStopStart.setText("Cancel");
	}

	/**
	 * Shows the GUI that the server is in a "not connected" state.
	 */
	public void showStateNotConnected() {
		statusBar.showStateNotConnected();
		btnStopStart.setText("Connect");
	}

	private void centerFrame() {
		Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();

		Dimension frameSize = this.getSize();
		if (frameSize.height > screenSize.height)
			frameSize.height = screenSize.height;

		if (frameSize.width > screenSize.width)
			frameSize.width = screenSize.width;

		// The frame size was first clamped to the screen, so the computed location is never
		// negative.
		this.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
	}

	/**
	 * Writes a time-stamped message to the session log area.
	 */
	public void writeMessage(String logInfo) {

		String s = ABSDateUtils.getDateTime()+" " + logInfo + "\n";
		logText.append(s);
		// Moves the caret to the end so the scroll pane follows the newest line.
		logText.setCaretPosition(logText.getDocument().getLength());
		if (MainReportServer.isTestVersion()) {
			ExceptionHandler.addToLog(getCurrentTime() + " " + logInfo);
		}
	}

	/**
	 * Writes a message with the time elapsed since the previous call and the current time to the log.
	 */
	public void writeLifeSpanToLog(String msg) {
		String lifespan = "";
		long nowMs = System.currentTimeMillis();
		// The first call has no previous timestamp, so it reports a zero lifespan and only starts
		// the clock.
		if (lastTimeMilis == 0) {
			lifespan = "00:00:00";
		} else {
			// diff ... in seconds
			long diff = (nowMs - lastTimeMilis) / 1000;
			// Splits the elapsed seconds into hours, minutes and seconds. For example, 3725.4 s
			// gives diff 3725, hours 1, minutes 2, seconds 5 and milis 400.
			long hours = diff / 3600;
			long minutes = (diff - 3600 * hours) / 60;
			long seconds = diff - 60 * minutes - 3600 * hours;
			long milis =
				nowMs
					- lastTimeMilis
					- (3600 * hours * 1000
						+ 60 * minutes * 1000
						+ seconds * 1000);
			// The text is minutes:seconds:milis with no zero padding, so the example above shows
			// "2:5:400". Hours are computed but not part of the text.
			lifespan = minutes + ":" + seconds + ":" + milis;
		}
		// Every call resets the reference point, so each entry measures the time since the entry
		// before it, not since start-up.
		lastTimeMilis = nowMs;
		String currentTime = "";

		// Uses the default locale's time format, while writeMessage uses ABSDateUtils, so the two
		// kinds of entry can show different time formats.
		DateFormat df = DateFormat.getTimeInstance();
		Date date = new Date(nowMs);
		currentTime = df.format(date);

		// Messages starting with "BEGIN" get a prefix padded to 25 characters instead of 26, which
		// shifts them one column left of the other entries.
		if (msg.startsWith("BEGIN")) {
			msg =ABSStringUtils.rightPad( lifespan + " (" + currentTime + ")", 25, '.')+" "+msg;
		}else {
			msg =ABSStringUtils.rightPad( lifespan + " (" + currentTime + ")", 26, '.')+" "+msg;
		}

		String s = msg + "\n";
		logText.append(s);
		logText.setCaretPosition(logText.getDocument().getLength());
		msg =ABSStringUtils.rightPad( lifespan + " (" + currentTime + ")", 26, '.')+" "+msg;
		ExceptionHandler.addToLog(msg);
	}

	public String getCurrentTime() {
		Calendar now = ABSCalendar.getInstance();
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
		return df.format(now.getTime());
	}

	/**
	 * Without a server manager this frame is in console mode, and the button either cancels a
	 * pending connect or starts one, depending on guiState.
	 */
	private void startStopServer() {
		if (serverManager == null) {
			// 4 = connecting, 5 = not connected
			if (guiState == 4) {
				consoleManager.cancel();
			} else if (guiState == 5) {
				consoleManager.connect();
			}
			return;
		}

		try {
			// The state is read from the server again rather than taken from the cached flag, so a
			// start or stop made elsewhere is respected.
			isStarted = (serverManager.getServerState() == MainReportServer.STATE_STARTED);
			if (isStarted) {
				serverManager.stopServer();
			} else {
				serverManager.startServer();
			}
			// The flag is flipped only when the remote call returned normally; on an exception it
			// keeps the value read before the call, which also picks the start or stop wording of
			// the error.
			isStarted = !isStarted;
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex,
				res.getString("msgError1") + " "
					+ (isStarted ? res.getString("msgStop") : res.getString("msgStart")) + " "
					+ res.getString("msgError2") + "!", this);
		}

	}

	class ABSReportServerStatusBar extends JPanel {
		private JLabel lblStarted;

		public ABSReportServerStatusBar() {
			try {
				jbinit();
			} catch (Exception e) {
				ExceptionHandler.handle( e);
			}
		}

		private void jbinit() {
			lblStarted = new JLabel();
			lblStarted.setHorizontalAlignment(SwingConstants.CENTER);
			lblStarted.setText(res.getString("lblStarted"));
			lblStarted.setOpaque(true);
			lblStarted.setBackground(Color.green);
			lblStarted.setPreferredSize(TINY_FIELD);
			lblStarted.setBorder(BorderFactory.createLoweredBevelBorder());

			JLabel lblDate = new JLabel();
			DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
			Calendar today = ABSCalendar.getInstance();
			lblDate.setText("  " + df.format(today.getTime()) + "   " + res.getString("lblWeek") + " " + today.get(Calendar.WEEK_OF_YEAR));
			lblDate.setPreferredSize(MEDIUM_FIELD);
			lblDate.setBorder(BorderFactory.createLoweredBevelBorder());

			JLabel lblABSLogo = new JLabel();
			try {
				lblABSLogo.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Statusbar.png"));
			} catch (Exception e) {
				ExceptionHandler.handle( e, "Cannot load icon Statusbar.png");
			}
			lblABSLogo.setBorder(BorderFactory.createLoweredBevelBorder());

			setLayout(new GridBagLayout());
			this.setMaximumSize(new Dimension(800, 40));
			this.add(lblStarted, new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(0,0,0,0),50,0));
			this.add(lblDate,    new GridBagConstraints(1,0,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(0,0,0,0),50,0));
			// A grid width of 0 marks the logo as the last cell in its row.
			this.add(lblABSLogo, new GridBagConstraints(2,0,0,1,0,0,GridBagConstraints.EAST,GridBagConstraints.BOTH,new Insets(0,0,0,0),50,0));
		}

		/**
		 * Shows the status bar that the server is in a "connecting" state.
		 */
		public void showStateConnecting() {
			lblStarted.setText("Connecting");
			lblStarted.setBackground(Color.yellow);
		}

		/**
		 * Shows the status bar that the server is in a "not connected" state.
		 */
		public void showStateNotConnected() {
			lblStarted.setText("Not connected");
			lblStarted.setBackground(Color.gray);
		}

		/**
		 * Shows the status bar that the server has been stopped.
		 */
		public void showStateStop() {
			lblStarted.setText(res.getString("lblStopped"));
			lblStarted.setBackground(Color.gray);
		}

		/**
		 * Shows the status bar that the server has been started.
		 */
		public void showStateStart() {
			lblStarted.setText(res.getString("lblStarted"));
			lblStarted.setBackground(Color.green);
		}
	}

	/**
	 * This class defines methods that can be used for creating a multi-line area.<BR/>
	 */

	public class JABSTextArea extends JTextArea {
		Color bgColor;
		protected int noOfChars = 0;
		int maxChars = 300;
		int maxLines = 20;
		/**
		 * Creates a new empty text area with line wrapping enabled.
		 */
		public JABSTextArea() {
			super();
			init();
		}
		/**
		 * Creates a new text area with the specified text displayed and line wrapping enabled.
		 */
		public JABSTextArea(String text) {
			super(text);
			init();
		}
		/**
		 * Creates a new empty text area with the specified number of rows and columns and line wrapping enabled.
		 */
		public JABSTextArea(int rows, int columns) {
			super(rows, columns);
			init();
		}
		/**
		 * Creates a new text area with the specified text and number of rows and columns and line wrapping enabled.
		 */
		public JABSTextArea(String text, int rows, int columns) {
			super(text, rows, columns);
			init();
		}
		/**
		 * Creates a new JABSTextArea with the specified document model. Wrapping by
		 * character is enabled.
		 */
		public JABSTextArea(Document doc) {
			super(doc);
			init();
		}

        /**
         * The given document is not used; the default StringDocument model is created instead.
         */
        public JABSTextArea(Document doc, String text, int rows, int columns) {
            super(text, rows, columns);
            init();
        }

        /**
		 * Sets the maximum number of characters allowed in the text area.
		 */
		public void setNoOfChars(int maxLength) {
			this.noOfChars = maxLength;
		}
		/**
		 * Returns the maximum number of characters allowed in the text area.
		 */
		public int getNoOfChars() {
			return noOfChars;
		}
		/**
		 * Initializes the text area.
		 */
		private void init() {
			this.setLineWrap(true);
			this.setMargin(new Insets(0, 3, 0, 0));
			this.setBorder((new JTextField()).getBorder());
			this.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					if (isKeyValid(e)) {
						JABSTextArea.this.firePropertyChange("text", null, "something");
					}
				}
			});

			bgColor = this.getBackground();

			Color fgColor = this.getForeground();
			this.setDisabledTextColor(fgColor);

			// Only Tab and Shift+Tab move focus, so Ctrl+Tab is no longer a traversal key in this
			// area.
			Set<KeyStroke> forwardTraversalKeys = new HashSet<>();
			forwardTraversalKeys.add( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, 0));
			this.setFocusTraversalKeys( KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, forwardTraversalKeys);
			Set<KeyStroke> backwardTraversalKeys = new HashSet<>();
			backwardTraversalKeys.add( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK));
			this.setFocusTraversalKeys( KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, backwardTraversalKeys);
		}

		/**
		 * Process a key binding for a specified keystroke.
		 */
		public boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
			boolean retVal = super.processKeyBinding(ks, e, condition, pressed);
			int code = e.getKeyCode();
			// Delete always reports a change and counts as handled, even when nothing was removed.
			if (code == KeyEvent.VK_DELETE) {
				this.firePropertyChange("text", null, "something");
				return true;
			} else {
				return retVal;
			}
		}

		/**
		 * Creates the default model to be used at construction if one isn't explicitly given. A new instance of StringDocument is returned.
		 */
		protected Document createDefaultModel() {
			return new StringDocument();
		}

		/**
		 * Keys that do not change the text, such as modifiers, action keys, Escape, Enter and Tab,
		 * return false so that no "text" change is signalled for them.
		 */
		public boolean isKeyValid(KeyEvent e) {
			if (e.isActionKey())
				return false;

			if (e.isShiftDown() && e.getKeyCode() == KeyEvent.VK_SHIFT) {
				return false;
			}

			if (e.isAltDown() && e.getKeyCode() == KeyEvent.VK_ALT) {
				return false;
			}

			if (e.isControlDown() && "Ctrl".equals(KeyEvent.getKeyText(e.getKeyCode()))) {
				return false;
			}

			if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
				return true;
			}

			if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				return false;
			}

			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				return false;
			}

			if (e.getKeyCode() == KeyEvent.VK_TAB) {
				return false;
			}

		    StringDocument doc = (StringDocument) this.getDocument();
		    return doc.isKeyValid(e);

		}

        /**
		 * This class defines methods used for setting up a <code>StringDocument</code>.
		 */

		protected class StringDocument extends PlainDocument {
			/**
			 * Inserts a string into the Document.
			 */
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
				// The limits are checked against the complete text the insert would produce, and
				// an insert that breaks them is dropped silently.
				String currentText = getText(0, getLength());
				String beforeOffset = currentText.substring(0, offs);
				String afterOffset = currentText.substring(offs, currentText.length());
				String proposedResult = beforeOffset + str + afterOffset;

				if (checkText(proposedResult)) {

				} else {
					return;
				}

				// noOfChars of 0 or less means no length limit. When full, the insert is refused
				// with a beep; otherwise an over-long string is cut to the room left.
				if ((getNoOfChars() > 0 && getLength() >= getNoOfChars())) {
					Toolkit.getDefaultToolkit().beep();
					return;
				} else if (getNoOfChars() > 0 && str != null && (getLength() + str.length()) > getNoOfChars()) {
					int reqLen = getNoOfChars() - getLength();
					str = str.substring(0, reqLen);
					Toolkit.getDefaultToolkit().beep();
				}
				super.insertString(offs, str, a);
			}

			public boolean isKeyValid(KeyEvent e) {
				// Ctrl+V is always let through so that pasting goes on to insertString, where the
				// length limit is applied.
				if ((e.isControlDown() && e.getKeyCode() == KeyEvent.VK_V) || (getNoOfChars() <= 0 || getLength() < getNoOfChars())) {
					return true;
				}
				return false;
			}
			protected void postRemoveUpdate(DefaultDocumentEvent chng) {
				super.postRemoveUpdate(chng);
				return;
			}
		}

		public void clearField() {
			this.setText("");
		}

		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			if (!enabled) {
				Color color = UIManager.getColor("ScrollBar.foreground");
				int red = color.getRed();
				int green = color.getGreen();
				int blue = color.getBlue();
				// Lightens each channel by 25, capped at 255; for example, a gray of 128 becomes
				// 153.
				int newRed = red < 230 ? red + 25 : 255;
				int newGreen = green < 230 ? green + 25 : 255;
				int newBlue = blue < 230 ? blue + 25 : 255;
				this.setBackground(new Color(newRed, newGreen, newBlue));
			} else {
				this.setBackground(bgColor);
			}
		}

		public void setMaxCharsPerLine(int maxChars) {
			this.maxChars = maxChars;
		}

		public void setMaxLines(int maxLines) {
			this.maxLines = maxLines;
		}

		public void setText(String text) {
			if (text == null) {
				super.setText(null);
				return;
			}

			StringBuilder result = new StringBuilder("");
			int nrlines = 0;
			int nrcharsperline = 0;
			// Line breaks count as whitespace that is not a space character, so each one starts a
			// new line; a tab counts the same way.
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
					result.append(String.valueOf(c));
					nrlines++;
					nrcharsperline = 0;
				} else {
					// Characters beyond maxChars on a line are dropped, and once more than
					// maxLines breaks have been seen only further breaks are kept.
					if ((nrcharsperline < maxChars) && nrlines <= maxLines) {
						result.append(String.valueOf(c));
					}
					nrcharsperline++;
				}
			}
			super.setText(result.toString());
		}

		/**
		 * Accepts text with fewer than maxLines breaks whose last line has at most maxChars
		 * characters; only the final line's length is checked.
		 */
		public boolean checkText(String str) {
			int nrlines = 0;
			int nrcharsperline = 0;
			for (int i = 0; i < str.length(); i++) {
				char c = str.charAt(i);
				if (Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
					nrlines++;
					nrcharsperline = 0;
				} else {
					nrcharsperline++;
				}
			}
			if ((nrlines < maxLines && nrcharsperline <= maxChars)) {
			} else {
				return false;
			}
			return true;
		}
	}

	/**
	 * This class defines the methods to be used for creating a Button<BR/>
	 */

	class JABSButton extends JButton {
		private boolean isTABTraverseable = true;
		private boolean withinToolBar = false;
		private String text = "";
		private Insets insets = new Insets(5, 5, 6, 5);

		public JABSButton() {
			super();
			this.setFocusPainted(false);
		}
		public JABSButton(boolean withinToolBar) {
			super();
			this.withinToolBar = withinToolBar;
			this.setFocusPainted(false);
			this.setDefaultCapable(!withinToolBar);
			this.setTABTraverseable(!withinToolBar);
		}
		public JABSButton(String text) {
			this();
			this.setText(text);
		}
		public void setTABTraverseable(boolean b) {
			this.isTABTraverseable = b;
		}
		public boolean isFocusTraversable() {
			return isTABTraverseable;
		}
		/**
		 * Inside a toolbar the caption is only stored, and setABSText shows it on demand.
		 */
		public void setText(String text) {
			if (withinToolBar) {
				this.text = text;
			} else {
				super.setText(text);
			}
		}
		public void setABSText() {
			super.setText(text);
		}
		public void removeABSText() {
			super.setText("");
		}
		public String getABSText() {
			return this.text;
		}
		public void setWithinToolBar(boolean b) {
			this.withinToolBar = b;
			this.setDefaultCapable(!withinToolBar);

		}
		public boolean isWithinToolBar() {
			return this.withinToolBar;
		}

		public Insets getInsets() {
			if (withinToolBar && insets != null) {
				return insets;
			} else {
				return super.getInsets();
			}
		}
	}

	/**
	 * Processes the Window event corresponding to the Report Server console.
	 */
	protected void processWindowEvent(WindowEvent e) {
		// Only WINDOW_CLOSING is intercepted; all other window events pass through unchanged.
		if ((e.getID() != WindowEvent.WINDOW_CLOSING) ) {
			super.processWindowEvent(e);
			return;
		}

		// If the close is aborted, the event is swallowed before JFrame applies EXIT_ON_CLOSE, so
		// the application keeps running.
		if (!closeConsoleAndServer()) {
			return;
		}
		super.processWindowEvent(e);
	}

	/**
	 * Stops the Report Server if it is started.
	 */
	public void closeServer() {
		if (isStarted)
			startStopServer();
	}

	/**
	 * Checks if the Report Server is local or remote
	 * @return <code>true</code> if Report Server is remote. <code>false</code> if Report Server is local.
	 */
	public static boolean isRemoteServer() {
		return isRemoteServer;
	}

	private boolean confirmCloseServer() {
		return true;
	}

	/**
	 * Returns false only when the close must be aborted; on true the window event goes on and the
	 * frame drops its server references.
	 */
	private boolean closeConsoleAndServer() {
		boolean closeServer = false;
		if (isRemoteServer) {
			// While connecting or not connected there is no live server to ask, so the user is not
			// prompted and the server is never stopped.
			if (guiState != 4
				&& guiState != 5) {
				// If the state query fails, -1 is left, which counts as not started, so no prompt
				// is shown.
				int serverState = -1;
				try {
					serverState = serverManager.getServerState();
				} catch (Exception e) {
				}
				if (serverState == MainReportServer.STATE_STARTED) {
					Object[] options = { res.getString("btnYes"), res.getString("btnNo"), res.getString("btnCancel") };
					int answer =
						JOptionPane.showOptionDialog(
							this,
							res.getString("msgAskCloseAlsoServer"),
							getAppName(),
							JOptionPane.YES_NO_CANCEL_OPTION,
							JOptionPane.QUESTION_MESSAGE,
							null,
							options,
							options[1]);
					switch (answer) {
						case 0 :
							closeServer = confirmCloseServer();
							break;
						case 1 :
							closeServer = false;
							break;
						// Cancel, and closing the dialog through its window controls, which
						// returns -1 and matches no case, differ: only Cancel aborts the close.
						case 2 :
							return false;
					}
				} else {
					closeServer = false;
				}
			}
		} else {
			// In local mode confirmCloseServer currently always agrees, so closing the window
			// stops the local server.
			closeServer = confirmCloseServer();
			if (!closeServer)
				return false;
		}

		try {
			// The disconnect notice is only sent when a connection exists; failures are ignored so
			// that closing can go on.
			if (isRemoteServer && guiState != 5) {
				String s = "GUI console disconnected from Report Server " + MainUI.getInstance().getReportServerName();
				System.out.println(s);
				serverManager.addToLog(s);
			}
		} catch (Exception e) {
		}

		if (closeServer) {
			try {
				serverManager.stopServer();
			} catch (RemoteException ex) {
				JOptionPane.showMessageDialog(this, res.getString("msgServerCannotStop"));
			}
		}
		// Detaching the UI from the manager and unexporting this object are best effort; errors
		// are swallowed so the window can still close.
		try {
			serverManager.setServerUI(null);
			UnicastRemoteObject.unexportObject(this, true);
		} catch (Exception e) {
		}
		// Clearing these references makes any later callback or button press take the no-manager
		// path.
		frameReportServer = null;
		serverManager = null;
		return true;
	}

	private void setTitle() {
		try {
			setTitle(null, -1, null, null);
		} catch (Exception ex) {
		}
	}
	private String getAppName() {
		String str = "ABSSolute";
		if (enterpriseModuleEnabled)
			str += " Enterprise Edition";
		return str;
	}
	/**
	 * Displays the title for the Report Server console.
	 * @param hostName The name of the Server host.
	 * @param portNumber The port number of the server.
	 * @param dbSID The database SID.
	 * @param dbUser The database user for the server.
	 * @throws RemoteException on a remote communication failure.
	 */
	public void setTitle(String hostName, int portNumber, String dbSID, String dbUser) throws RemoteException {
		String title = getAppName()  + " " + res.getString("titleServerVersion") + " - " + serverVersion;
		if (hostName != null)
			title += ":" + hostName + ":" + portNumber + ":" + dbSID + ":" + dbUser;
		super.setTitle(title);
	}

	/**
	 * Shows the given state of the Report Server on the interface.
	 * @param state The state of the Report Server.
	 * @throws RemoteException on a remote communication failure.
	 */
	public void showState(int state) throws RemoteException {
		try {
			// State codes used in this class: 0 stopped, 2 started, 4 connecting, 5 not connected.
			// Code 6 is only stored, and any other value is ignored.
			switch (state) {
				case MainReportServer.STATE_STOPPED :
					showStoppedState();
					break;
				case MainReportServer.STATE_STARTED :
					showStartedState();
					break;
				case 4 :
					guiState = state;
					showStateConnecting();
					break;
				case 5 :
					guiState = state;
					showStateNotConnected();
					break;
				case 6 :
					guiState = state;
					break;
			}
		} catch (RemoteException e) {
			ExceptionHandler.handle( e);
		}
	}

	/**
	 * Adds a message to the Report Server log.
	 * @param msg The message being added to the log.
	 * @throws RemoteException in case message cannot be added.
	 */
	public void addMessage(String msg) throws RemoteException {
		writeMessage(msg);
		ExceptionHandler.addToLog(msg);
	}

	/**
	 * This method deals with all callback messages from a Report Server component.
	 * @param callbackObjectReportServerElements The <code>ICallbackObjectReportServerElements</code> callback object holding the server state and new log entries.
	 * @throws RemoteException in case the callback messages cannot be processed or the component is inaccessible.
	 */

	public void processCallbackObjectsServerElements(ICallbackObjectReportServerElements callbackObjectReportServerElements) throws RemoteException {
		// The state is only redisplayed when it differs from the last one stored, so repeated
		// callbacks with the same state do not write "server stopped" to the log again.
		int currentState = guiState;
		if (currentState != callbackObjectReportServerElements.getReportServerState()) {
			// guiState is updated before showState runs; showState also stores 4, 5 and 6, but for
			// 0 and 2 only this assignment records them.
			guiState = callbackObjectReportServerElements.getReportServerState();
			showState(guiState);
	    }

		// A null list means there are no new entries; otherwise each entry is added in list order,
		// both to the panel and to the ExceptionHandler log.
		ArrayList<String> updatedLogEntries = callbackObjectReportServerElements.getLogs();
		if (updatedLogEntries != null) {
			Iterator<String> it = updatedLogEntries.iterator();
			while (it.hasNext()) {
				String logEntry = it.next();
				addMessage(logEntry);
			}
		}
	}
}
