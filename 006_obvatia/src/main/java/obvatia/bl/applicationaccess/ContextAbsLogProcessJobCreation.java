package obvatia.bl.applicationaccess;

public class ContextAbsLogProcessJobCreation {
}
