/*
 * Tests PersistentObjectDesc through an empty subclass: descriptions are kept one per language, a
 * later one for the same language replaces the earlier, and a description without a language
 * becomes the object's own text.
 */
package obvatia.bl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import obvatia.bl.customer.Language;

import org.junit.jupiter.api.Test;

/**
 * Descriptions per language, and the object's own text without a language.
 */
class PersistentObjectDescTest {

	/**
	 * Empty subclass that gives the test a concrete PersistentObjectDesc to create.
	 */
	static class Described extends PersistentObjectDesc {
	}

	@Test
	void descriptionPerLanguageReplacedOnAdd() {
		Language english = new Language();
		english.setID(1);
		Language french = new Language();
		french.setID(2);
		Described d = new Described();
		d.addDescription(new DescriptionObject('X', english, "shirt"));
		d.addDescription(new DescriptionObject('X', french, "chemise"));
		// Same language as the first add, so "blue shirt" replaces "shirt" and the count stays at
		// 2.
		d.addDescription(new DescriptionObject('U', english, "blue shirt"));

		assertEquals(2, d.getAllDescriptions().size());
		assertEquals("blue shirt", d.getStringDescription(english));
		assertEquals("chemise", d.getDescription(french).getDescription());
		// A null language finds no description, and the own text is empty, not null, until a
		// language-less description is added.
		assertNull(d.getStringDescription(null));
		assertEquals("", d.getStrDescription());

		d.addDescription(new DescriptionObject('X', null, "custom"));
		assertEquals("custom", d.getStrDescription());
	}
}
