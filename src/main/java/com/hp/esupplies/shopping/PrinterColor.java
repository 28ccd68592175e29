/*
 * Pairs a printer id with a list of ink colors and carries per-entry cart data: the SKU color, the
 * quantity (zero until set) and the compatible supplies. Equality and hashCode use only printerId
 * and color, so changing the mutable fields does not move an instance inside a HashSet or HashMap.
 */
package com.hp.esupplies.shopping;

import android.text.TextUtils;

import com.hp.esupplies.network.CatalogSupply;

import java.util.List;

public class PrinterColor {
    public final String printerId;
    public final List<CatalogSupply.Color> color;

    public CompatibleSupplies comps;

    private String skuColor;

    public String getSkuColor() {
        return skuColor;
    }

    public void setSkuColor(String skuColor) {
        this.skuColor = skuColor;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    private int quantity = 0;

    /**
     * An empty or null printerId and a null color list are rejected with RuntimeException. An
     * empty color list is accepted.
     */
    public PrinterColor(String printerId, List<CatalogSupply.Color> color) {

        if(TextUtils.isEmpty(printerId))
            throw new RuntimeException("PrinterID Null!");
        if(color == null)
            throw new RuntimeException("Color Null!");

        this.printerId = printerId;
        this.color = color;
    }

    @Override public String toString() {
        return "PrinterColor{" + printerId + ", " + color + '}';
    }

    @Override public int hashCode() {
        return printerId.hashCode() + color.hashCode();
    }

    @Override public boolean equals(Object o) {
        boolean z = false;

        if ((o instanceof PrinterColor)) {
            PrinterColor temp = (PrinterColor)o;
            // List equality depends on order, so the same colors in a different order make two
            // instances unequal.
            if ((o == this) || (temp.printerId.equals(printerId) &&
                    temp.color.equals(color))) {
                z = true;
            }
        }
        return z;
    }
}
