/*
 * Stand-in for the ksoap2 library, written for this project (ksoap2 is not served by the registries here).
 * It holds only what DreSoapAdapter uses: the SOAP version constant, and the SOAP 1.1 envelope namespace
 * that SoapSerializationEnvelope writes and reads.
 */
package org.ksoap2;

public class SoapEnvelope {

	public static final int VER11 = 110;

	/** Namespace of the SOAP 1.1 Envelope, Body and Fault elements. */
	protected static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	protected final int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
