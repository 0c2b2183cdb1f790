// Stand-in for the report engine API: globally unique identifiers.
package com.inet.id;

import java.util.UUID;

/**
 * A random, globally unique identifier.
 */
public final class GUID {

    private final UUID uuid;

    private GUID( UUID uuid ) {
        this.uuid = uuid;
    }

    /**
     * @return a new random identifier
     */
    public static GUID generateNew() {
        return new GUID( UUID.randomUUID() );
    }

    /**
     * @return the identifier as 32 hexadecimal digits
     */
    @Override
    public String toString() {
        return uuid.toString().replace( "-", "" );
    }
}
