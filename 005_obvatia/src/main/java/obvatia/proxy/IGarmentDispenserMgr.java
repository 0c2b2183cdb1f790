package obvatia.proxy;

/**
 * Remote manager of the garment dispensers, reached through {@link ProxyAppServer#getGarmentDispenserMgr}.
 */
public interface IGarmentDispenserMgr {
}
