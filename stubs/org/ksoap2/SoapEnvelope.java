// Stand-in for ksoap2 (not served here): a SOAP envelope. Only SOAP 1.1 is written.
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;
    /** The request that goes in the Body. */
    public Object bodyOut;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
