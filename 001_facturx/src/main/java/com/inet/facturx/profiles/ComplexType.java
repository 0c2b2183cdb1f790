package com.inet.facturx.profiles;

import com.inet.annotations.InternalApi;
import com.inet.report.renderer.factur.model.Namespace;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation of a complex type
 */
public class ComplexType
{
    /**
     * Name of this type, used only by toString in this class.
     */
    private String name;

    private String contentType;

    /**
     * Child references in the order they were added; the list is returned live by getReferences,
     * not copied.
     */
    private List<Reference> references = new ArrayList<>();

    /**
     * Attributes in the order they were added; the live list is returned by getAttributes.
     */
    private List<Attribute> attributes = new ArrayList<>();

    /**
     * @param name Name of this type
     */
    public ComplexType( String name )
    {
        this.name = name;
    }

    /**
     * @param name Name of this type
     * @param contentType Name of the content type
     */
    public ComplexType( String name, String contentType )
    {
        this.name = name;
        this.contentType = contentType;
    }

    /**
     * Name of the content type
     * 
     * @param contentType Name of the content type
     */
    public void setContentType( String contentType )
    {
        this.contentType = contentType;
    }

    /**
     * Add a reference
     * 
     * @param name name of the reference
     * @param type type of the reference
     * @param min minimum occurance
     * @param max maximum occurance
     * @param namespace namespace of the reference
     */
    public void addReference( String name, String type, int min, int max, Namespace namespace )
    {
        // Min and max are stored unchecked; no range or order between them is enforced here.
        references.add( new Reference( name, type, min, max, namespace ) );
    }

    /**
     * Add an attribute
     * 
     * @param attribute the new attribute
     */
    public void addAttribute( Attribute attribute )
    {
        attributes.add( attribute );
    }

    /**
     * Get all references
     * 
     * @return all references
     */
    public List<Reference> getReferences()
    {
        return references;
    }

    /**
     * Get all attributes
     * 
     * @return all attributes
     */
    public List<Attribute> getAttributes()
    {
        return attributes;
    }

    /**
     * Name of the content type
     * 
     * @return Name of the content type
     */
    public String getContentType()
    {
        return contentType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // Omits the content type when it is null and the reference list when it is empty.
        return name + " " + ( contentType != null ? contentType + " " : "" ) + ( references.size() > 0 ? references : "" );
    }

    /**
     * Representation of a reference of this type
     */
    @InternalApi
    public static class Reference
    {
        private String name;

        private String type;

        private int min;

        private int max;

        private Namespace namespace;

        private Reference( String name, String type, int min, int max, Namespace namespace )
        {
            this.name = name;
            this.type = type;
            this.min = min;
            this.max = max;
            this.namespace = namespace;
        }

        /**
         * Name of the reference
         * 
         * @return Name of the reference
         */
        public String getName()
        {
            return name;
        }

        /**
         * Name of the reference type
         * 
         * @return Name of the reference type
         */
        public String getType()
        {
            return type;
        }

        /**
         * Minimum occurance
         * 
         * @return Minimum occurance
         */
        public int getMin()
        {
            return min;
        }

        /**
         * Maximum occurance
         * 
         * @return Maximum occurance
         */
        public int getMax()
        {
            return max;
        }

        /**
         * Get the namespace of this reference
         * 
         * @return the namespace of this reference
         */
        public Namespace getNamespace()
        {
            return namespace;
        }
    }

    /**
     * This represests an attribute of a {@link ComplexType}
     */
    @InternalApi
    public static class Attribute
    {
        private String name;

        private String type;

        private boolean required;

        private Namespace namespace;

        /**
         * @param name the name of the attribute
         * @param type the type as String
         * @param required the required state of this attribute
         * @param namespace Namespace of this attribute
         */
        public Attribute( String name, String type, boolean required, Namespace namespace )
        {
            this.name = name;
            this.type = type;
            this.required = required;
            this.namespace = namespace;
        }

        /**
         * Get the name of the attribute
         * 
         * @return name of the attribute
         */
        public String getName()
        {
            return name;
        }

        /**
         * Get the type of the attribute
         * 
         * @return type of the attribute
         */
        public String getType()
        {
            return type;
        }

        /**
         * The required state of this attribute
         * 
         * @return <code>true</code> if the required state of this attribute is mandatory
         */
        public boolean isRequired()
        {
            return required;
        }

        /**
         * Get the namespace of this attribute
         * 
         * @return Namespace of this attribute
         */
        public Namespace getNamespace()
        {
            return namespace;
        }
    }
}
