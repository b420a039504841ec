/*
 * Holds app-wide state in one lazily created shared object: news items, embassy and pharmacy
 * lists, the embassy and URL chosen for loading, login details, membership and branding flags and
 * an ndc value. Callers reach it only through getInstance, which builds the object on its first
 * call and returns it afterwards. They then read and write its fields through plain getters and
 * setters. Every text field starts as an empty string and every list starts empty, so a getter
 * returns a usable value before any setter runs, except getEmbassyToLoad, which returns null until
 * set.
 */
package torsaren.android.weblications;

import java.util.ArrayList;

//////////////////////////////////////////////////////////////////////
// This class contains the global variables for this application    //
//////////////////////////////////////////////////////////////////////
public class Globals
{
    static final String MSG_KEY = "m";
    /**
     * Assigned only inside getInstance and never cleared, so every later call returns this same
     * object for the life of the process.
     */
    private static Globals instance;
    /**
     * The list setters keep the caller's list itself, not a copy, and the getters hand back that
     * same list. A change made through any reference is therefore seen by every other user of
     * Globals.
     */
    private ArrayList<NewsSpotlight> newsItems = new ArrayList<>();
    private ArrayList<Embassy> embassies = new ArrayList<>();
    private ArrayList<Embassy> pharmacies = new ArrayList<>();
    /**
     * Starts as null; unlike the string fields, there is no empty default here.
     */
    private Embassy embassyToLoad;
    private String urlToLoad = "";
    private String currentLocationType = "";
    private String loginResult = "";
    private String loginAccountNumber = "";
    private String loginClientName = "";
    private String loginPhoneDomestic = "";
    private String loginPhoneInternational = "";
    private String loginProvidedName = "";
    private String loginDistance = "";
    private String loginUnits = "";
    private String cignaMember = "";
    private String medsureMember = "";
    private String customBranding = "";
    private String customBrandingImage = "";
    private String ndc = "";

    //////////////////////////////////////////////////////////////////////
    // The constructor for this class is private, since it is serving   //
    // as a "Singleton" class.  Only one instance of it will ever exist //
    //////////////////////////////////////////////////////////////////////
    private Globals() {

    }

    /**
     * There is no null check, so passing null replaces the empty default list with null, and
     * getNewsItems then returns null.
     */
    public void setNewsItems(ArrayList<NewsSpotlight> x) { this.newsItems = x; }

    public ArrayList<NewsSpotlight> getNewsItems( ) { return newsItems; }

    public void setEmbassies(ArrayList<Embassy> x) { this.embassies = x; }

    public ArrayList<Embassy> getEmbassies( ) { return embassies; }

    public void setPharmacies(ArrayList<Embassy> x) { this.pharmacies = x; }

    public ArrayList<Embassy> getPharmacies( ) { return pharmacies; }

    public void setEmbassyToLoad(Embassy x) {this.embassyToLoad = x;}

    public Embassy getEmbassyToLoad(){return this.embassyToLoad;}

    public void setUrlToLoad(String x){this.urlToLoad = x;}

    public String getUrlToLoad(){return this.urlToLoad;}

    public void setLoginResult(String s) { this.loginResult = s; }

    public String getLoginResult( ) { return loginResult; }

    public void setLoginClientName(String s) { this.loginClientName = s; }

    public String getLoginClientName( ){ return loginClientName; }

    public void setLoginAccountNumber(String s) { this.loginAccountNumber = s; }

    public String getLoginAccountNumber( ) { return loginAccountNumber; }

    public void setLoginUnits(String s) { this.loginUnits = s; }

    public String getLoginUnits( ){ return loginUnits; }

    public void setLoginDistance(String s) { this.loginDistance = s; }

    public String getLoginDistance( ){ return loginDistance; }

    public void setCignaMember(String s) { this.cignaMember = s; }

    public String getCignaMember( ){ return cignaMember; }

    public void setMedsureMember(String s) { this.medsureMember = s; }

    public String getMedsureMember( ){ return medsureMember; }

    public void setCustomBranding(String s) { this.customBranding = s; }

    public String getCustomBranding( ){ return customBranding; }

    public void setCustomBrandingImage(String s) { this.customBrandingImage = s; }

    public String getCustomBrandingImage( ){ return customBrandingImage; }

    public void setLoginPhoneDomestic(String s) { this.loginPhoneDomestic = s; }

    public String getLoginPhoneDomestic( ){ return loginPhoneDomestic; }

    public void setLoginPhoneInternational(String s) { this.loginPhoneInternational = s; }

    public String getLoginPhoneInternational( ){ return loginPhoneInternational; }

    public void setLoginProvidedName(String s) { this.loginProvidedName = s; }

    public String getLoginProvidedName( ){ return loginProvidedName; }

    public void setCurrentLocationType(String c) { this.currentLocationType = c; }

    public String getCurrentLocationType( ){ return currentLocationType; }

    public void setNdc(String n) { this.ndc = n; }

    public String getNdc( ){ return ndc; }

    /**
     * Synchronized so that two threads calling at once cannot each build a Globals: the first call
     * creates the object and later calls return it. Only this method is synchronized, so the
     * getters and setters give no such ordering across threads.
     */
    public static synchronized Globals getInstance( ) {
        if(instance==null) {  // If there is no instance available, create one.
            instance = new Globals();
        }
        return instance;
    }
}
