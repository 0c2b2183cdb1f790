package obvatia.bl.applicationaccess;

public class ProcessWearerInventoryMovement {
}
