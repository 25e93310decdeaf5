/*
 * Keeps an ordered registry of property descriptions (property name, display name, type code,
 * optional default) and reads property values from an entity. addPropertyDesc checks and stores
 * each entry, getProperties and getPrintNames replay them in first-registration order, and
 * getValue reads a field of any GenericEntity by name.
 */
package vms.common.db;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.beans.ConfigurablePropertyAccessor;
import org.springframework.beans.PropertyAccessorFactory;

import vms.common.util.ValidateUtil;

public class EntityDescription {
	/**
	 * The four allowed type codes; validateType accepts a type only if it equals one of these
	 * strings.
	 */
	private static final String[] propertyTypes = new String[] { "1", "2", "3","4" };
	public static final String STRING_TYPE = propertyTypes[0];
	public static final String DATE_TYPE = propertyTypes[1];
	public static final String INTEGER_TYPE = propertyTypes[2];
	public static final String FLOAT_TYPE = propertyTypes[3];
	/**
	 * Holds the latest description for each property name, stored as {propertyName, printName,
	 * type, defaultValue}.
	 */
	private HashMap<String, String[]> map = new HashMap<String, String[]>();
	/**
	 * Holds the order in which property names were first registered, with no duplicates.
	 */
	private ArrayList<String> names = new ArrayList<String>();

	public void addPropertyDesc(String propertyName, String printName, String type) throws EntityException {
		addPropertyDesc(propertyName, printName, type, null);
	}

	public void addPropertyDesc(String propertyName, String printName, String type, String defaultValue)
			throws EntityException {
		if (ValidateUtil.isNull(propertyName) || ValidateUtil.isNull(printName) || ValidateUtil.isNull(type)) {
			throw new EntityException("propertyName,printName,type can't be null!");
		}
		if (!validateType(type)) {
			throw new EntityException("unsupported type!");
		}
		String[] descs = new String[4];
		descs[0] = propertyName;
		descs[1] = printName;
		descs[2] = type;
		descs[3] = defaultValue;
		// Registering a name again replaces its description but keeps its original position in
		// names.
		if (map.get(propertyName) == null) {
			names.add(propertyName);
		}
		map.put(propertyName, descs);
	}

	/**
	 * An unregistered name makes map.get return null, so this throws NullPointerException; getType
	 * behaves the same way.
	 */
	public String getPrintName(String propertyName) {
		String[] descs = map.get(propertyName);
		return descs[1];
	}

	public String getType(String propertyName) {
		String[] descs = map.get(propertyName);
		return descs[2];
	}

	public String getValue(String propertyName, GenericEntity entity) throws IllegalAccessException,
			InvocationTargetException, NoSuchMethodException {
		// Reads the field directly rather than through a getter; a null field value makes toString
		// throw NullPointerException.
		ConfigurablePropertyAccessor accessor = PropertyAccessorFactory.forDirectFieldAccess(entity);
		return accessor.getPropertyValue(propertyName).toString();
	}

	public String[] getProperties() {
		return names.toArray(new String[names.size()]);
	}

	public String[] getPrintNames() {
		ArrayList<String> list = new ArrayList<String>();
		// Rebuilds the property array on each pass, so the cost grows with the square of the
		// property count.
		for (int i = 0; i < getProperties().length; i++) {
			list.add(getPrintName(getProperties()[i]));
		}
		return list.toArray(new String[list.size()]);
	}
	
	private boolean validateType(String type) {
		boolean ret = false;
		for (int i = 0; i < propertyTypes.length; i++) {
			if (propertyTypes[i].equals(type)) {
				ret = true;
				break;
			}
		}
		return ret;
	}
}
