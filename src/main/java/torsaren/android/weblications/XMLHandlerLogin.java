package torsaren.android.weblications;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHandlerLogin extends DefaultHandler {

    // =========================================== // Class Variables  //===========================================

    String elementValue = null;

    Boolean elementOn = false;

    final Globals g = Globals.getInstance();


    // =========================================== //  XML STUFF //===========================================
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        this.elementOn = true;

        if (localName.equals("channel")) {

        }

        if (localName.equals("item")) {


        }

    }

    /** Called when tag closing ex:- <name>AndroidPeople</name>
     * -- </name> it Retrieve Value inside Name That is AndroidPeople
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        this.elementOn = false;
        if (elementValue != null)
            elementValue = elementValue.trim();

        /**
         * Sets the values after retrieving values from the XML tags
         * */
        if (localName.equalsIgnoreCase("result"))
            g.setLoginResult(elementValue);

        else if (localName.equalsIgnoreCase("accountNumber"))
            g.setLoginAccountNumber(elementValue);

        else if (localName.equalsIgnoreCase("clientName"))
            g.setLoginClientName(elementValue);

        else if (localName.equalsIgnoreCase("phoneDomestic"))
            g.setLoginPhoneDomestic(elementValue);

        else if (localName.equalsIgnoreCase("distance"))
            g.setLoginDistance(elementValue);

        else if (localName.equalsIgnoreCase("units"))
            g.setLoginUnits(elementValue);

        else if (localName.equalsIgnoreCase("medsureMember"))
            g.setMedsureMember(elementValue);

        else if (localName.equalsIgnoreCase("cignaMember"))
            g.setCignaMember(elementValue);

        else if (localName.equalsIgnoreCase("customBranding"))
            g.setCustomBranding(elementValue);

        else if (localName.equalsIgnoreCase("customBrandingImage"))
            g.setCustomBrandingImage(elementValue);

        else if (localName.equalsIgnoreCase("phoneInternational"))
            g.setLoginPhoneInternational(elementValue);

        elementValue = null;
    }

    /**
     * Called to get tag characters ( ex:- <name>AndroidPeople</name>
     * -- to get AndroidPeople Character ) used to store element values;
     * text can arrive in several pieces (around an entity such as &amp;), so the pieces are joined
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (this.elementOn) {
            elementValue = (elementValue == null ? "" : elementValue) + new String(ch, start, length);
        }

    }

}
