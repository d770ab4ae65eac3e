/*
 * Lets callers supply their own ActiveMessage objects for decoded frames.
 */
package com.lorvinex.message;

public interface IActiveMessageFactory {
    public ActiveMessage getMessage(int dst, int type, int src, int group, byte[] data) throws ClassNotFoundException;
}
