/*
 * Declares no members, so an instance carries nothing beyond its type.
 */
package com.mivezo.multisimselector;

public class RuleObjectSeperator {
}
