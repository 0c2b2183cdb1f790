package obvatia.scan.menu;

import obvatia.bl.applicationaccess.webX.IWebDialog;

/**
 * The licence dialogs of the scan web client's pages.
 */
public enum WebDialog implements IWebDialog {

    /** Pages open to every logged-in user. */
    Full_Access_Dialog
}
