/*
 * Stand-in for the application server's client API (the server itself cannot be had here): only
 * the members that the admin tools and the stand-in server (stubs.appserver) call.
 */
package com.watchmark.common.exception;

/**
 * An error a user can cause, carried to the client with a plain message.
 */
public class LocalizedException extends Exception
{
    public LocalizedException(String message)
    {
        super(message);
    }
}
