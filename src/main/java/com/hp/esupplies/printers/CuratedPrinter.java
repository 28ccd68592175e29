/*
 * A user's saved printer, tying a local network printer and/or a catalog entry (by SKU) to user
 * settings: friendly name, LOI flag and replenishment program. Identity is mId alone, taken from
 * the network printer's id or the catalog SKU, and equals/hashCode compare only it. save() stores
 * the network printer in NetworkPrintersStorage and writes the other fields as JSON; load() parses
 * that JSON, re-reads the network printer by id and resolves the catalog printer from the stored
 * SKU through the Sure service. Display getters prefer catalog data and fall back to the network
 * printer.
 */
package com.hp.esupplies.printers;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.dalmelia.util.L;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.localPrintersBrowser.INetworkPrinter;
import com.hp.esupplies.localPrintersBrowser.printersManager.NetworkPrinter;
import com.hp.esupplies.localPrintersBrowser.printersManager.NetworkPrintersStorage;
import com.hp.esupplies.network.CatalogPrinter;
import com.hp.esupplies.supplyState.SuppliesState;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

public class CuratedPrinter {

    private CatalogPrinter mCatalogPrinter;
    private NetworkPrinter mNetworkPrinter;
    private String mFriendlyName;
    /**
     * Kept apart from mCatalogPrinter so the catalog entry can be looked up again after load.
     */
    private String mAssocSku;
    private String mId;
    /**
     * parse starts from a fresh instance, so JSON without loiEnabled keeps this default.
     */
    private boolean mLOIEnabled = true; // true is default
    private String mReplenishmentProgram = "";

    public CuratedPrinter(INetworkPrinter network) {
        this.mId = network.getId();
        // Only NetworkPrinter instances pass this cast; any other INetworkPrinter throws
        // ClassCastException.
        this.mNetworkPrinter = (NetworkPrinter) network; // fixme handle other cases
    }

    /**
     * Catalog-only printer: the id is the SKU and mNetworkPrinter stays null, so isNetworkBacked()
     * is false.
     */
    public CuratedPrinter(CatalogPrinter printer) {
        this.mId = printer.sku();
        this.assoc(printer);
    }

    private CuratedPrinter() {
    }

    /**
     * Any exception during parsing or lookup is printed and null is returned, so callers must
     * check for null; JSON.parse closes the stream.
     */
    public static CuratedPrinter load(Context ctx, FileInputStream fis) {
        CuratedPrinter printer = null;
        try {
            printer = JSON.parse(fis);
            printer.mNetworkPrinter = NetworkPrintersStorage.defaultStorage.readStoredPrinter(ctx, printer.mId); // fixme handle other cases

            // Per ISureService, printerBySku may block and returns null when no printer matches,
            // so mCatalogPrinter can be null after load.
            printer.mCatalogPrinter = AppServices.i().getSureService().printerBySku(printer.mAssocSku);
            L.I(CuratedPrinter.class, "Loaded CP with id " + printer.mId + "," + printer.mCatalogPrinter);

        } catch (Exception e) {
            e.printStackTrace();
            printer = null;
        }
        return printer;
    }

    public String getId() {
        return mId;
    }

    public String friendlyName() {
        return mFriendlyName;
    }

    public String displayName() {
        // Example: with no catalog printer but a network printer, the model name is shown; with
        // neither, "?".
        return mCatalogPrinter != null ? mCatalogPrinter.displayName() : (mNetworkPrinter != null ? mNetworkPrinter.getModelName() : "?");
    }

    public URL imageUrl() {
        return mCatalogPrinter != null ? mCatalogPrinter.bigImageUrl() : null;
    }

    public String getPartNumber() {
        return mCatalogPrinter != null ? mCatalogPrinter.sku() : (mNetworkPrinter != null ? mNetworkPrinter.getPartNumber() : null);
    }

    public SuppliesState getLastSuppliesState() {
        return mNetworkPrinter != null ? mNetworkPrinter.getLastSuppliesState() : null;
    }

    public boolean isLOIEnabled() {
        return mLOIEnabled;
    }

    public CuratedPrinter setLOIEnabled(final boolean newValue) {
        if (newValue != mLOIEnabled)
            this.mLOIEnabled = newValue;

        return this;

    }

    /**
     * @return partner specific replenishment program, if any.
     */
    public String replenishmentProgram() {
        return mReplenishmentProgram;
    }

    public CuratedPrinter setReplenishmentProgram(String mReplenishmentProgram) {
        this.mReplenishmentProgram = mReplenishmentProgram;
        return this;
    }

    public boolean isNetworkBacked() {
        return mNetworkPrinter != null;
    }

    public INetworkPrinter getNetworkPrinter() {
        return mNetworkPrinter;
    }

    /**
     * The argument must be non-null because its sku() is read at once; the old association is
     * replaced.
     */
    public CuratedPrinter assoc(CatalogPrinter catalogPrinter) {
        this.mCatalogPrinter = catalogPrinter;
        this.mAssocSku = catalogPrinter.sku();
        return this;
    }

    public CuratedPrinter setFriendlyName(String newname) {
        this.mFriendlyName = newname;
        return this;
    }

    public CatalogPrinter getCatalogPrinter() {
        return mCatalogPrinter;
    }

    /**
     * The network printer is stored before the JSON; an exception is only printed, so the store
     * may succeed while the JSON write fails.
     */
    public void save(Context ctx, FileOutputStream fis) {
        try {
            NetworkPrintersStorage.defaultStorage.storePrinter(ctx, mNetworkPrinter);
            JSON.serialize(this, fis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CuratedPrinter that = (CuratedPrinter) o;

        // Two instances with the same id are equal even if names, LOI flag or program differ.
        return mId.equals(that.mId);

    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    private static class JSON {
        private static final String FIELD_ID = "id";
        private static final String FIELD_ASSOC = "assoc";
        private static final String FIELD_FRIENDLY = "friendlyName";
        private static final String FIELD_LOI = "loiEnabled";
        private static final String PRINTER_REPLENISHMENT_PROGRAM = "PrinterReplenishmentProgram";

        /**
         * Keys may come in any order; absent keys keep constructor defaults, and id and the
         * replenishment program are read with nextString, so they must be strings.
         */
        private static CuratedPrinter parse(JsonReader reader) throws IOException {
            CuratedPrinter toret = new CuratedPrinter();

            reader.beginObject();

            while (reader.hasNext()) {
                String name = reader.nextName();
                if (FIELD_ID.equals(name)) {
                    toret.mId = reader.nextString();
                } else if (FIELD_ASSOC.equals(name)) {
                    toret.mAssocSku = nextStringOrNull(reader);
                } else if (FIELD_FRIENDLY.equals(name)) {
                    toret.mFriendlyName = nextStringOrNull(reader);
                } else if (FIELD_LOI.equals(name)) {
                    toret.mLOIEnabled = reader.nextBoolean();
                } else if (PRINTER_REPLENISHMENT_PROGRAM.equals(name)) {
                    toret.mReplenishmentProgram = reader.nextString();
                }
            }

            reader.endObject();

            return toret;
        }

        private static String nextStringOrNull(JsonReader reader) throws IOException {
            // JSON null is consumed explicitly so the reader advances and the field becomes null.
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                return null;
            }
            return reader.nextString();
        }

        /**
         * All five keys are written every time; null strings become JSON null, which parse reads
         * back for assoc and friendlyName.
         */
        private static void serialize(CuratedPrinter printer, JsonWriter writer) throws IOException {

            writer.beginObject();

            writer.name(FIELD_ID).value(printer.mId);
            writer.name(FIELD_ASSOC).value(printer.mAssocSku);
            writer.name(FIELD_FRIENDLY).value(printer.mFriendlyName);
            writer.name(FIELD_LOI).value(printer.mLOIEnabled);
            writer.name(PRINTER_REPLENISHMENT_PROGRAM).value(printer.mReplenishmentProgram);

            writer.endObject();

        }

        public static CuratedPrinter parse(InputStream in) throws IOException {
            // Closing the JsonReader closes the reader and the given stream as well.
            JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            try {
                return parse(reader);
            } finally {
                reader.close();
            }
        }

        public static void serialize(CuratedPrinter printer, OutputStream out) throws IOException {
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            try {
                serialize(printer, writer);
            } finally {
                writer.close();
            }
        }
    }
}
