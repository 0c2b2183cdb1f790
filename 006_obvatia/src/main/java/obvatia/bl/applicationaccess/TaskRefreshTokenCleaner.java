package obvatia.bl.applicationaccess;

public class TaskRefreshTokenCleaner implements Runnable {
}
