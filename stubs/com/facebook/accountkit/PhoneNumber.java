// Stand-in for Facebook Account Kit (phone sign-in service, shut down): an international number.
package com.facebook.accountkit;

public class PhoneNumber {
    private final String countryCode;
    private final String phoneNumber;

    public PhoneNumber(String countryCode, String phoneNumber) {
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
    }

    /** The number with its country code, e.g. "+60123456789". */
    public String getRawPhoneNumber() {
        return "+" + countryCode + phoneNumber;
    }

    @Override
    public String toString() {
        return getRawPhoneNumber();
    }
}
