package obvatia.bl.applicationaccess;

public interface IPrintQueue {
}
