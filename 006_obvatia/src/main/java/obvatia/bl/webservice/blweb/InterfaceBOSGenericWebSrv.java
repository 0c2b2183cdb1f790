package obvatia.bl.webservice.blweb;

public abstract class InterfaceBOSGenericWebSrv {
}
