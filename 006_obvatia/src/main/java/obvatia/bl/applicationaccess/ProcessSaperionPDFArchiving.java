package obvatia.bl.applicationaccess;

public class ProcessSaperionPDFArchiving {
}
