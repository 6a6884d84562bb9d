package com.welrivex.code.jtipc;

/** This class wraps the return type from recvfrom for the TipcSocket class */
public class TipcRetInfo {

    /** the size in bytes of the message */
    private int size;

    /** the instance type of the received message */
    private int type;

    /** the instance of the received message */
    private int instance;

    /** returns the size in bytes of the message */
    public int getMsgSize()
    {
        // No Java code assigns size, type or instance, so these getters return whatever values the
        // object was created with.
        return size;
    }

    /** returns the instance type */
    public int getInstanceType()
    {
        return type;
    }

    /** returns the instance */
    public int getInstance()
    {
        return instance;
    }
}
