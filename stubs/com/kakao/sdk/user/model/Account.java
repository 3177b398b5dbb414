// Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package com.kakao.sdk.user.model;

/** The Kakao account: a = birthday, b = e-mail, d = phone number (the id used when there is no e-mail). */
public class Account {
    public String birthday;
    public String email;
    public String phoneNumber;
    public Profile profile;
    public Gender gender;

    public String a() {
        return birthday;
    }

    public String b() {
        return email;
    }

    public String d() {
        return phoneNumber;
    }

    public Profile getProfile() {
        return profile;
    }

    public Gender getGender() {
        return gender;
    }
}
