/*
 * Converts between XML text and JAXB objects by way of numbered temporary files in the working
 * directory. On the read path, convertXMLToObject searches a jar for a schema entry whose file
 * name matches the last segment of the context path. When it finds one, it attaches that schema to
 * the unmarshaller and rejects the message if any error or fatal validation event is collected. On
 * the write path, both convertObjectToXML overloads marshal to a file, read it back as a string,
 * and, for the ABSServiceResponse package, rewrite some element tags through the addEmptyXmlns
 * helpers. The conversions and the file counter are all static synchronized, so they share the
 * class lock and run one at a time.
 */
package obvatia.bl.webservice.process;

import obvatia.bl.Version;
import obvatia.bl.webservice.JAXB2ValidationEventCollector;
import obvatia.util.ABSSystemUtils;
import obvatia.util.MessageQueueThread;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationException;
import javax.xml.bind.util.ValidationEventCollector;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Unchecked warnings come from building a raw JAXBElement in the first convertObjectToXML
 * overload.
 */
@SuppressWarnings("unchecked")
public class WebServiceProcessHelper {

	/**
	 * Shared by every conversion to build temp file names; only read and changed inside the
	 * synchronized uniqueFileCounter method.
	 */
	private static long uniqueFileCounter = 0L;
	public static final String EMPTYXMLNS = "";
	private static final Logger logger = LogManager.getLogger();

	public synchronized static Object convertXMLToObject(MessageQueueThread errorLog, String jaxbContextLocation,
			String message) throws Exception {

		// package of JAXB classes
		JAXBContext jc = JAXBContext.newInstance(jaxbContextLocation);
		Unmarshaller unmarshaller = jc.createUnmarshaller();
		JarInputStream jar = null;
		String xsdClass = null;
		File jarFile = null;
		String jarEntryName = null;
		String nameOfSchema = null;
		JarEntry jarEntry;
		int indexOfSlash = -1;
		String jarName = "";
		String finalXsdSchema = null;

		// Takes the last dotted segment as the schema name, e.g. "a.b.Request" gives "Request"; a
		// path without a dot leaves xsdClass null, which skips the jar search and so also skips
		// validation.
		int idx = jaxbContextLocation.lastIndexOf('.');
		if (idx >= 0) {
			// don't take the package name but the className
			xsdClass = jaxbContextLocation.substring(idx + 1, jaxbContextLocation.length());
		}

		if (xsdClass != null && (xsdClass != null)) {
			try {
				jarFile = null;
				// Without a configured web jars path, the jar comes either straight from
				// ABSSystemUtils as a stream or from a path resolved on the classpath.
				if (Version.getInstance().getWebJarsPath() == null) {

					if (ABSSystemUtils.isApplicationServerStartedFromStructure())
						jar = ABSSystemUtils.getJarFromInsideApplicationServerJarForWS(jarName);
					else {
						jarFile = new File(Version.getInstance().getJarPathFromClasspath(jarName));
					}

				} else {
					jarFile = new File(Version.getInstance().getWebJarsPath() + jarName);
				}

				// A missing file leaves jar null, which ends in the exception below.
				if (jarFile != null && jarFile.exists()) {
					jar = new JarInputStream(new FileInputStream(jarFile));
				}
				// Scans entries in order and stops at the first one whose stripped name matches;
				// if none matches, finalXsdSchema stays null.
				if (jar != null) { // lets find the XSD needed

					jarEntry = jar.getNextJarEntry(); // get first
					nameOfSchema = "";
					jarEntryName = "";
					indexOfSlash = -1;
					while (jarEntry != null) {
						jarEntryName = jarEntry.getName();
						nameOfSchema = jarEntry.getName().toLowerCase();
						jarEntry = jar.getNextJarEntry();
						if (nameOfSchema.endsWith("")) {
							// Uses the last '/' unless it sits at position 0, and then falls back
							// to the last backslash.
							indexOfSlash = (nameOfSchema.lastIndexOf('/') != 0) ? nameOfSchema.lastIndexOf('/')
									: nameOfSchema.lastIndexOf('\\');
							// Cuts the directory and the last four characters, e.g.
							// "xsd/request.xsd" gives substring(4, 11) = "request".
							nameOfSchema = nameOfSchema.substring((indexOfSlash >= 0 ? indexOfSlash + 1 : 0),
									nameOfSchema.length() - 4);
							// The entry name was lowercased but xsdClass was not, so a match needs
							// xsdClass in lowercase.
							if (nameOfSchema.equals(xsdClass)) {
								finalXsdSchema = jarEntryName;
								break;
							}
						}
					}
				} else {
					throw new Exception("absxsd.jar not found in classpath of server");
				}
			} catch (Exception ex) {
				if (errorLog != null) {
					errorLog.add(" ", "Error during XSD search on absxsd.jar while validation", " ", ex);
				} else {
					logger.error("", ex);
				}

			} finally {
				try {
					if (jar != null) {
						jar.close();
					}
				} catch (IOException io) {
					if (errorLog != null) {
						errorLog.add(" ", " ", " ", io);
					} else {
						logger.error("", io);
					}
				}
			}
		}

		ValidationEventCollector validationCollector = null;

		if (finalXsdSchema != null) {
			SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			String urlSeparator = "/";

			// The leading slash makes the entry name resolve from the classpath root rather than
			// from this class's package.
			URL resource = WebServiceProcessHelper.class.getResource(urlSeparator + finalXsdSchema);

			if (resource != null) {

				Schema schema = schemaFactory.newSchema(resource);
				unmarshaller.setSchema(schema);
				validationCollector = new JAXB2ValidationEventCollector();
				unmarshaller.setEventHandler(validationCollector);

			}
		}

		// A relative name, so the file lands in the JVM's working directory.
		File file = new File("unmarshalled" + uniqueFileCounter() + ".xml");

		Object parsedMessage = null;

		try {
			FileUtils.writeStringToFile(file, message, "UTF-8");

			// unmarshal the message from the file, without DTDs or external entities
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// Turning off DTD support and external entities keeps the StAX reader from loading
			// documents the message refers to.
			inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			try (FileInputStream fileStream = new FileInputStream(file)) {
				XMLStreamReader reader = inputFactory.createXMLStreamReader(fileStream);
				parsedMessage = unmarshaller.unmarshal(reader);
			}

			// lets see if we have some valiation errors -- fatal errors

			if (validationCollector != null && validationCollector.hasEvents()) {
				StringBuffer validationMessages = new StringBuffer();
				boolean hasErrors = false;
				// Events are checked only after unmarshalling has finished, so a built object is
				// still discarded if any error is found.
				for (ValidationEvent event : validationCollector.getEvents()) {
					// WARNING events are ignored; ERROR and FATAL_ERROR events each add one line
					// to a single ValidationException message.
					if (event.getSeverity() != ValidationEvent.WARNING) {
						hasErrors = true;
						validationMessages.append("XSD Schema : "
								+ (finalXsdSchema != null ? finalXsdSchema : "Final XSD Schema is null")
								+ ", Validation Event, Message: " + event.getMessage() + " \n LinkedException: "
								+ event.getLinkedException() + "\n");
					}
				}
				if (hasErrors) {
					throw new ValidationException(validationMessages.toString());
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {

			// Runs whether parsing succeeded or threw; a failed delete is only logged and leaves
			// the file on disk.
			boolean bDelete = file.delete();
			if (!bDelete) {
				logger.warn("Failed to delete file {} !", file.getAbsolutePath());
			}
		}

		return parsedMessage;

	}

	/**
	 * An empty or null encodeXML keeps the marshaller's default encoding and decodes the result as
	 * UTF-8.
	 */
	public synchronized static String convertObjectToXML(String jaxbContext, Object request, String encodeXML,
			Class requestClass) throws IOException, JAXBException {

		// JAXBContext is a facade to JAXB API
		JAXBContext jc = JAXBContext.newInstance(jaxbContext);
		Marshaller marshaller = jc.createMarshaller();
		// set property to see the formatted output
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		// set property to see the encoded output
		if (encodeXML != null && !"".equals(encodeXML)) {
			marshaller.setProperty(Marshaller.JAXB_ENCODING, encodeXML);
		}

		// make a FileOutputStream to save result
		String fileName = "marshalled" + uniqueFileCounter() + ".xml";
		FileOutputStream fos = null;
		DataInputStream in = null;
		FileInputStream fis = null;
		String requestToXML = null;
		try {
			fos = new FileOutputStream(fileName);
			// Wrapping in a JAXBElement named after the class's simple name, with no namespace,
			// lets JAXB marshal a type that has no root element annotation.
			if (requestClass != null) {
				marshaller.marshal(new JAXBElement(new QName(requestClass.getSimpleName()), requestClass,
						request), fos);
			} else {

				// marshall to file
				marshaller.marshal(request, fos);
			}
			fis = new FileInputStream(fileName);
			in = new DataInputStream(fis);
			// available() on the local file gives its full size, and readFully fills the buffer
			// completely.
			byte[] b = new byte[in.available()];
			in.readFully(b);

			String newMessage = new String(b, 0, b.length,
					(encodeXML != null && !"".equals(encodeXML)) ? encodeXML : "UTF-8");

			// Only output from the ABSServiceResponse package gets the tag rewrites.
			if (jaxbContext.equals(ABSServiceResponse.class.getPackage().getName()))
				newMessage = WebServiceProcessHelper.addEmptyXmlnsToABSServiceResponseXmlElements(newMessage);

			requestToXML = newMessage.replaceAll(EMPTYXMLNS, "");

		} catch (JAXBException e) {
			throw e;
		} finally {
			if (in != null) {
				in.close();
			}
			if (fos != null) {
				fos.close();
			}
			if (fis != null) {
				fis.close();
			}

			// Delete errors are swallowed, so cleanup never changes what the call returns or
			// throws.
			try {
				File file = new File(fileName);
				FileUtils.forceDelete(file);
			} catch (Exception e) {
			}
		}

		return requestToXML;

	}
	
	/**
	 * Unlike the other overload, charSet is always applied, both to marshal and to decode, so it
	 * must name a supported encoding.
	 */
	public synchronized static String convertObjectToXML(String jaxbContext, Object request, String charSet, boolean saveTest)
			throws IOException, JAXBException {

		// JAXBContext is a facade to JAXB API
		JAXBContext jc = JAXBContext.newInstance(jaxbContext);
		Marshaller marshaller = jc.createMarshaller();
		// set property to see the formatted output
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		// set property to see the encoded output
		marshaller.setProperty(Marshaller.JAXB_ENCODING, charSet);

		// make a FileOutputStream to save result
		String fileName = "marshalled" + uniqueFileCounter() + ".xml";
		FileOutputStream fos = null;
		DataInputStream in = null;
		FileInputStream fis = null;
		String requestToXML = null;
		try {
			fos = new FileOutputStream(fileName);

			marshaller.marshal(request, fos);

			fis = new FileInputStream(fileName);
			in = new DataInputStream(fis);
			byte[] b = new byte[in.available()];
			in.readFully(b);

			String newMessage = new String(b, 0, b.length,
					charSet);

			if (jaxbContext.equals(ABSServiceResponse.class.getPackage().getName()))
				newMessage = WebServiceProcessHelper.addEmptyXmlnsToABSServiceResponseXmlElements(newMessage);

			requestToXML = newMessage.replaceAll(EMPTYXMLNS, "");

			// Keeps a copy named like "marshalled42.xml_UTF-8"; this copy is not deleted
			// afterwards, and write errors are ignored.
			if (saveTest) {
				OutputStreamWriter osw = null;
				FileOutputStream fos2 = null;
				try {
					File file = new File(fileName + "_" + charSet);
					fos2 = new FileOutputStream(file.getAbsolutePath(), false);
					osw = new OutputStreamWriter(fos2, charSet);
					osw.write(requestToXML);

				} catch (IOException e) {
				} finally {

					try {
						if (osw != null)
							osw.close();
						if (fos2 != null)
							fos2.close();

					} catch (Exception e) {

					}

				}
			}

		} catch (JAXBException e) {
			throw e;
		} finally {
			if (in != null) {
				in.close();
			}
			if (fos != null) {
				fos.close();
			}
			if (fis != null) {
				fis.close();
			}

			try {
				File file = new File(fileName);
				FileUtils.forceDelete(file);
			} catch (Exception e) {
			}
		}

		return requestToXML;

	}
	
	/**
	 * Synchronized on the class, so it shares a lock with the conversions and no two of them get
	 * the same number.
	 */
	private synchronized static long uniqueFileCounter() {
		uniqueFileCounter++;
		// Trace: 99998 increments to 99999, which resets to 0, so returned values run 1 to 99998,
		// then 0, then start again at 1.
		if (uniqueFileCounter == 99999) {
			uniqueFileCounter = 0;
		}
		return uniqueFileCounter;
	}
	
	/**
	 * Applies the four tag replacements in a fixed order, each over the whole string.
	 */
	private static String addEmptyXmlnsToABSServiceResponseXmlElements(String absServiceResponse) {
		absServiceResponse = WebServiceProcessHelper.addEmptyXmlnsToABSServiceResponseXmlElements(absServiceResponse,
				"<messageID", "");

		// Every "<ResponseCode" gets an empty default namespace declaration, e.g. "<ResponseCode>"
		// becomes "<ResponseCode xmlns=\"\">", so it does not inherit a default namespace from an
		// ancestor.
		absServiceResponse = WebServiceProcessHelper.addEmptyXmlnsToABSServiceResponseXmlElements(absServiceResponse,
				"<ResponseCode", "<ResponseCode xmlns=\"\"");

		absServiceResponse = WebServiceProcessHelper.addEmptyXmlnsToABSServiceResponseXmlElements(absServiceResponse,
				"<Code", "");

		absServiceResponse = WebServiceProcessHelper.addEmptyXmlnsToABSServiceResponseXmlElements(absServiceResponse,
				"<Message", "");
		return absServiceResponse;
	}
	
	/**
	 * String.replace matches literally, not as a regex, and changes every occurrence.
	 */
	public static String addEmptyXmlnsToABSServiceResponseXmlElements(String absServiceResponse, String textToReplace, String textToReplaceWith) {
		return absServiceResponse.replace(textToReplace, textToReplaceWith);
	}
	
}
