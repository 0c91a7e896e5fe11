/*
 * Stand-in for the ksoap2 library, written for this project (ksoap2 is not served by the registries here).
 * A SOAP call's method element: its namespace, its name and the properties added to it, in order.
 * SoapSerializationEnvelope writes it as the element of the request body.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

	final String namespace;
	final String name;
	final List<String> propertyNames = new ArrayList<String>();
	final List<Object> propertyValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	/** Adds a property, written as a child element named name whose text is value. */
	public void addProperty(String name, Object value) {
		propertyNames.add(name);
		propertyValues.add(value);
	}
}
