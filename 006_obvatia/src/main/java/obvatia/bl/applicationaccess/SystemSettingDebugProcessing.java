package obvatia.bl.applicationaccess;

public class SystemSettingDebugProcessing {
}
