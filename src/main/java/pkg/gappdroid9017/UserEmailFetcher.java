package pkg.gappdroid9017;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Reads the device owner's e-mail address and phone number.
 */
public class UserEmailFetcher {

	// The first Google account's name, else the first account name that looks like an e-mail
	// address; null when there is none or the permission is missing.
	public static String getEmail(Context context) {
		try {
			AccountManager accountManager = AccountManager.get(context);
			Account[] accounts = accountManager.getAccounts();
			for (Account account : accounts) {
				if (account.type.equals("com.google")) {
					return account.name;
				}
			}
			for (Account account : accounts) {
				if (android.util.Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
					return account.name;
				}
			}
		} catch (SecurityException e) {
		}
		return null;
	}

	// The phone number of the SIM; null when there is none or the permission is missing
	public static String getMobileNumber(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getLine1Number();
		} catch (SecurityException e) {
			return null;
		}
	}
}
