package obvatia.proxy;

import obvatia.bl.applicationaccess.DTODialogInfo;

import java.io.Serializable;
import java.util.List;

/**
 * Sent with every remote invocation: the dialogs the user has open in read-only mode, the dialog
 * the call comes from and whether the call comes from the desktop client.
 */
public class DialogsAccessRightsDetails implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The list is stored as given, not copied, so later changes to the caller's list show in the
     * details that are sent.
     */
    private List<String> openedReadOnlyDialogs;

    private DTODialogInfo dtoDialogInfo;

    private boolean fromClient;

    public DialogsAccessRightsDetails(List<String> openedReadOnlyDialogs) {
        // Gives no dialog info (null) and marks the call as not coming from the desktop client.
        this(openedReadOnlyDialogs, null, false);
    }

    public DialogsAccessRightsDetails(List<String> openedReadOnlyDialogs, DTODialogInfo dtoDialogInfo, boolean fromClient) {
        this.openedReadOnlyDialogs = openedReadOnlyDialogs;
        this.dtoDialogInfo = dtoDialogInfo;
        this.fromClient = fromClient;
    }

    public List<String> getOpenedReadOnlyDialogs() {
        return openedReadOnlyDialogs;
    }

    public void setOpenedReadOnlyDialogs(List<String> openedReadOnlyDialogs) {
        this.openedReadOnlyDialogs = openedReadOnlyDialogs;
    }

    public DTODialogInfo getDTODialogInfo() {
        return dtoDialogInfo;
    }

    public boolean isFromClient() {
        return fromClient;
    }
}
