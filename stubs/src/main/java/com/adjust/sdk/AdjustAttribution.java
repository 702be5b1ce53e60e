// Stand-in for the Adjust SDK (plain): the attribution handed to the attribution listener.
package com.adjust.sdk;

/**
 * The only instance comes from organic(), whose fixed values stand where the SDK fills the fields
 * from its server's attribution answer.
 */
public class AdjustAttribution {
    public String trackerToken;
    public String trackerName;
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
    public String clickLabel;
    public String adid;
    public String costType;
    /** NaN when the attribution carries no cost. */
    public Double costAmount;
    public String costCurrency;
    public String fbInstallReferrer;

    static AdjustAttribution organic(String adid) {
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.trackerToken = "";
        attribution.trackerName = "Organic";
        attribution.network = "Organic";
        attribution.campaign = "";
        attribution.adgroup = "";
        attribution.creative = "";
        attribution.clickLabel = "";
        attribution.adid = adid;
        attribution.costType = "";
        attribution.costAmount = Double.NaN;
        attribution.costCurrency = "";
        attribution.fbInstallReferrer = "";
        return attribution;
    }

    @Override
    public String toString() {
        return "tt:" + trackerToken + " tn:" + trackerName + " net:" + network + " cam:" + campaign
                + " adg:" + adgroup + " cre:" + creative + " cl:" + clickLabel + " adid:" + adid
                + " ct:" + costType + " ca:" + costAmount + " cc:" + costCurrency
                + " fir:" + fbInstallReferrer;
    }
}
