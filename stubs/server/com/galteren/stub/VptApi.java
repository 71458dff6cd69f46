/*
 * Part of the stand-in server of stubs/, a replacement of the app's back end for this machine.
 * VptApi: the level-check page.
 */
package com.galteren.stub;

final class VptApi
{
    static void register(StubServer s) {}
}
