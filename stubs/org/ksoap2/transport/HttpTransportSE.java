// Stand-in for ksoap2 (not served here): posts a SOAP 1.1 envelope over HttpURLConnection. With
// debug set, the raw reply is kept in responseDump.
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpTransportSE {
    private final String url;
    public boolean debug;
    public String responseDump;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        byte[] request = ((SoapSerializationEnvelope) envelope).toXml().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request);
        }
        int status = connection.getResponseCode();
        // A SOAP fault comes with status 500 and a body; other failures have no envelope to read
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null || (status >= 400 && status != 500)) {
            throw new IOException("HTTP request failed, HTTP status: " + status);
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream body = in) {
            body.transferTo(reply);
        }
        if (debug) {
            responseDump = reply.toString(StandardCharsets.UTF_8);
        }
    }
}
