/*
 * JavaMail authenticator that answers every credential request with the fixed user and password
 * given at construction.
 */
package com.calnobex.commons.io.email.util;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class MyPasswordAuthenticator extends Authenticator {

    private final String user;
    private final String password;

    public MyPasswordAuthenticator(String user, String password) {
        this.user = user;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(user, password);
    }
}
