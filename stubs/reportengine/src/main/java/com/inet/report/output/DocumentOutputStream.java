// Stand-in for the report engine API: where an export writes its document.
package com.inet.report.output;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Takes the exported document of a report run and writes it to a stream.
 */
public class DocumentOutputStream {

    private final OutputStream out;

    private final boolean closeWhenDone;

    /**
     * @param out the stream to write to
     * @param closeWhenDone true to close the stream after the document is written
     */
    public DocumentOutputStream( OutputStream out, boolean closeWhenDone ) {
        this.out = out;
        this.closeWhenDone = closeWhenDone;
    }

    /**
     * @param document the whole exported document
     * @throws IOException if the stream fails
     */
    public void write( byte[] document ) throws IOException {
        out.write( document );
        out.flush();
        if( closeWhenDone ) {
            out.close();
        }
    }
}
