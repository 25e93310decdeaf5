/*
 * Checks that EntityDescription keeps property descriptions in first-insertion order and refuses
 * unsupported types and blank names with EntityException. It also checks that it reads a field of
 * an entity as a string, and that GenericEntity serialises its declared fields to JSON.
 */
package vms.common.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class EntityDescriptionTest {

	/**
	 * The fields have no accessors, so getValue and toJSON have to read them directly.
	 */
	public static class Person extends GenericEntity {
		private static final long serialVersionUID = 1L;
		private String name = "Ann";
		private int age = 7;
	}

	@Test
	public void descriptionsKeepInsertionOrderAndReadFields() throws Exception {
		EntityDescription desc = new EntityDescription();
		desc.addPropertyDesc("name", "Name", EntityDescription.STRING_TYPE);
		desc.addPropertyDesc("age", "Age", EntityDescription.INTEGER_TYPE);
		// Re-adding name keeps its first position but takes the new print name, so the names come
		// out as Full name, Age.
		desc.addPropertyDesc("name", "Full name", EntityDescription.STRING_TYPE, "none");
		assertArrayEquals(new String[] { "name", "age" }, desc.getProperties());
		assertArrayEquals(new String[] { "Full name", "Age" }, desc.getPrintNames());
		assertEquals(EntityDescription.INTEGER_TYPE, desc.getType("age"));
		// The int field comes back as the string 7.
		assertEquals("7", desc.getValue("age", new Person()));
	}

	@Test
	public void unsupportedTypeOrBlankNameIsRefused() {
		// The first row has an unsupported type and the second a blank name; each must throw
		// before fail is reached.
		String[][] refused = { { "x", "X", "9" }, { " ", "X", EntityDescription.STRING_TYPE } };
		for (String[] args : refused) {
			try {
				new EntityDescription().addPropertyDesc(args[0], args[1], args[2]);
				fail("accepted " + args[0] + "," + args[2]);
			} catch (EntityException expected) {
			}
		}
	}

	@Test
	public void genericEntityToJson() throws Exception {
		Person person = new Person();
		// Keys follow the field declaration order, name then age.
		assertEquals("{\"name\":\"Ann\",\"age\":7}", person.toJSON());
		assertEquals(7, person.toJSONObject().getInt("age"));
	}
}
