/*
 * Holds two public static int values that, being non-final, any code can reassign.
 */
package com.jalvirix.librarydb;

public abstract class ResIds {
    public static int labelRes = 2131689727;
    public static int hintRes = 2131689728;
}
