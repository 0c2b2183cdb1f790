package obvatia.bl.applicationaccess;

public class RemoteFileManager {
}
