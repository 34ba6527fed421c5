package com.ralverio.companionutil.web;

/** @hide
 * The signed-in user's account as the account server gives it.
 */
public class CompanionUtilAccount implements Cloneable {
    public String accountId = "";
    public String onlineId = "";
    public String mAccountId = "";

    @Override
    public CompanionUtilAccount clone() {
        try {
            return (CompanionUtilAccount) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
