package torsaren.android.weblications;

//ONE EMBASSY OBJECT
public class Embassy {

    //EMBASSY NAME
    public String embassyName;

    //EMBASSY ADDRESS
    public String embassyAddress;

    //CITY
    public String embassyCity;

    //DISTANCE FROM USER'S CURRENT LOCATION IN MILES
    public String embassyDistance;

    //LONGITUDE
    public String embassyLong;

    //LATITUDE
    public String embassyLat;

    //EMBASSY PHONE
    public String embassyPhone;

    public String cignaMember;

    public String medsureMember;


}
