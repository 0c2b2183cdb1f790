package obvatia.bl.applicationaccess;

public class ProcessCleanUpLostItemsFlags {
}
