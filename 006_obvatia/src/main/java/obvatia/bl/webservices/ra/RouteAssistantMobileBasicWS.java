package obvatia.bl.webservices.ra;

public abstract class RouteAssistantMobileBasicWS {
}
