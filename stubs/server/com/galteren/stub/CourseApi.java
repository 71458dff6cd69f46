/*
 * Part of the stand-in server of stubs/, a replacement of the app's back end for this machine.
 * CourseApi: classes, courses, units, activities, vocabulary quizzes, assessment band.
 */
package com.galteren.stub;

final class CourseApi
{
    static void register(StubServer s) {}
}
