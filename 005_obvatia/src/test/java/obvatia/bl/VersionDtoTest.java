/*
 * Builds VersionDto values by passing version texts through Version.setVersion as a server API
 * jar, then checks compatibility between a base and its patches, the patch flag, the text forms
 * and the VersionEnum lookup.
 */
package obvatia.bl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Versions as Version reads them from manifests, compared between base, patch and server.
 */
class VersionDtoTest {

	/**
	 * Each DTO here is typed as the server API from server-api.jar; only the version text differs
	 * between cases.
	 */
	private static VersionDto version(String text) throws Exception {
		VersionDto dto = new VersionDto();
		Version.getInstance().setVersion(dto, text, Version.VER_SERVER_API, "server-api.jar");
		return dto;
	}

	@Test
	void baseIsCompatibleWithItsPatchButNotWithAnotherRelease() throws Exception {
		VersionDto base = version("5.2.1.3");
		VersionDto patch = version("5.2.1.3.p4");
		assertTrue(base.isVersionCompatibleTo(patch));
		assertTrue(patch.isPatched());
		assertFalse(base.isPatched());
		assertFalse(base.isVersionCompatibleTo(version("5.2.1.4")));
		// Two patches of one base are not compatible when their patch numbers differ, p4 against
		// p5.
		assertFalse(patch.isVersionCompatibleTo(version("5.2.1.3.p5")));
		assertFalse(base.isVersionCompatibleTo(null));
	}

	@Test
	void textForms() throws Exception {
		VersionDto patch = version("5.2.1.3.p4");
		patch.setHash("0123456789abcdef");
		assertEquals("5.2.1.3.p4", patch.getFullAbsVersion());
		// Database script form pads the first three parts to two digits and drops the rest:
		// 5.2.1.3.p4 gives 05.02.01.
		assertEquals("05.02.01", patch.getVersionForDBScripts());
		assertEquals("5.2.1", patch.toString(false, false));
		// The hash is cut to its first eleven characters and shown in parentheses after the full
		// version.
		assertEquals("5.2.1.3.p4 (0123456789a)", patch.toString(true, true, true));
	}

	@Test
	void libraryByTypeAndJarName() {
		assertEquals(VersionEnum.SERVER_API, VersionEnum.getVersion(Version.VER_SERVER_API));
		assertEquals(VersionEnum.REPORTSERVER, VersionEnum.getVersion("REPORTSERVER.JAR"));
		assertNull(VersionEnum.getVersion(Version.VER_UNKNOWN));
	}
}
