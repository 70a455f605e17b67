/*
 * Mail account settings: receive and send protocol settings plus a server timeout.
 */
package com.calnobex.commons.io.email.data;

public interface IMailBoxSettings {

    IProtocolSettingsTO getReceiveProtocolSettings();

    IProtocolSettingsTO getSendProtocolSettings();

    // in seconds
    int getServerTimeout();
}
