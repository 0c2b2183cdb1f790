package obvatia.dal;

import obvatia.spring.IABSInjectable;

/**
 * A data-layer bean (PD class); its fields are filled with the server's beans like those of any
 * IABSInjectable.
 */
public interface IPersistenceDelegateBasic extends IABSInjectable {
}
