/*
 * Builds, caches and hands out the model tree of each Factur-X profile level. A static block loads
 * each level's properties once, and getProfileModel builds a level's model on first request under
 * a lock on the level constant. The build reads business-term data from the schema directory and
 * lets SchemaHandler fill shared simple-type and complex-type maps with SAX, following imports. It
 * then turns the single root reference into a node tree with buildNode, splits charge-indicator
 * branches, prunes nodes that have no data entry, applies that data and attaches the finished
 * model. Callers get a copy of the cached model.
 */
package com.inet.facturx.profiles;

import com.inet.classloader.I18nMessages;
import com.inet.classloader.LoaderUtils;
import com.inet.facturx.FacturXPlugin;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.report.BaseUtils;
import com.inet.report.renderer.factur.FacturModelProvider;
import com.inet.report.renderer.factur.model.FacturProfileModel;
import com.inet.report.renderer.factur.model.ModelPath;
import com.inet.report.renderer.factur.model.Namespace;
import com.inet.report.renderer.factur.model.ProfileLevel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Provides profile data of the different Factur-X profiles.
 */
public class FacturProfileProvider implements FacturModelProvider {

    /**
     * Each level whose properties load without an IOException gets an entry. A level that failed
     * to load has no entry, so getProfileModel and getProfileData return null for it.
     */
    private final static Map<ProfileLevel, Properties> PROFILE_PROPERTIES;

    static {
        PROFILE_PROPERTIES = new HashMap<>();
        for (ProfileLevel profileLevel : ProfileLevel.values()) {
            try {
                Properties properties = new Properties();
                // The file name comes from the level's propertyFileName with ".properties"
                // appended, and is resolved relative to this class's package.
                properties.load(FacturProfileProvider.class.getResourceAsStream(profileLevel.propertyFileName + ".properties"));
                PROFILE_PROPERTIES.put(profileLevel, properties);
            } catch (IOException e) {
                BaseUtils.error("Cannot load Factur-X profile data for '" + profileLevel.name() + "'");
                BaseUtils.error(e);
            }
        }
    }

    /**
     * Holds one fully built model per level. A failed build is never stored, so the next request
     * tries the build again.
     */
    private Map<ProfileLevel, FacturProfileModelImpl> profileModels;
    /**
     * Used only in applyNodeData, where the first business-term code of a node selects its valid
     * values and its value translator.
     */
    private BusinessTermRegistry businessTermLookup;

    /**
     * Creates a new instance.
     */
    public FacturProfileProvider() {
        profileModels = new ConcurrentHashMap<>();
        businessTermLookup = new BusinessTermRegistry();
    }

    /**
     * Returns the model for a specific FacturX profileLevel.
     * 
     * @param profileLevel not <code>null</code>
     * @return the model or <code>null</code> when the model was not found
     */
    public FacturProfileModelImpl getProfileModel(@Nonnull ProfileLevel profileLevel) {
        // Enum constants are singletons, so this lock stops two threads from building the same
        // level at once, even across provider instances, while different levels can build in
        // parallel.
        synchronized (profileLevel) {
            // model is already created?
            FacturProfileModelImpl profileModel = profileModels.get(profileLevel);
            if (profileModel != null) {
                // The caller gets profileModel.copy() rather than the cached instance.
                return profileModel.copy();
            }

            Properties properties = PROFILE_PROPERTIES.get(profileLevel);
            if (properties == null) {
                return null;
            }

            profileModel = buildProfileModel(profileLevel, properties);
            if (profileModel == null) {
                return null;
            }
            profileModels.put(profileLevel, profileModel);
            return profileModel.copy();
        }
    }

    private FacturProfileModelImpl buildProfileModel(@Nonnull ProfileLevel profileLevel,
                                                     Properties properties) {
        // The "schema" property has the form directory/file. For example "abc/def.xsd" gives the
        // directory "abc", which is used for resources and bundles, and the file "def.xsd" to
        // parse. Segments after the second are ignored.
        String schema = properties.getProperty("schema");
        if (schema == null) {
            return null;
        }

        String[] pathAndFile = schema.split("/");
        String schemaDir = pathAndFile[0];
        String schemaFile = pathAndFile[1];

        // init internal datatypes and read facturX data types (simpleTypes)
        Map<String, ContentTypeImpl> contentTypes = new HashMap<>();
        // Complex types are stored by name. boolean and dateTime are seeded so that element
        // references to these XML Schema types find a type in buildNode without the schema
        // defining them.
        Map<String, ComplexType> types = new HashMap<>();

        NamespaceImpl xSchema = new NamespaceImpl("xs", "http://www.w3.org/2001/XMLSchema");
        types.put("boolean", new ComplexType("boolean", "boolean"));
        types.put("dateTime", new ComplexType("dateTime", "dateTime"));

        // These are built-in simple types with their Java classes. SchemaHandler adds every
        // simpleType declared in the schema files to the same map.
        contentTypes.put("boolean", new ContentTypeImpl("boolean", Boolean.class));
        contentTypes.put("dateTime", new ContentTypeImpl("dateTime", Date.class));
        contentTypes.put("token", new ContentTypeImpl("token", String.class));
        contentTypes.put("string", new ContentTypeImpl("string", String.class));
        contentTypes.put("decimal", new ContentTypeImpl("decimal", Double.class));
        contentTypes.put("base64Binary", new ContentTypeImpl("base64Binary", byte[].class));

        // read business term data for every path
        Map<ModelPath, NodeData> businessTermData = new HashMap<>();
        // Each value in data.properties is a JSON NodeData, keyed here by the path it names; the
        // property keys themselves are not used. If loading throws an IOException the map stays
        // empty, and pruneNodes later removes every child of the root.
        try (InputStream is = getClass().getResourceAsStream(schemaDir + "/data.properties")) {
            Properties p = new Properties();
            p.load(is);
            for (Object key : p.keySet()) {
                NodeData nodeData = new Json().fromJson(p.getProperty(key.toString()), NodeData.class);
                businessTermData.put(new ModelPathImpl(nodeData.getPath()), nodeData);
            }
        } catch (IOException e) {
            BaseUtils.error("Cannot load business term mapping definition for profile '" + schemaDir + "'");
            BaseUtils.error(e);
        }

        List<Namespace> namespaces = new ArrayList<>();
        namespaces.add(xSchema);
        // The fresh visited set stops the main file and every import from being read more than
        // once. The type maps and the namespace list are filled in place, and the model uses them
        // afterwards.
        SchemaHandler schemaHandler = new SchemaHandler(contentTypes, types, new HashSet<>(), namespaces, schemaDir);
        try {
            // Each failure below returns null, so nothing is cached and the caller gets null.
            schemaHandler.parseSchema(schemaFile);
        } catch (IOException e) {
            BaseUtils.error("No schema definition found for Factur-X profile '" + schemaDir + "'");
            BaseUtils.error(e);
            return null; // no schema file found
        } catch (SAXException e) {
            BaseUtils.error("Cannot parse schema definition of Factur-X profile '" + schemaDir + "'");
            BaseUtils.error(e);
            return null; // bad schema definition
        } catch (ParserConfigurationException e) {
            BaseUtils.error("Cannot parse schema definition of Factur-X profile '" + schemaDir + "' due to a parser configuration error");
            BaseUtils.error(e);
            return null;
        }

        // build internal model tree
        ComplexType rootType = types.get("ROOTNODE");
        // ROOTNODE collects the element declarations made while it is the current complex type.
        // Exactly one is needed to give the tree a single root; none or several throw.
        if (rootType.getReferences().size() != 1) {
            throw new IllegalStateException("Ambiguous XML structure for model of profile '" + profileLevel.name() + "'");
        }
        ComplexType.Reference ref = rootType.getReferences().get(0);
        ComplexType complexType = types.get(ref.getType());
        // Recursion starts at the root reference, so every node below it gets its name,
        // occurrences and namespace from the reference that points to its type.
        FacturModelNodeImpl modelRoot = buildNode(ref, complexType, types, contentTypes);

        // split nodes with a boolean Indicator into a branch for true and one for false
        splitIndicatorBranches(modelRoot);

        // remove nodes that are not used
        pruneNodes(modelRoot, businessTermData.keySet());

        // read schematron data
        SchematronValidator schematronValidator = new SchematronValidator(getClass().getResource(properties.getProperty("schematron")));

        // The bundle names are the package name plus the schema directory, for example "abc" gives
        // <package>.abc.names and <package>.abc.descriptions.
        I18nMessages names = new I18nMessages(getClass().getPackage().getName() + "." + schemaDir + ".names", FacturXPlugin.class);
        I18nMessages descriptions = new I18nMessages(getClass().getPackage().getName() + "." + schemaDir + ".descriptions", FacturXPlugin.class);

        FacturProfileModelImpl model = new FacturProfileModelImpl(profileLevel, modelRoot, namespaces, schematronValidator, names, descriptions);
        // apply business term data
        applyNodeData(modelRoot, businessTermData, contentTypes);

        // Runs last, so that every node in the final tree points to this model, including nodes
        // copied while splitting. Display names, descriptions and setUsed route through this
        // reference.
        attachModel(modelRoot, model);

        return model;
    }

    /**
     * Removes nodes not having a mapping to the model.
     * 
     * @param node
     * @param remainingNodes
     */
    private void pruneNodes(FacturModelNodeImpl node,
                            Set<ModelPath> remainingNodes) {
        // This is the node's live child list, so removing from it changes the tree directly. The
        // root itself is never checked, only its descendants.
        List<FacturModelNodeImpl> children = node.getChildren();
        if (children.size() == 0) {
            return;
        }

        for (int i = 0; i < children.size(); i++) {
            FacturModelNodeImpl child = children.get(i);
            if (!remainingNodes.contains(child.getPath())) {
                // Removing an entry shifts the later children left, and the decrement makes the
                // loop look at the same index again. For example, with [a, b, c] and b removed at
                // index 1, i becomes 0 and the next pass reads c at index 1.
                children.remove(i);
                i--;
            } else {
                // The recursion only goes into kept children, because a removed subtree needs no
                // further checks.
                pruneNodes(child, remainingNodes);
            }
        }
    }

    /**
     * Searches nodes with a booloean indicator and splits them into two different branches.
     * 
     * @param node not <code>null</code>
     */
    private void splitIndicatorBranches(FacturModelNodeImpl node) {
        // A node with a boolean charge indicator gets its children replaced by two synthetic
        // children, "false" and "true". Each holds its own deep copy of the original children,
        // with occurrences 0 to unlimited and the node's namespace. The method does not go into
        // the new branches, so an indicator further down is not split again.
        List<FacturModelNodeImpl> children = node.getChildren();
        if (hasBooleanIndicator(node)) {
            FacturModelNodeImpl onChild = new FacturModelNodeImpl("true", null, 0, Integer.MAX_VALUE, false, false, node.getNamespace());
            // Two separate deep copies are made so the branches share no node objects. addChild
            // reparents each copied child to the branch node and sets a new path for it.
            node.copy().getChildren().forEach(onChild::addChild);

            FacturModelNodeImpl offChild = new FacturModelNodeImpl("false", null, 0, Integer.MAX_VALUE, false, false, node.getNamespace());
            node.copy().getChildren().forEach(offChild::addChild);

            // The children are cleared only after both copies are taken. Adding "false" before
            // "true" fixes the child order as false, true.
            children.clear();
            node.addChild(offChild);
            node.addChild(onChild);
        } else {
            for (int i = 0; i < children.size(); i++) {
                splitIndicatorBranches(children.get(i));
            }
        }
    }

    /**
     * Only direct children named ChargeIndicator are checked, and only their direct children named
     * Indicator whose content type is named "boolean".
     */
    private boolean hasBooleanIndicator(FacturModelNodeImpl node) {
        for (FacturModelNodeImpl child : node.getChildren()) {
            if ("ChargeIndicator".equals(child.getName())) {
                for (FacturModelNodeImpl grandChild : child.getChildren()) {
                    if ("Indicator".equals(grandChild.getName()) && "boolean".equals(grandChild.getContentTypeImpl().getName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Applies the NodeData to the facturX data model.
     * 
     * @param node A current node not <code>null</code>
     * @param businessTermData Not <code>null</code>
     * @param profileContentTypes A set of all known simple types not <code>null</code>
     * @return The count of nodes that have data assigned
     */
    private int applyNodeData(FacturModelNodeImpl node,
                              Map<ModelPath, NodeData> businessTermData,
                              Map<String, ContentTypeImpl> profileContentTypes) {
        // A node without an entry keeps the values from the schema, but its children are still
        // visited.
        NodeData ele = businessTermData.get(node.getPath());
        if (ele != null) {
            // setBusinessTerms ignores an empty list, so a node whose entry has no codes keeps
            // null business terms.
            node.setBusinessTerms(ele.getBtCodes());
            ContentTypeImpl contentType = node.getContentTypeImpl();
            if (ele.getBtCodes().size() > 0) {
                // Add valid values and translation to the model
                String bt = ele.getBtCodes().get(0);
                // Only the first code counts, for example for a node with codes [A, B] only A
                // selects the valid values and the translator.
                List<String> list = businessTermLookup.getValidValues(bt);
                if (list != null) {
                    contentType.setValidValues(list);
                }
                I18nMessages translator = businessTermLookup.getBundle(bt);
                if (translator != null) {
                    // Each value is translated by looking it up as a message key in the term's
                    // bundle.
                    contentType.setValueTranslator(e -> translator.getMsg(e));
                }

                // Occurrences are only overridden for entries that have codes, and negative
                // numbers leave the schema value unchanged. For example min -1 and max 1 keep the
                // schema minimum and set the maximum to 1.
                node.setOccurrences(ele.getMin(), ele.getMax());
            }
        }
        // The result counts the nodes of this subtree, this one included, that have an entry in
        // the data.
        int count = ele != null ? 1 : 0;
        for (FacturModelNodeImpl child : node.getChildren()) {
            count += applyNodeData(child, businessTermData, profileContentTypes);
        }
        return count;
    }

    private void attachModel(FacturModelNodeImpl me, FacturProfileModelImpl model) {
        me.setModel(model);
        for (FacturModelNodeImpl c : me.getChildren()) {
            attachModel(c, model);
        }
    }

    /**
     * The node takes its name, occurrences and namespace from the reference and its content from
     * the referenced type. A type with no content type gives a node with null content.
     */
    private FacturModelNodeImpl buildNode(ComplexType.Reference reference,
                                          ComplexType currentType,
                                          Map<String, ComplexType> types,
                                          Map<String, ContentTypeImpl> profileContentTypes) {
        ContentTypeImpl contentType = profileContentTypes.get(currentType.getContentType());
        if (currentType.getContentType() != null && contentType == null) {
            // Safety check that each used data type has a registered ContentType instance
            throw new IllegalStateException("Unmapped simple type: " + currentType.getContentType());
        }

        // The required flag is derived from the minimum: minOccurs 0 gives an optional node, and 1
        // or more gives a required one. Nodes built here are never attribute nodes.
        FacturModelNodeImpl node =
                new FacturModelNodeImpl(reference.getName(), contentType, reference.getMin(), reference.getMax(), reference.getMin() > 0, false, reference.getNamespace());

        for (ComplexType.Reference r : currentType.getReferences()) {
            ComplexType rt = types.get(r.getType());
            if (rt != null) {
                node.addChild(buildNode(r, rt, types, profileContentTypes));
            } else {
                // An unresolved type is logged and skipped, so the node is built without that
                // child instead of failing.
                BaseUtils.error("Unmapped reference '" + r.getName() + "' of type '" + r.getType() + "' in model");
            }
        }

        // add attributes
        for (ComplexType.Attribute a : currentType.getAttributes()) {
            ContentTypeImpl type = profileContentTypes.get(a.getType());
            if (a.getType() != null && type == null) {
                // Safety check that each used data type has a registered ContentType instance
                throw new IllegalStateException("Unmapped simple type: " + a.getType());
            }
            // Attributes become child nodes after the element children, flagged as attributes,
            // with occurrence 1..1 when use="required" and 0..1 otherwise.
            node.addChild(new FacturModelNodeImpl(a.getName(), type, a.isRequired() ? 1 : 0, 1, a.isRequired(), true, a.getNamespace()));
        }

        return node;
    }

    /**
     * Returns the data assigned to a profile.
     * 
     * @param profileLevel not <code>null</code>
     * @param key
     * @return the value or <code>null</code>
     */
    public String getProfileData(@Nonnull ProfileLevel profileLevel,
                                 @Nonnull String key) {
        // Returns raw profile properties such as "schema" or "schematron". It returns null for an
        // unknown key or for a level whose properties failed to load.
        Properties p = PROFILE_PROPERTIES.get(profileLevel);
        if (p != null) {
            return p.getProperty(key);
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FacturProfileModel getProfileMode(@Nonnull ProfileLevel profileLevel) {
        // Delegates to getProfileModel, so the caller also gets a copy.
        return getProfileModel(profileLevel);
    }

    /**
     * Handler for SAX events to parse the schema file.
     */
    private static class SchemaHandler extends DefaultHandler {

        /**
         * Both type maps are shared with the outer build and with every handler created for an
         * import, so types from all files land in one place.
         */
        private Map<String, ContentTypeImpl> simpleTypes;
        private Map<String, ComplexType> complexTypes;
        /**
         * Shared across imports, so each file is parsed once and imports that refer back to each
         * other do not loop forever.
         */
        private Set<String> visitedSchemas;
        private String profileName;
        private NamespaceImpl currentNamespace;

        /**
         * Every start tag is pushed here, including ignored ones, so endElement can check that the
         * closing tag matches.
         */
        private LinkedList<String> elementStack;
        /**
         * Tracks nested complexType definitions so the enclosing type becomes current again when
         * an inner one closes.
         */
        private LinkedList<ComplexType> complexTypeStack;

        private ContentTypeImpl currentSimpleType;
        private ComplexType currentComplexType;
        /**
         * Set by an element without a type attribute and used by the very next complexType start
         * as its name.
         */
        private String unnamedTypeRef;

        private List<Namespace> namespaces;

        /**
         * Creates a new instance
         * 
         * @param simpleTypes map for all known content types that mut be extended
         * @param types map for ComplexType instances defined in the schema that must be extended
         * @param visitedSchemas a list of schema files that already have been read so that every file is only read once
         * @param namespaces a list of namespaces used in the file
         * @param profileName the name of the profile, needed for the correct path
         */
        public SchemaHandler(Map<String, ContentTypeImpl> simpleTypes, Map<String, ComplexType> types, Set<String> visitedSchemas, List<Namespace> namespaces, String profileName) {
            elementStack = new LinkedList<>();
            complexTypeStack = new LinkedList<>();
            this.simpleTypes = simpleTypes;
            this.complexTypes = types;
            this.visitedSchemas = visitedSchemas;
            this.namespaces = namespaces;
            this.profileName = profileName;
        }

        /**
         * Reads a schema file from the resources.
         * 
         * @param schemaFile not <code>null</code>
         * @throws SAXException
         * @throws IOException
         * @throws ParserConfigurationException
         */
        @SuppressFBWarnings(value = "XXE_SAXPARSER", justification = "already LoaderUtils")
        public void parseSchema(String schemaFile) throws SAXException, IOException, ParserConfigurationException {
            if (visitedSchemas.contains(schemaFile)) {
                return;
            }
            // Only the first call on the shared maps creates ROOTNODE and makes it current.
            // Handlers for imports find it already present and leave their current type unset.
            if (!complexTypes.containsKey("ROOTNODE")) {
                // Root node holds the first node of every file, because there are a lot of files
                currentComplexType = new ComplexType("ROOTNODE");
                complexTypes.put("ROOTNODE", currentComplexType);
            }
            visitedSchemas.add(schemaFile);
            // The resource is resolved relative to this package, for example "abc/def.xsd".
            String path = profileName + "/" + schemaFile;
            try (InputStream is = getClass().getResourceAsStream(path)) {
                // The parser calls startElement and endElement on this handler for each tag of the
                // file.
                LoaderUtils.newSaxParserFactory().newSAXParser().parse(is, this);
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // Stripping the prefix lets "xs:element" and "xsd:element" match the same case. The
            // stripped name is also what gets pushed onto the stack.
            qName = stripPrefix(qName);
            switch (qName) {
            case "attribute":
                String name = stripPrefix(attributes.getValue("name"));
                String type = stripPrefix(attributes.getValue("type"));
                String use = attributes.getValue("use");
                // Only use="required" makes an attribute required; any other value or a missing
                // value makes it optional. The attribute takes the namespace of the file it
                // appears in.
                ComplexType.Attribute attr = new ComplexType.Attribute(name, type, "required".equals(use), currentNamespace);
                currentComplexType.addAttribute(attr);
                break;

            case "complexType":
                String typeName;
                // An anonymous complexType takes the synthetic name of the element just before it.
                // Without such an element it throws.
                if (attributes.getValue("name") == null) {
                    if (unnamedTypeRef == null) {
                        throw new IllegalStateException("Cannot parse complexType without a type name or an element parent in profile '" + profileName + "'");
                    }
                    typeName = unnamedTypeRef;
                } else {
                    typeName = stripPrefix(attributes.getValue("name"));
                }
                // Cleared so that the next anonymous type cannot reuse the name, and must have its
                // own element.
                unnamedTypeRef = null;

                // Build complex type for the current node and add it to the complexTypes Map
                currentComplexType = new ComplexType(typeName);
                complexTypeStack.push(currentComplexType);
                // A repeated name throws, including the seeded names, for example a schema
                // complexType named "boolean".
                if (complexTypes.put(typeName, currentComplexType) != null) {
                    throw new IllegalStateException("Duplicate type definition '" + typeName + "' in profile " + profileName);
                }
                break;

            case "element":
                name = stripPrefix(attributes.getValue("name"));
                type = stripPrefix(attributes.getValue("type"));
                // Both bounds default to 1, as in XML Schema. A value that cannot be parsed is
                // logged at debug level and the default is kept.
                int min = 1;
                if (attributes.getIndex("minOccurs") >= 0) {
                    try {
                        min = Integer.parseInt(attributes.getValue("minOccurs"));
                    } catch (Exception e) {
                        BaseUtils.debug("Cannot parse min value of '" + name + "': " + attributes.getValue("minOccurs"));
                    }
                }

                int max = 1;
                if (attributes.getIndex("maxOccurs") >= 0) {
                    String sMax = attributes.getValue("maxOccurs");
                    if ("unbounded".equals(sMax)) {
                        // "unbounded" becomes Integer.MAX_VALUE, which node toString shows as
                        // "unlimited".
                        max = Integer.MAX_VALUE;
                    } else {
                        try {
                            max = Integer.parseInt(sMax);
                        } catch (Exception e) {
                            BaseUtils.debug("Cannot parse max value of '" + name + "': " + sMax);
                        }
                    }
                }

                if (type == null) {
                    // This is an unnamed complexType, add a synthetic type
                    unnamedTypeRef = generateSyntheticName();
                    type = unnamedTypeRef;
                }

                // The reference goes to the current complex type, or to ROOTNODE for elements
                // declared before any complexType in the main file.
                currentComplexType.addReference(name, type, min, max, currentNamespace);
                break;

            case "extension":
                String extensionType = stripPrefix(attributes.getValue("base"));
                // The base of an extension becomes the content type of the enclosing complex type.
                // buildNode throws if that name is missing from the simple-type map.
                currentComplexType.setContentType(extensionType);
                break;

            case "enumeration":
                String enumValue = stripPrefix(attributes.getValue("value"));
                // Enumeration values attach to the simpleType that is currently open.
                currentSimpleType.addValidValue(enumValue);
                break;

            case "import":
                String schemaLocation = attributes.getValue("schemaLocation");
                // An import is parsed right away, before the rest of this file, by a new handler
                // that shares all maps, the visited set and the namespace list. IO and
                // configuration errors are wrapped because startElement can only throw
                // SAXException.
                SchemaHandler schemaHandler = new SchemaHandler(simpleTypes, complexTypes, visitedSchemas, namespaces, profileName);
                try {
                    schemaHandler.parseSchema(schemaLocation);
                } catch (IOException | ParserConfigurationException e) {
                    throw new SAXException(e);
                }
                break;

            case "schema":
                // Get the namespace of the file
                String ns = attributes.getValue("targetNamespace");
                if (ns == null) {
                    throw new IllegalArgumentException("Missing namespace name in " + profileName);
                }
                String abbr = null;
                for (int i = 0; i < attributes.getLength(); i++) {
                    String aName = attributes.getQName(i);
                    if (aName != null && aName.startsWith("xmlns:") && ns.equals(attributes.getValue(i))) {
                        abbr = aName.substring(6);
                        break;
                    }
                }
                if (abbr == null) {
                    throw new IllegalArgumentException("Missing namespace prefix in " + profileName);
                }

                currentNamespace = new NamespaceImpl(abbr, ns);
                namespaces.add(currentNamespace);
                break;

            case "simpleType":
                // Build simple type for the current node and add it to the simpleTypes Map
                String simpleTypeName = stripPrefix(attributes.getValue("name"));
                // Any restriction base is ignored, so all schema simple types map to String. A
                // later simpleType with the same name replaces the earlier one without an error,
                // unlike complexType.
                currentSimpleType = new ContentTypeImpl(simpleTypeName, String.class); // String is default and most common data type
                simpleTypes.put(simpleTypeName, currentSimpleType);
                break;

            case "choice":

            case "restriction":

            case "sequence":

            case "simpleContent":
            // Structure tags are skipped, so elements inside a choice become plain references with
            // their own occurrences, the same as elements in a sequence.
            default:
                // ignoring tag
                break;
            }
            elementStack.push(qName);
        }

        private String generateSyntheticName() {
            // A new GUID per call keeps synthetic names unique across all files sharing the maps.
            return "Syntethic" + GUID.generateNew().toString();
        }

        private String stripPrefix(String name) {
            if (name == null) {
                return name;
            }
            // Everything up to and including the first colon is removed, for example "ns:Type"
            // gives "Type".
            if (name.indexOf(":") >= 0) {
                return name.substring(name.indexOf(":") + 1);
            }
            return name;
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            qName = stripPrefix(qName);
            // If the closing tag differs from the last opened one, parsing stops with a
            // SAXException.
            String popped = elementStack.pop();
            if (!qName.equals(popped)) {
                throw new SAXException("Inconsistent element structure. Expected closing '" + popped + "' but got '" + qName + "'");
            }

            switch (popped) {
            case "complexType":
                // pop complex type and set currentNode to the parent in the stack
                complexTypeStack.pop();
                // LinkedList.peek returns null on an empty stack, so after a top-level complexType
                // closes the current type is null.
                currentComplexType = complexTypeStack.peek();
                break;

            case "simpleType":
                // Cleared so enumerations outside a simpleType are not attached to the last one.
                currentSimpleType = null;
                break;

            default:
                break;
            }
        }
    }
}
