/*
 * Mutable holder for a server name and an integer operation type, each written through a setter.
 */
package com.calnobex.commons.io.email.data;

public class MailProgressInfo {

    private String server;
    private int operationType;

    public void setServer(String server) {
        this.server = server;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }
}
