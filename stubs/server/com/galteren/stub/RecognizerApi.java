/*
 * Part of the stand-in server of stubs/, a replacement of the app's back end for this machine.
 * RecognizerApi: the speech recognizer.
 */
package com.galteren.stub;

final class RecognizerApi
{
    static void register(StubServer s) {}
}
