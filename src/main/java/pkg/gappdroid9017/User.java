/*
 * Holds one user's identity, contact fields, push registration id and whether it has been sent,
 * outlet selection, check-in state and table name.
 */
package pkg.gappdroid9017;

public class User {
    int id, appId;
    String mobileNumber, key, alias, address, customField1;
    String gcmRegId;
    boolean gcmRegIdSentToServer;

    boolean isAppOwner;
    boolean supportsMultipleOutlets;
    int selectedOutlet;

    boolean checkedIn;
    long lastCheckedInTime;

    String tableName;

    /**
     * Leaves id and appId at 0, every string null, and both checkedIn and gcmRegIdSentToServer
     * false.
     */
    User() {
        isAppOwner = false;
        supportsMultipleOutlets = false;
        selectedOutlet = 0;
    }

    User(int idIn, int appIdIn, String mobileNumberIn, String keyIn, String aliasIn,
         String addressIn, String customField1In,
         String gcmRegIdIn, boolean gcmRegIdSentIn,
         boolean supportsMultipleOutletsIn, int selectedOutletIn,
         boolean checkedInIn, long lastCheckedInTimeIn, String tableNameIn) {
        id = idIn;
        appId = appIdIn;
        mobileNumber = mobileNumberIn;
        key = keyIn;
        alias = aliasIn;
        address = addressIn;
        customField1 = customField1In;
        gcmRegId = gcmRegIdIn;
        gcmRegIdSentToServer = gcmRegIdSentIn;
        // No constructor parameter sets isAppOwner, so both constructors leave it false.
        isAppOwner = false;
        supportsMultipleOutlets = supportsMultipleOutletsIn;
        selectedOutlet = selectedOutletIn;
        checkedIn = checkedInIn;
        lastCheckedInTime = lastCheckedInTimeIn;
        tableName = tableNameIn;
    }
}
