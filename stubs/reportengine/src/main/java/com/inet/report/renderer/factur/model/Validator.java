// Stand-in for the report engine API: checks a Factur-X document against its profile's rules.
package com.inet.report.renderer.factur.model;

import java.util.List;
import java.util.Objects;

/**
 * Checks a Factur-X document.
 */
public interface Validator {

    /**
     * @param xml the document
     * @return the errors found, empty if none
     */
    List<ValidationError> validateXML( byte[] xml );

    /**
     * An error found in a document, with the XPath of where it was found.
     */
    class ValidationError {

        private final String message;

        private final String path;

        /**
         * @param message the text of the error, for an error of the whole document
         */
        public ValidationError( String message ) {
            this( message, "" );
        }

        /**
         * @param message the text of the error
         * @param path the XPath of the node in error
         */
        public ValidationError( String message, String path ) {
            this.message = message;
            this.path = path;
        }

        public String getMessage() {
            return message;
        }

        /**
         * @return the XPath of the node in error, empty for the whole document
         */
        public String getPath() {
            return path;
        }

        @Override
        public boolean equals( Object obj ) {
            return obj instanceof ValidationError && Objects.equals( message, ((ValidationError)obj).message )
                && Objects.equals( path, ((ValidationError)obj).path );
        }

        @Override
        public int hashCode() {
            return Objects.hash( message, path );
        }

        @Override
        public String toString() {
            return path.isEmpty() ? message : path + ": " + message;
        }
    }
}
