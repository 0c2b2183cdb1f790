package obvatia.bl.applicationaccess;

public class SendDocumentsByEmail {
}
