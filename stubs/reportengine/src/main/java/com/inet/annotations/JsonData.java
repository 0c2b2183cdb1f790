// Stand-in for the report engine API: marker for classes read from and written to JSON.
package com.inet.annotations;

import java.lang.annotation.Documented;

/**
 * Marks a class whose fields are read from and written to JSON by {@link com.inet.lib.json.Json}.
 */
@Documented
public @interface JsonData {
}
