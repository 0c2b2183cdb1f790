package com.inet.facturx.profiles;

import com.inet.annotations.InternalApi;
import com.inet.report.renderer.factur.model.Namespace;

import java.util.ArrayList;
import java.util.List;

/**
 * A Java representation of a ComplexType definition from the xsd schemas.
 * Models the contained elements and attributes.
 *
 *
 */
public class ComplexType
{
    /**
     * A reference to a ComplexType
     */
    @InternalApi
    public static class Reference {

        private String name;

        private String type;

        private int min;

        private int max;

        private Namespace namespace;

        /**
         * Private, so references are created only through addReference.
         */
        private Reference( String name, String type, int min, int max, Namespace namespace )
        {
            this.name = name;
            this.type = type;
            this.min = min;
            this.max = max;
            this.namespace = namespace;
        }

        /**
         * @return The name of the element
         */
        public String getName()
        {
            return name;
        }

        /**
         * @return The name of the type of this element.
         */
        public String getType()
        {
            return type;
        }

        /**
         * @return The minimum of occurrences for this element.
         */
        public int getMin()
        {
            return min;
        }

        /**
         * @return The maximum of occurrences for this element.
         */
        public int getMax()
        {
            return max;
        }

        /**
         * @return the namespace of the element
         */
        public Namespace getNamespace()
        {
            return namespace;
        }
    }

    /**
     * An attribute associated with a Complex type.
     */
    @InternalApi
    public static class Attribute {

        private String name;

        private String type;

        private boolean required;

        private Namespace namespace;

        /**
         * Create a new instance
         * @param name The name of the attribute
         * @param type The type of the attribute
         * @param required true if the attribute is required
         * @param namespace The namespace of the attribute
         */
        public Attribute( String name, String type, boolean required, Namespace namespace )
        {
            this.name = name;
            this.type = type;
            this.required = required;
            this.namespace = namespace;
        }

        /**
         * @return the name of the attribute as String.
         */
        public String getName()
        {
            return name;
        }

        /**
         * @return the type of the attribute
         */
        public String getType()
        {
            return type;
        }

        /**
         * @return true if this attribute is required within the context of this {@link ComplexType}.
         */
        public boolean isRequired()
        {
            return required;
        }

        /**
         * @return the namespace of the attribute
         */
        public Namespace getNamespace()
        {
            return namespace;
        }

    }

    private String name;

    private String contentType;

    /**
     * References and attributes keep the order in which they were added.
     */
    private List<Reference> references = new ArrayList<>();

    private List<Attribute> attributes = new ArrayList<>();

    /**
     * Create a new Instance
     * @param name The name of this type
     */
    public ComplexType( String name )
    {
        // Leaves contentType null, which toString then omits.
        this.name = name;
    }

    /**
     * Create a new instance of this type.
     * @param name The name of this type
     * @param contentType The type of the simpleContent used as extension base.
     */
    public ComplexType( String name, String contentType ){
        this.name = name;
        this.contentType = contentType;
    }

    /**
     * @param contentType The name of the {@link com.inet.report.renderer.factur.model.ContentType} this complex Type extends as simpleContent element.
     */
    public void setContentType( String contentType )
    {
        // Replaces any content type given to the constructor.
        this.contentType = contentType;
    }

    /**
     * Add a new reference to another element.
     * @param name The name of the referenced element.
     * @param type The type of the referenced element.
     * @param min The minimum occurrences of the reference.
     * @param max The maximum occurrences of the reference.
     * @param namespace the namespace of this reference
     */
    public void addReference( String name, String type, int min, int max, Namespace namespace )
    {
        // The arguments are stored without checks, so min and max are kept exactly as given.
        references.add( new Reference( name, type, min, max, namespace ) );
    }

    /**
     * Add a new attribute
     * @param attribute the attribute to add
     */
    public void addAttribute( Attribute attribute ){
        attributes.add( attribute );
    }

    /**
     * @return The list of all added references
     */
    public List<Reference> getReferences()
    {
        // Returns the internal list, so changes made by the caller alter this type.
        return references;
    }

    /**
     * @return The list of all added attributes
     */
    public List<Attribute> getAttributes(){
        // Returns the internal list, so changes made by the caller alter this type.
        return attributes;
    }

    /**
     * @return The name of the type extended by this complex type as simpleType.
     */
    public String getContentType()
    {
        return contentType;
    }

    @Override
    public String toString()
    {
        // For example, name "T" with content type "C" and no references gives "T C ", including
        // the trailing space.
        return name + " " + (contentType != null ? contentType + " " : "") + (references.size() > 0 ? references : "");
    }
}
