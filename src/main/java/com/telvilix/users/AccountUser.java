/*
 * Loads one user row from the users table into an AccountUser and answers role questions from the
 * stored type bits and type name. Both lookups go through query, which fills the fields from the
 * first matching row. When no row matches or the cursor is null, it returns an empty user with
 * type 0 and null ids.
 */
package com.telvilix.users;

import android.database.Cursor;

import com.telvilix.App;
import com.telvilix.content.UsersTable;

/**
 * A user of the account, read from the users table. user_type holds the server's uType bits:
 * 32 account user, 64 sub-user, 96 the account owner, 256 a PIN-only (local) user. Dealer
 * support staff, who may ask for access to other accounts, have the type name "dealer".
 */
public class AccountUser {

    private String mApiUserId;
    private String mDealerId;
    private String mParentId;
    private int mUserType;
    private String mUserTypeName;

    private static AccountUser query(String selection, String... args) {
        final AccountUser user = new AccountUser();
        final Cursor cursor = App.getInstance().getContentResolver().query(UsersTable.CONTENT_URI,
                new String[]{"api_id", "dealer_id", "parent_id", "user_type", "user_type_alt"},
                selection, args, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                user.mApiUserId = cursor.getString(0);
                user.mDealerId = cursor.getString(1);
                user.mParentId = cursor.getString(2);
                user.mUserType = cursor.getInt(3);
                user.mUserTypeName = cursor.getString(4);
            }
            cursor.close();
        }
        return user;
    }

    /**
     * The signed-in user; an empty user while nobody is signed in.
     */
    public static AccountUser getSelf() {
        return query("current = 1");
    }

    public static AccountUser getUser(String apiUserId) {
        return query("api_id = ?", apiUserId);
    }

    /**
     * Keeps the first and last character, e.g. "jsmith" becomes "j****h".
     */
    public static String obscureUsername(String username) {
        if (username == null || username.length() < 3) {
            return username;
        }
        final StringBuilder builder = new StringBuilder().append(username.charAt(0));
        // Starting at 2 writes length minus 2 stars between the kept characters, e.g. "abc"
        // becomes "a*c"; names under 3 characters are returned unchanged.
        for (int i = 2; i < username.length(); i++) {
            builder.append('*');
        }
        return builder.append(username.charAt(username.length() - 1)).toString();
    }

    public String getApiUserId() {
        return mApiUserId;
    }

    public String getDealerId() {
        return mDealerId;
    }

    public String getParentId() {
        return mParentId;
    }

    /**
     * Compares the whole value, not a bit: 96 is 32 plus 64, so an owner also counts as an account
     * user, while 352 (96 plus the PIN-only bit) is not an owner.
     */
    public boolean isAccountOwner() {
        return mUserType == 96;
    }

    public boolean isAccountUser() {
        return (mUserType & 32) == 32;
    }

    /**
     * The account-user bit wins: type 64 is a sub-user, but 96 is not, because its 32 bit is set.
     */
    public boolean isSubUser() {
        return !isAccountUser() && (mUserType & 64) == 64;
    }

    public boolean isPinOnlyUser() {
        return (mUserType & 256) == 256;
    }

    /**
     * The comparison ignores case, so "Dealer" also qualifies; an empty user has a null name and
     * gets false.
     */
    public boolean canImpersonate() {
        return "dealer".equalsIgnoreCase(mUserTypeName);
    }
}
