// Stand-in for the report engine API: marker for types that are not part of the public API.
package com.inet.annotations;

import java.lang.annotation.Documented;

/**
 * Marks a type that belongs to the implementation, not to the public API.
 */
@Documented
public @interface InternalApi {
}
