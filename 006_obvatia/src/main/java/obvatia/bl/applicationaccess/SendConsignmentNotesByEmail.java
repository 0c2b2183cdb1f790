package obvatia.bl.applicationaccess;

public class SendConsignmentNotesByEmail {
}
