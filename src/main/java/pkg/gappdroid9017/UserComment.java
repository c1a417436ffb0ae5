/*
 * Holds one comment, with its alias, an active flag and the update date.
 */
package pkg.gappdroid9017;

import java.util.Date;

public class UserComment {
    int id;
    String alias, comment;
    boolean active;
    Date updateDate;

    /**
     * Leaves every field null, zero or false.
     */
    UserComment() {}

    UserComment(int idIn, String aliasIn, String commentIn, boolean activeIn, Date updateDateIn) {
        id = idIn;
        alias = aliasIn;
        comment = commentIn;
        active = activeIn;
        updateDate = updateDateIn;
    }
}
