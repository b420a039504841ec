package torsaren.android.weblications;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHandlerEmbassies extends DefaultHandler {

    // =========================================== // Class Variables  //===========================================
    public static ArrayList<Embassy> embassies = new ArrayList<Embassy>();

    Embassy itemRAM;

    String elementValue = null;

    Boolean elementOn = false;

    final Globals g = Globals.getInstance();

    // =========================================== //  XML STUFF //===========================================
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        this.elementOn = true;

        if (localName.equals("FindEmbassiesInRangeResult")) {
            embassies.clear();
        }


        if (localName.equals("Embassy")) {
            itemRAM = new Embassy();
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
        if (localName.equalsIgnoreCase("EmbassyAddress"))
            itemRAM.embassyAddress = elementValue;

        else if (localName.equalsIgnoreCase("EmbassyCity"))
            itemRAM.embassyCity = elementValue;

        else if (localName.equalsIgnoreCase("EmbassyDistance"))
            itemRAM.embassyDistance = elementValue;

        else if (localName.equalsIgnoreCase("EmbassyLatitude"))
            itemRAM.embassyLat = elementValue;

        else if (localName.equalsIgnoreCase("EmbassyLongitude"))
            itemRAM.embassyLong = elementValue;

        else if (localName.equalsIgnoreCase("EmbassyName"))
            itemRAM.embassyName = elementValue;

        else if (localName.equalsIgnoreCase("EmbassyPhone"))
            itemRAM.embassyPhone = elementValue;

        else if (localName.equalsIgnoreCase("CignaMember"))
            itemRAM.cignaMember = elementValue;

        else if (localName.equalsIgnoreCase("MedsureMember"))
            itemRAM.medsureMember = elementValue;

        /** Set complete item **/
        else if (localName.equalsIgnoreCase("Embassy"))
            embassies.add(itemRAM);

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
