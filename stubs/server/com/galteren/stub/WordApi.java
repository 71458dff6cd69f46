/*
 * Part of the stand-in server of stubs/, a replacement of the app's back end for this machine.
 * WordApi: word states, events.
 */
package com.galteren.stub;

final class WordApi
{
    static void register(StubServer s) {}
}
