package obvatia.bl.applicationaccess;

public interface IRemoteFileManager {
}
