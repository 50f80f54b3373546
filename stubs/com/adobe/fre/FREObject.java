// Stand-in for the Adobe AIR runtime's Java API: only what this extension and its example call.
package com.adobe.fre;

public class FREObject {
    private final String value;

    private FREObject(String value) {
        this.value = value;
    }

    public static FREObject newObject(String value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    /** Read by the host, as the AIR app reads the answer. */
    public String getAsString() {
        // Adobe's getAsString declares checked exceptions; this declares none.
        return value;
    }
}
