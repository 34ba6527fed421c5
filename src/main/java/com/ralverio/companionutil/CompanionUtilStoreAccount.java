/*
 * Holds the signed-in account, pass code and PIN code in one lazily created process-wide instance.
 * The account starts as an empty CompanionUtilAccount and the codes as empty strings, and clear
 * restores those values. The getters read fields of whatever account is currently held.
 */
package com.ralverio.companionutil;

import com.ralverio.companionutil.web.CompanionUtilAccount;

/** @hide */
public class CompanionUtilStoreAccount {
    private static CompanionUtilStoreAccount instance = null;

    /** アカウント */
    private CompanionUtilAccount account = new CompanionUtilAccount();
    /** パスコード */
    private String passCode = "";
    /** PINコード */
    private String pinCode = "";

    private CompanionUtilStoreAccount() {}

    public static CompanionUtilStoreAccount getInstance() {
        if (instance == null) {
            instance = new CompanionUtilStoreAccount();
        }
        return instance;
    }

    protected void clear() {
        account = new CompanionUtilAccount();
        passCode = "";
        pinCode = "";
    }

    protected String getAccountId() {
        return account.accountId;
    }

    public String getOnlineId() {
        return account.onlineId;
    }

    protected String getPassCode() {
        return passCode;
    }

    protected String getPinCode() {
        return pinCode;
    }

    protected String getmAccountId() {
        return account.mAccountId;
    }

    /**
     * A null argument stores a fresh empty account, so the getters never see a null account;
     * otherwise the result of clone() is stored rather than the argument itself.
     */
    protected void setAccount(CompanionUtilAccount account) {
        if (account == null) {
            this.account = new CompanionUtilAccount();
        } else {
            this.account = account.clone();
        }
    }

    /**
     * Codes are stored as given, null included, and the getters return them unchanged.
     */
    protected void setPassCode(String passCode) {
        this.passCode = passCode;
    }

    protected void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }
}
