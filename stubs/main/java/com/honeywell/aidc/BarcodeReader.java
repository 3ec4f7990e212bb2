// Stand-in for the BarcodeReader class of Honeywell's scanner SDK, which no registry serves:
// the plugin only names its type, so it is empty.
package com.honeywell.aidc;

public class BarcodeReader {
}
