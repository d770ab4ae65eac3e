/*
 * Contract for handing an ActiveMessage to a component that sends it.
 */
package com.lorvinex.message;

public interface IActiveMessageSend {
    void send(ActiveMessage activeMessage);
}
