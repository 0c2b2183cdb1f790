// Stand-in for the report engine API: reads JSON into plain data classes (done with Jackson).
package com.inet.lib.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads JSON into the fields of a class, private fields and constructors included.
 */
public class Json {

    private final ObjectMapper mapper = new ObjectMapper().setVisibility( PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY );

    /**
     * @param json the JSON text of one object
     * @param type the class to fill
     * @param <T> the class to fill
     * @return a new instance of the type with the values of the JSON text
     * @throws IllegalArgumentException if the text is no JSON for this type
     */
    public <T> T fromJson( String json, Class<T> type ) {
        try {
            return mapper.readValue( json, type );
        } catch( JsonProcessingException e ) {
            throw new IllegalArgumentException( "Invalid JSON for " + type.getName() + ": " + json, e );
        }
    }
}
