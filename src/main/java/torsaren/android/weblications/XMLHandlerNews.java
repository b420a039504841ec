package torsaren.android.weblications;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHandlerNews extends DefaultHandler {

    // =========================================== // Class Variables  //===========================================
    public ArrayList<NewsSpotlight> newsItems = new ArrayList<NewsSpotlight>();

    //NULL OUTSIDE AN <item>, SO THE CHANNEL'S OWN TITLE AND LINK ARE SKIPPED
    NewsSpotlight itemRAM;

    StringBuilder elementValue = new StringBuilder();

    // =========================================== //  XML STUFF //===========================================
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        elementValue.setLength(0);

        if (localName.equals("item")) {
            itemRAM = new NewsSpotlight();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String value = elementValue.toString().trim();
        elementValue.setLength(0);

        if (itemRAM == null)
            return;

        if (localName.equalsIgnoreCase("title"))
            itemRAM.newsTitle = value;

        else if (localName.equalsIgnoreCase("link"))
            itemRAM.newsLink = value;

        else if (localName.equalsIgnoreCase("localLink"))
            itemRAM.localLink = value;

        else if (localName.equalsIgnoreCase("pubDate"))
            itemRAM.newsDate = value;

        /** Set complete item **/
        else if (localName.equalsIgnoreCase("item")) {
            newsItems.add(itemRAM);
            itemRAM = null;
        }
    }

    /**
     * Text can arrive in several pieces (around an entity such as &amp;), so the pieces are joined
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        elementValue.append(ch, start, length);
    }

}
