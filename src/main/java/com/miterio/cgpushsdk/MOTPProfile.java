package com.miterio.cgpushsdk;

/**
 * A profile registered for mOTP.
 */
public class MOTPProfile extends Profile {
    public String account;
    public String sn;

    /**
     * Gets the registered account.
     *
     * @return The registered account.
     */
    public String getAccount() {
        return account;
    }
    /**
     * Gets the registered sn.
     *
     * @return The registered sn.
     */
    public String getSn() {
        return sn;
    }
    /**
     * Sets the registered account.
     *
     * @param account The registered account.
     */
    public void setAccount(String account) {
        this.account = account;
    }
    /**
     * Sets the registered sn.
     *
     * @param sn The registered sn.
     */
    public void setSn(String sn) {
        this.sn = sn;
    }
}
