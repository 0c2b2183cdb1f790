package com.inet.facturx.profiles;

import com.inet.annotations.InternalApi;
import com.inet.report.renderer.factur.model.ContentType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * A Java representation of a ContentType definition from the xsd schemas.
 *
 *
 */
@InternalApi
public class ContentTypeImpl implements ContentType
{

    private String name;

    private Class<?> representation;

    private List<String> validValues;

    private Function<String, String> valueTranslator;

    /**
     * Create a new instance.
     * @param name The name of this ContentType
     * @param representation The Class that the values of this ContentType correspond to.
     */
    public ContentTypeImpl( String name, Class<?> representation )
    {
        this.name = name;
        this.representation = representation;
    }

    /**
     * Set the translator function.
     * The function receives the String representation of a value of this ContentType and returns the display name associated with this value
     * @param translator The Function that returns the display name based on the String representation of a value of this ContentType
     */
    void setValueTranslator( Function<String, String> translator )
    {
        // A translator may be set only once, and only after at least one valid value list exists.
        // Otherwise an IllegalStateException is thrown.
        if( this.valueTranslator != null )
        {
            throw new IllegalStateException( "Overwriting a translator is not allowed. The Business Term mapping appears to be inconsistent." );
        }
        if( this.validValues == null )
        {
            throw new IllegalStateException(
                "Setting a value translation is useless if there are no valid values defined. The Business Term mapping appears to be inconsistent." );
        }
        this.valueTranslator = translator;
    }

    /**
     * Add a new valid value of this type
     * @param value the value
     */
    void addValidValue( String value )
    {
        // The list is created lazily. Null means the type is not a token type.
        if( this.validValues == null )
        {
            this.validValues = new ArrayList<>();
        }
        this.validValues.add( value );
    }

    @Override
    public String getName()
    {
        return name;
    }

    public Class<?> getRepresentation()
    {
        return representation;
    }

    public boolean isToken()
    {
        // This is true once a value list exists, even if setValidValues was given an empty list.
        return this.validValues != null;
    }

    @Override
    public List<String> getValidValues()
    {
        return this.validValues;
    }

    public String getValueDisplayName( String value )
    {
        if( this.valueTranslator == null )
        {
            return value;
        }
        String result = this.valueTranslator.apply( value );
        // If the translator returns null, the raw value is used.
        return result == null ? value : result;
    }

    @Override
    public String toString()
    {
        // For example, name "X" with 3 values gives "X , 3 Value".
        return name + " " + (validValues != null ? ", " + validValues.size() + " Value" : "");
    }

    /**
     * Creates a copy of this ContentType
     * @return the new copy
     */
    ContentTypeImpl copy()
    {
        ContentTypeImpl copy = new ContentTypeImpl( this.name, this.representation );

        // the translator is shared with the copy
        copy.valueTranslator = this.valueTranslator;

        // The copy gets its own value list, so adding values to it leaves this instance unchanged.
        copy.validValues = this.validValues != null ? new ArrayList<>( this.validValues ) : null;

        return copy;
    }

    void setValidValues( List<String> validValues )
    {
        // The argument is copied and must not be null.
        this.validValues = new ArrayList<>( validValues );
    }
}
