package obvatia.api;

/**
 * Creating one loads a class of the obvatia.api package, so that the package (and the version
 * its manifest gives) is known to the class loader before the versions are read.
 */
public class ManifestApiDummy {
}
