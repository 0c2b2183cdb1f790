package obvatia.bl.webservices.rest;

public abstract class RestApiMgr {
}
