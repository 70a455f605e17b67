/*
 * Connection settings for one mail protocol: server, credentials, and security and authentication
 * flags.
 */
package com.calnobex.commons.io.email.data;

public interface IProtocolSettingsTO {

    String getHost();

    int getPort();

    String getUsername();

    String getPassword();

    boolean isUseSSL();

    boolean isUseSTARTTLS();

    boolean isRequireAuth();

    boolean isUsePOP3Settings();
}
