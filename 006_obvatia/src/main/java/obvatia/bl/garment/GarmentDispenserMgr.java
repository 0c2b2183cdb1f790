package obvatia.bl.garment;

import obvatia.bl.GenericManager;
import obvatia.dal.AbsTransactional;
import obvatia.proxy.IGarmentDispenserMgr;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * The manager of the garment dispensers as clients reach it through the remote bridge.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class GarmentDispenserMgr extends GenericManager implements IGarmentDispenserMgr {
}
