/*
 * Part of the stand-in server of stubs/, a replacement of the app's back end for this machine.
 * DialogApi: dialogs, lines, words, topics, open endpoint.
 */
package com.galteren.stub;

final class DialogApi
{
    static void register(StubServer s) {}
}
