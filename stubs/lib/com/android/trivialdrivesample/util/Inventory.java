/*
 * Stand-in for Google Play billing (the TrivialDrive sample's com.android.trivialdrivesample.util, not available):
 * the items the user owns. The stand-in's Google Play account owns nothing.
 */
package com.android.trivialdrivesample.util;

public class Inventory {

    /* the owned, not yet consumed purchase of sku, or null */
    public Purchase getPurchase(String sku) {
        // Always null for any sku, unlike the TrivialDrive Inventory, which returns the stored
        // purchase of that sku.
        return null;
    }
}
