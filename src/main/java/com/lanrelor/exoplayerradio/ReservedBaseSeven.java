/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.lanrelor.exoplayerradio;

public abstract class ReservedBaseSeven {
}
