// Stand-in for the Adobe AIR runtime's Java API: only what this extension and its example call.
package com.adobe.fre;

public class FREWrongThreadException extends Exception {
}
