/*
 * Wraps an ArrayList of strings with chained add calls, storing int values as decimal text.
 * Entries are read back by index as strings or as parsed ints.
 */
package com.ralverio.companionutil;

import java.util.ArrayList;

/** @hide */
public class CompanionUtilStringArray {
    private ArrayList<String> values = new ArrayList<String>();

    CompanionUtilStringArray() {
    }

    /**
     * A null array throws NullPointerException; elements are copied in order, nulls included.
     */
    CompanionUtilStringArray(String[] strArray) {
        for (int i = 0; i < strArray.length; i++) {
            this.values.add(strArray[i]);
        }
    }

    CompanionUtilStringArray add(int value) {
        values.add(Integer.toString(value));
        return CompanionUtilStringArray.this;
    }

    CompanionUtilStringArray add(String value) {
        values.add(value);
        return CompanionUtilStringArray.this;
    }

    String get(int index) {
        return values.get(index);
    }

    /**
     * Returns the backing list itself, so changes made through it show up in this object.
     */
    ArrayList<String> get() {
        return values;
    }

    int getInt(int index) {
        return Integer.parseInt(values.get(index));
    }

    /**
     * Needs at least five entries, with the fourth and fifth numeric. Fewer entries throw
     * IndexOutOfBoundsException, and non-numeric text throws NumberFormatException.
     */
    CompanionUtilServerData getServerData() {
        return new CompanionUtilServerData(
                get(0),
                get(1),
                get(2),
                getInt(3),
                getInt(4));
    }

    boolean isEmpty() {
        return values.isEmpty();
    }

    String [] toArray() {
        return values.toArray(new String [0]);
    }
}
