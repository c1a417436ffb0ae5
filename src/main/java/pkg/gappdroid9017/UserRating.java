/*
 * Holds only the alias of whoever gave a rating.
 */
package pkg.gappdroid9017;

public class UserRating {
    String alias;
    UserRating() {}
    UserRating(String aliasIn) {
        alias = aliasIn;
    }
}
