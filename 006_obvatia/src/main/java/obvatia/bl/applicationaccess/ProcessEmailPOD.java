package obvatia.bl.applicationaccess;

public class ProcessEmailPOD {
}
