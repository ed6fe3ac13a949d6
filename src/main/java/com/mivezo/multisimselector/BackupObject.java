package com.mivezo.multisimselector;

/**
 * A name, value and type triple; value is held as a plain Object.
 */
public class BackupObject {
    public String name;
    public Object value;
    public String type;
}
