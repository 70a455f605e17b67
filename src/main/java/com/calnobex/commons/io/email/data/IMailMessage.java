/*
 * A JavaMail message bundled with its CC and BCC address strings.
 */
package com.calnobex.commons.io.email.data;

import javax.mail.Message;

public interface IMailMessage {

    Message getMessage();

    String getCC();

    String getBCC();
}
