package obvatia.bl.webservices.mua;

import obvatia.bl.GenericManager;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * The manager the My Uniform Assistant web client reaches on the server (through the remote bridge, also without a
 * session); its work is done by obvatia.bl.garment.MyUniformAssistantService.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class MyUniformAssistantMgr extends GenericManager implements IMyUniformAssistantMgr {
}
