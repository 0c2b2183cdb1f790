/*
 * Turns node values passed to addValue into a DOM tree shaped by the profile model and serializes
 * it as indented XML. Values are kept in a list of per-occurrence maps. Row 0 holds nodes without
 * a repeating ancestor and the first occurrence of each repeating node, and each further
 * occurrence of a repeating node opens the next map. toXml walks the model from the root, builds
 * optional nodes only where row 0 reaches them, and repeats repeating elements once per counted
 * occurrence. Problems are gathered in errors rather than thrown, so getErrors gives the full list
 * only after toXml.
 */
package com.inet.facturx;

import com.inet.classloader.LoaderUtils;
import com.inet.facturx.error.FacturErrorCode;
import com.inet.facturx.profiles.FacturProfileModelImpl;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.renderer.base.RenderSession;
import com.inet.report.renderer.factur.model.FacturModelNode;
import com.inet.report.renderer.factur.model.Namespace;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the Factur-X XML from the node values of a Factur model
 */
public class FacturXmlBuilder
{

    private FacturProfileModelImpl profileModel;

    /**
     * the Node and Value data from the report fields
     */
    private List<Map<FacturModelNode, Object>> rowMaps = new LinkedList<>();

    /**
     * Holds, per node, how many times addValue stored it or opened a new occurrence of it. For a
     * repeating node, this count minus one is the row its descendants write to, and appendNode
     * uses the count as the number of elements to emit.
     */
    private Map<FacturModelNode, Integer> occurrenceCounts = new HashMap<>();

    /**
     * Problems from addValue and toXml are collected here instead of being thrown, so one pass
     * reports all of them.
     */
    private List<ReportException> errors = new ArrayList<>();

    /**
     * Parses text values for decimal nodes in the report's locale; for example, "1.234,5" under a
     * German locale becomes 1234.5.
     */
    private NumberFormat numberFormat;

    /**
     * Writes decimals with English symbols, no grouping and at most two fraction digits, so
     * 3.14159 becomes "3.14".
     */
    private DecimalFormat decimalFormat;

    /**
     * create a FacturModel
     *
     * @param profileModel a Factur Model
     */
    public FacturXmlBuilder( @Nonnull FacturProfileModelImpl profileModel )
    {
        this.profileModel = profileModel;
        // Row 0 must exist before the first addValue or collectAncestors call, because both read
        // rowMaps.get(0) without checking the size.
        rowMaps.add( new HashMap<>() );
        try
        {
            // If anything fails while reaching the current render session's engine locale, the
            // catch block falls back to the JVM default locale; decimalFormat is the same in both
            // branches.
            numberFormat = NumberFormat.getNumberInstance( RenderSession.getCurrent().getMainEngine().getLocale() );
            decimalFormat = new DecimalFormat( "0.##", new DecimalFormatSymbols( Locale.ENGLISH ) );
        }
        catch( Exception e )
        {
            FacturXPlugin.LOGGER.debug( e );
            numberFormat = NumberFormat.getNumberInstance( Locale.getDefault() );
            decimalFormat = new DecimalFormat( "0.##", new DecimalFormatSymbols( Locale.ENGLISH ) );
        }
    }

    /**
     * @return a copy of the errors
     */
    public List<ReportException> getErrors()
    {
        // A copy, so later addValue or toXml calls do not change a list the caller already holds.
        return new ArrayList<>( errors );
    }

    /**
     * add a new Value to the table Row
     *
     * @param node a FacturModel Node
     * @param value the Value for the field to the Node
     */
    public void addValue( @Nonnull FacturModelNode node, Object value )
    {
        // A value for an untyped node is reported here but is still stored below, and appendNode
        // reports it again if it reaches that node.
        if( value != null && node.getType() == null )
        {
            errors.add( ReportExceptionFactory.createReportException( FacturErrorCode.NotAllowedValue, node.getDescription(), value ) );
        }

        // The row is chosen from the nearest repeating node, which may be the node itself or an
        // ancestor. If a line item has been opened twice, its count is 2, so a child value goes to
        // row 1. With no repeating node, or one not yet opened, row 0 is used.
        int targetRow = 0;
        FacturModelNode repeating = findRepeatingAncestor( node );
        if( repeating != null )
        {
            Integer currentCount = occurrenceCounts.get( repeating );
            if( currentCount == null )
            {
                currentCount = 1;
            }
            targetRow = currentCount - 1;
        }

        // A second null for a repeating node starts its next occurrence: count 1 becomes 2, and
        // because rowMaps holds only 1 entry, a new map is added for the values that follow. Any
        // other repeat of a node in the same row is a DoubleValue error, and the first value is
        // kept.
        if( rowMaps.get( targetRow ).containsKey( node ) )
        {
            if( node.getMaxOccurrence() > 1 && value == null )
            {
                int occurance = nextOccurrence( node );
                if( rowMaps.size() < occurance )
                {
                    rowMaps.add( new HashMap<>() );
                }
            }
            else
            {
                errors.add( ReportExceptionFactory.createReportException( FacturErrorCode.DoubleValue, node.getDisplayName(), value ) );
            }
        }
        else
        {
            // This is the node's first value in the row. Counting it here keeps a freshly opened
            // repeating node at count 1, so the next null for it opens row 1.
            rowMaps.get( targetRow ).put( node, value );
            int occurance = nextOccurrence( node );
            if( rowMaps.size() < occurance )
            {
                rowMaps.add( new HashMap<>() );
            }
        }
    }

    /**
     * Increments the node's stored count and returns it, starting from 0, so the first call yields
     * 1.
     */
    private int nextOccurrence( @Nonnull FacturModelNode node )
    {
        Integer count = occurrenceCounts.get( node );
        if( count == null )
        {
            count = 0;
        }

        occurrenceCounts.put( node, count + 1 );
        return count + 1;
    }

    /**
     * find a ancestor node for the {@code node}, who has a maxOccurance tag >1
     *
     * @param node child for a repeating maxOccurance >1 node
     * @return a ancestor node with a maxOccurance >1
     */
    private FacturModelNode findRepeatingAncestor( FacturModelNode node )
    {
        // The node itself counts, so a repeating node maps to itself; the search ends with null at
        // the root, which has no parent.
        if( node.getMaxOccurrence() > 1 )
        {
            return node;
        }
        if( node.getParent() == null )
        {
            return null;
        }
        return findRepeatingAncestor( node.getParent() );
    }

    /**
     * translation to XML
     *
     * @return byte[] data for the xml
     * @throws ParserConfigurationException if no document builder can be created
     * @throws TransformerException on save error
     */
    public byte[] toXml() throws ParserConfigurationException, TransformerException
    {
        // The set holds the nodes with a value in row 0 plus all their ancestors; appendNode uses
        // it to decide which optional nodes to build.
        HashSet<FacturModelNode> ancestors = collectAncestors();
        FacturModelNode root = profileModel.getRoot();

        DocumentBuilder builder = LoaderUtils.newDocumentBuilderFactory().newDocumentBuilder();
        Document doc = builder.newDocument();

        // Element names take the form prefix:name, with the prefix taken from the node's
        // namespace; collectNamespaces declares every profile namespace on the root so these
        // prefixes resolve.
        String rootName = root.getNamespace().getQualifiedName() + ':' + root.getName();
        Element rootElement = doc.createElement(rootName);
        doc.appendChild(rootElement);

        collectNamespaces(rootElement);

        for (FacturModelNode child : root.getChildren())
        {
            // Each top-level branch starts at row 0, and repeating nodes further down spread into
            // later rows.
            appendNode(child, doc, rootElement, ancestors, 0);
        }

        FastByteArrayOutputStream out = new FastByteArrayOutputStream();
        Transformer transformer = LoaderUtils.newTransformerFactory().newTransformer();
        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(out);
        // Output is indented, with an indent of two spaces per level where the transformer honours
        // that property.
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        transformer.transform(source, result);

        return out.toByteArray();
    }

    /**
     * Declares each profile namespace as xmlns:prefix on the root element only, so child elements
     * need no declarations of their own.
     */
    private void collectNamespaces(Element rootElement)
    {
        for (Namespace ns : profileModel.getNamespaces())
        {
            rootElement.setAttribute("xmlns:" + ns.getQualifiedName(), ns.getIdentifier());
        }
    }

    /**
     * Emits one model node under parent, reading values from row index. A repeating element is
     * emitted once per occurrence, from index up to its count, and each occurrence's row is passed
     * to its children. For example, a line item counted 3 times and called with index 0 yields
     * three elements filled from rows 0, 1 and 2.
     */
    private void appendNode(FacturModelNode node, Document doc, Element parent, HashSet<FacturModelNode> ancestors, int index)
    {
        // An optional node appears only if it or a descendant got a value in row 0; required nodes
        // are always built, even when they stay empty.
        if (!ancestors.contains(node) && node.getMinOccurrence() <= 0 && !node.isRequired())
        {
            return;
        }

        // Attributes take their value from the current row and are never recursed into.
        if (node.isAttribute())
        {
            Object value = rowMaps.get(index).get(node);
            if (value != null)
            {
                parent.setAttribute(node.getName(), value.toString());
            }
            else if (node.isRequired() || node.getMinOccurrence() > 0)
            {
                // For a missing required attribute, the message names the parent element and the
                // attribute, prefixed by its comma-joined business terms when it has any.
                String identifier;
                if (node.isAttribute())
                {
                    identifier = node.getParent().getName() + " with the attribute " + node.getName() + node.getDescription();
                }
                else if (!node.getName().isEmpty() && !node.getDescription().isEmpty())
                {
                    identifier = node.getName() + " (" + node.getDescription() + ')';
                }
                else
                {
                    identifier = node.getName() + node.getDescription();
                }

                List<String> terms = node.getBusinessTerms();

                if (terms != null && terms.size() > 0)
                {
                    String termList = terms.stream().collect(Collectors.joining(","));
                    identifier = termList + ": " + identifier;
                }

                errors.add(ReportExceptionFactory.createReportException(FacturErrorCode.MissingField, identifier));
            }
            return;
        }

        Integer occurrence = occurrenceCounts.get(node);
        if (occurrence == null)
        {
            occurrence = 1;
        }

        // A single-occurrence node is built once for the caller's row: occurrence becomes index +
        // 1, so the loop runs only for currentIndex = index.
        if (node.getMaxOccurrence() == 1)
        {
            occurrence = index + 1;
        }

        for (int currentIndex = index; currentIndex < occurrence; currentIndex++)
        {
            String childName = node.getNamespace().getQualifiedName() + ':' + node.getName();
            Element childEl = doc.createElement(childName);
            parent.appendChild(childEl);

            Object value = rowMaps.get(currentIndex).get(node);
            if (value == null)
            {
                // A required decimal with no value gets the text 0.00 so the element is not empty,
                // and the missing value is still reported.
                if (node.isRequired() && node.getType() != null && "decimal".equalsIgnoreCase(node.getType().getName()))
                {
                    childEl.setTextContent("0.00");
                    errors.add(ReportExceptionFactory.createReportException(FacturErrorCode.RequiredDecimalField, node.getDescription(), "not set"));
                }

                // An Indicator whose grandparent model node is named true or false takes that name
                // as its text; the branch for a given value below applies the same rule.
                if (node.getType() != null && "boolean".equalsIgnoreCase(node.getType().getName()) && "Indicator".equals(node.getName()))
                {
                    String parentName = node.getParent().getParent().getName();
                    if ("true".equals(parentName) || "false".equals(parentName))
                    {
                        childEl.setTextContent(parentName);
                    }
                }
            }
            else
            {
                ReportException error = null;
                String stringValue = value.toString();
                if (node.getType() == null)
                {
                    error = ReportExceptionFactory.createReportException(FacturErrorCode.NotAllowedValue, node.getDescription(), value);
                }
                else if ("boolean".equalsIgnoreCase(node.getType().getName()))
                {
                    if ("Indicator".equals(node.getName()))
                    {
                        String parentName = node.getParent().getParent().getName();
                        if ("true".equals(parentName) || "false".equals(parentName))
                        {
                            stringValue = parentName;
                        }
                    }
                    // After trimming, "true" is accepted in any letter case and "false" only in
                    // lower case.
                    if (!"true".equalsIgnoreCase(stringValue.trim()) && !"false".equals(stringValue.trim()))
                    {
                        error = ReportExceptionFactory.createReportException(FacturErrorCode.InvalidValueType, node.getType(), stringValue, describeNode(node));
                    }
                }
                else if ("decimal".equalsIgnoreCase(node.getType().getName()))
                {
                    Number number;
                    if (value instanceof Number)
                    {
                        number = (Number)value;
                    }
                    else
                    {
                        ParsePosition pos = new ParsePosition(0);
                        // The whole string must be consumed. A trailing "x" stops the parse early
                        // and is reported, while a string with no number at the start leaves
                        // number null.
                        number = numberFormat.parse(stringValue, pos);
                        if (pos.getErrorIndex() >= 0 || pos.getIndex() < stringValue.length())
                        {
                            error = ReportExceptionFactory.createReportException(FacturErrorCode.RequiredDecimalField, node.getDescription(), value);
                        }
                    }
                    // an unparsable value is already reported as error
                    if (number != null)
                    {
                        // Number values, whether given or parsed, are written through
                        // decimalFormat, so 1234.567 becomes "1234.57".
                        stringValue = decimalFormat.format(number);
                    }
                }
                else if (!"token".equalsIgnoreCase(node.getType().getName()) && "string".equalsIgnoreCase(node.getType().getName())
                    || node.getType().getValidValues() == null || node.getType().getValidValues().contains(value))
                {
                    // nothing to do
                }
                else
                {
                    // Reached only for a typed, non-string node whose list of valid values does
                    // not contain the raw value object; string types and types without such a list
                    // are accepted as they are.
                    error = ReportExceptionFactory.createReportException(FacturErrorCode.InvalidValueToken, describeNode(node), value, Arrays.toString(node.getType().getValidValues().toArray(new String[0])));
                }

                // On any error the element stays empty and only the error is recorded.
                if (error == null)
                {
                    childEl.setTextContent(stringValue);
                }
                else
                {
                    errors.add(error);
                }
            }

            // Children named true or false are alternative branches. They get no element of their
            // own, and their children go into the current element. Each further branch opens a new
            // sibling element of the same name, and that element also receives any children listed
            // after it.
            boolean duplicateChild = false;

            for (FacturModelNode grandChild : node.getChildren())
            {
                String actualName = grandChild.getName();
                if ("true".equals(actualName) || "false".equals(actualName))
                {
                    if (duplicateChild)
                    {
                        String rowName = node.getNamespace().getQualifiedName() + ':' + node.getName();
                        childEl = doc.createElement(rowName);
                        parent.appendChild(childEl);
                    }

                    for (FacturModelNode dependentChild : grandChild.getChildren())
                    {
                        appendNode(dependentChild, doc, childEl, ancestors, currentIndex);
                    }
                    duplicateChild = true;
                }
                else
                {
                    appendNode(grandChild, doc, childEl, ancestors, currentIndex);
                }
            }
        }
    }

    /**
     * Prefixes the node name with its comma-joined business terms, if it has any.
     */
    private String describeNode(FacturModelNode node)
    {
        List<String> terms = node.getBusinessTerms();
        if (terms != null && terms.size() > 0)
        {
            String termList = terms.stream().collect(Collectors.joining(","));
            return termList + ": " + node.getName();
        }
        return node.getName();
    }

    /**
     * collects the nodes of the first row together with all their ancestors
     *
     * @return HashSet of the nodes and their ancestors required in the XML
     */
    private HashSet<FacturModelNode> collectAncestors()
    {
        // Walks from each row-0 node up to the root; only row 0 is read, so a node set only in
        // later rows adds nothing to the set.
        HashSet<FacturModelNode> ancestors = new HashSet<>();
        for( FacturModelNode baseNode : rowMaps.get( 0 ).keySet() )
        {
            ancestors.add( baseNode );
            while( baseNode.getParent() != null )
            {
                baseNode = baseNode.getParent();
                ancestors.add( baseNode );
            }
        }
        return ancestors;
    }

}
