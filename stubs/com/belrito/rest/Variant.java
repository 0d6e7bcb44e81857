// Stand-in for the maker's XSI client SDK (REST layer): a result value of any kind.
package com.belrito.rest;

public class Variant {
    private final Object value;

    public Variant(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
