package obvatia.bl.applicationaccess;

public class SendDeliveryNotesByEmail {
}
