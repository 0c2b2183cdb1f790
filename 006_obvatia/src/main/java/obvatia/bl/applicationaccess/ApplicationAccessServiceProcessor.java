package obvatia.bl.applicationaccess;

public class ApplicationAccessServiceProcessor {
}
