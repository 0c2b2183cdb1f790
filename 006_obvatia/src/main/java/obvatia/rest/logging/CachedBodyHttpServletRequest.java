package obvatia.rest.logging;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

/**
 * A request whose body is read once and kept, so that it can be read again (for the request log)
 * after the controller has read it.
 */
public class CachedBodyHttpServletRequest extends HttpServletRequestWrapper {

	private final byte[] cachedBody;

	public CachedBodyHttpServletRequest(HttpServletRequest request) throws IOException {
		super(request);
		// The whole body is read into memory here, which uses up the wrapped request's stream, so
		// later reads must go through this wrapper.
		this.cachedBody = IOUtils.toByteArray(request.getInputStream());
	}

	@Override
	public ServletInputStream getInputStream() {
		// Each call gets a new stream, so every caller reads the body from its start.
		ByteArrayInputStream body = new ByteArrayInputStream(cachedBody);
		return new ServletInputStream() {

			@Override
			public int read() {
				return body.read();
			}

			@Override
			public boolean isFinished() {
				return body.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener readListener) {
				throw new UnsupportedOperationException();
			}
		};
	}
}
