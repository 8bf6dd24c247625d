package com.pridalor.sdk.db;

/**
 * A class whose rows DatabaseManager keeps: its table is named after the class, with a text column
 * for each public field; the first field is the key.
 */
public interface Persistable {
}
