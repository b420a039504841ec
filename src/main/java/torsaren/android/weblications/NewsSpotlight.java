package torsaren.android.weblications;

//ONE NEWS FEED ITEM
public class NewsSpotlight {

    //HEADLINE
    public String newsTitle;

    //WEB ADDRESS OF THE ARTICLE
    public String newsLink;

    //ADDRESS USED WHEN THE ITEM HAS NO LINK
    public String localLink;

    //PUBLICATION DATE AS THE FEED GIVES IT
    public String newsDate;

}
