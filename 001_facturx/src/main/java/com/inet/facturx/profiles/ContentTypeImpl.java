package com.inet.facturx.profiles;

import com.inet.annotations.InternalApi;
import com.inet.report.renderer.factur.model.ContentType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Content type of a Factur-X value
 */
@InternalApi
public class ContentTypeImpl implements ContentType
{
    private String name;

    private Class<?> representation;

    /**
     * Null means no restriction; a non-null list, even an empty one, makes isToken return true.
     */
    private List<String> validValues;

    private Function<String, String> valueTranslator;

    /**
     * Create an instance. This only stores the name, without checking if the data type makes any sense.
     *
     * @param name name if the type
     * @param representation the type of object that represents this content type at runtime.
     */
    public ContentTypeImpl( String name, Class<?> representation )
    {
        this.name = name;
        this.representation = representation;
    }

    /**
     * Add a translation function to convert a valid value into a String that is displayed in the UI, instead of the value itself.
     *
     * @param valueTranslator lambda that translates a valid value to a user visible representation.
     */
    void setValueTranslator( Function<String, String> valueTranslator )
    {
        // A translator can be set only once and only after valid values exist; both rules catch an
        // inconsistent business term mapping.
        if( this.valueTranslator != null )
        {
            throw new IllegalStateException( "Overwriting a translator is not allowed. The Business Term mapping appears to be inconsistent." );
        }
        if( this.validValues == null )
        {
            throw new IllegalStateException( "Setting a value translation is useless if there are no valid values defined." +
                " The Business Term mapping appears to be inconsistent." );
        }
        this.valueTranslator = valueTranslator;
    }

    /**
     * Add a valid value for this type.
     *
     * @param value a value
     */
    void addValidValue( String value )
    {
        if( validValues == null )
        {
            validValues = new ArrayList<>();
        }
        validValues.add( value );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return name;
    }

    /**
     * Get the java-type that is used to represent this complex type at runtime.
     *
     * @return the representation
     */
    public Class<?> getRepresentation()
    {
        return representation;
    }

    /**
     * Shorthand to determine if there are any valid values defined for this content type.
     *
     * @return {@code true} if a list of valid values is defined.
     */
    public boolean isToken()
    {
        return validValues != null;
    }

    /**
     * A list of valid values that can be used for a restiction, or null if none are defined.
     *
     * @return the valid values on null
     */
    @Override
    public List<String> getValidValues()
    {
        return validValues;
    }

    /**
     * Get the user visible representation of this value by running it through the valueTranslator function.
     * If it is not set, this method simply returns the value.
     *
     * @param value a value of this type
     * @return a user-visible representation of this value, or the value itself.
     */
    public String getValueDisplayName( String value )
    {
        if( valueTranslator == null )
        {
            return value;
        }
        String visible = valueTranslator.apply( value );
        // Falls back to the raw value when the translator has no display name for it.
        return visible != null ? visible : value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return name + " " + ( validValues != null ? ", " + validValues.size() + " Value" : "" );
    }

    /**
     * The valid value list is copied so that changes to the copy do not affect this instance; the
     * translator function is shared.
     */
    ContentTypeImpl copy()
    {
        ContentTypeImpl copy = new ContentTypeImpl( name, representation );
        copy.valueTranslator = valueTranslator;
        copy.validValues = validValues != null ? new ArrayList<>( validValues ) : null;
        return copy;
    }

    void setValidValues( List<String> validValues )
    {
        // Stores a copy of the given list; passing null throws a NullPointerException.
        this.validValues = new ArrayList<>( validValues );
    }
}
