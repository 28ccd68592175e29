/*
 * Persists NetworkPrinter objects as Java-serialized files in the app's private storage, one per
 * printer, named from its id plus ".localprinter", with a separate per-locale file for the last
 * used printer. The instance side keeps a lazily loaded in-memory list: readStoredPrinters fills
 * it from disk once, and storePrinter and removePrinterStorage keep it in step with the files they
 * write or delete. Read and write failures are logged and yield null or no change.
 */
package com.hp.esupplies.localPrintersBrowser.printersManager;

import android.content.Context;

import com.dalmelia.util.L;
import com.hp.esupplies.information.SettingsManager;
import com.hp.esupplies.tools.debugSupport.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public class NetworkPrintersStorage {

	private static final String kPRINTER_FILE_EXT = ".localprinter";
    /**
     * With locale "en_US" this gives "LastUsedLocalPrinter_en_US.localprinter_"; the trailing
     * underscore keeps this file from ending in ".localprinter", so readStoredPrinters never lists
     * it.
     */
    private static final String kLAST_USED_PRINTER_NAME_FORMAT = "LastUsedLocalPrinter_%s.localprinter_";

    /**
     * Shared instance whose cache is the one readStoredPrinter and storePrinter consult.
     */
    public final static NetworkPrintersStorage defaultStorage = new NetworkPrintersStorage();

    /**
     * Null until readStoredPrinters first runs with a context; from then on it is the cache that
     * all instance methods read and edit.
     */
    private LinkedList<NetworkPrinter> fStoredPrinters = null;

	public static final NetworkPrinter getLastUsedPrinter(final Context aContext) {		
		return  aContext == null ? null : NetworkPrintersStorage.readPrinter(aContext, getLastUsedPrinterName());
	}

    public static final void setLastUsedPrinter(final Context aContext, final NetworkPrinter aPrinter) {
        if( aContext != null ) {
            if( aPrinter != null )
            	storePrinter(aContext, aPrinter, getLastUsedPrinterName());
            else
            	aContext.deleteFile(getLastUsedPrinterName());
        }
    }

    /**
     * The name depends on the current locale, so changing the locale points to a different
     * last-used file.
     */
    private static final String getLastUsedPrinterName() {
    	final String theLocale = SettingsManager.defaultManager.getLocale();
        final String theName = String.format(kLAST_USED_PRINTER_NAME_FORMAT, theLocale);

        return theName;
    }
    
	/**
	 * A null aFileName falls back to the id-based name; write errors are only logged, so callers
	 * cannot tell whether the file exists.
	 */
	private static void storePrinter(final Context aContext, final NetworkPrinter aPrinter, final String aFileName) {
    	if( aContext != null && aPrinter != null ) {
			final String theId = aPrinter.getId();
			
			if( theId != null ) {
                final String theFileName = aFileName != null ? aFileName : theId + kPRINTER_FILE_EXT;
	            FileOutputStream theFile = null;
	            ObjectOutputStream thePrinterStream = null;
	
	            try {
	            	theFile = aContext.openFileOutput(theFileName, Context.MODE_PRIVATE);
	            	thePrinterStream = new ObjectOutputStream(theFile);

                    thePrinterStream.writeObject(aPrinter);
                } catch( final Exception anException ) {
                    L.E(NetworkPrintersStorage.class, "Error writing printer object", anException);
                } finally {
	            	// Closing the object stream also closes the file stream beneath it; the file
	            	// is closed directly only when the object stream could not be created.
	            	if( thePrinterStream != null ) {
		            	try {
		            		thePrinterStream.close();
			            } catch( final IOException e2 ) {
                            L.E(NetworkPrintersStorage.class, "Error clsing stream ", e2);
			            }
                    } else if( theFile != null ) {
                        try {
                            theFile.close();
                        } catch( final IOException e2 ) {
                            L.E(NetworkPrintersStorage.class, "Error clsing stream ", e2);
                        }
                    }
	            }
			}
		}
	}
	
	/**
	 * Any failure, including a missing file or a class mismatch on reading, is traced and gives
	 * null.
	 */
	private static NetworkPrinter readPrinter(final Context aContext, final String aFileName) {
        NetworkPrinter thePrinter = null;
        FileInputStream theFile = null;
        ObjectInputStream thePrinterStream = null;

        try {
        	theFile = aContext.openFileInput(aFileName);

            thePrinterStream = new ObjectInputStream(theFile);
            thePrinter = (NetworkPrinter)thePrinterStream.readObject();
        } catch( final Exception e ) {
        	Logger.trace("Error restoring printer", e);
        } finally {
        	try {
        		if( thePrinterStream != null )
            		thePrinterStream.close();
        		else if( theFile != null )
        			theFile.close();
            } catch( final IOException e2 ) {}
        }
		
		return thePrinter;
	}
	
	/**
	 * The cache is created before the directory is listed, so a null listing leaves an empty cache
	 * that later calls reuse without rescanning; a null context before loading adds nothing.
	 */
	public synchronized void readStoredPrinters(final Context aContext, final Collection<? super NetworkPrinter> aPrintersList) {
		final LinkedList<NetworkPrinter> theStoredPrinters;
		
		if( fStoredPrinters == null ) {
			if( aContext == null )
				return;
			
			theStoredPrinters = fStoredPrinters = new LinkedList<NetworkPrinter>();
		
			final String[] theFiles = aContext.fileList();
			
			if( theFiles == null )
				return;
			
			for( String theFileName: theFiles) {
				if( theFileName.endsWith(kPRINTER_FILE_EXT) ) {
					final NetworkPrinter thePrinter = readPrinter(aContext, theFileName);
					
					if(  thePrinter != null )
						theStoredPrinters.add(thePrinter);
				}
			}
		} else
			theStoredPrinters = fStoredPrinters;
		
		if( aPrintersList != null )
			aPrintersList.addAll(theStoredPrinters);
	}
	
	/**
	 * Triggers the one-time load, then does a linear search by id; it returns null for a null id
	 * or when the cache could not be loaded.
	 */
	public NetworkPrinter readStoredPrinter(final Context aContext, final String aPrinterId) {
		NetworkPrinter theResult = null;
		
		if( aPrinterId != null ) {
			readStoredPrinters(aContext, null);
			
			if( fStoredPrinters != null ) {		
				for(NetworkPrinter thePrinter: fStoredPrinters) {
					if( aPrinterId.equals(thePrinter.getId()) ) {
						theResult = thePrinter;
						break;
					}
				}
			}
		}
		
		return theResult;
	}
	
	/**
	 * The file is always written for a non-null id, but the cache is updated and the printer
	 * returned only if the cache is already loaded; otherwise the result is null.
	 */
	public NetworkPrinter storePrinter(final Context aContext, final NetworkPrinter aPrinter) {
		NetworkPrinter theResult;
		final String theId = aPrinter != null ? aPrinter.getId() : null;
		
		if( theId == null )
			theResult = null;
		else {
			storePrinter(aContext, aPrinter, null);
			
			if( fStoredPrinters != null ) {
				theResult = aPrinter;
				
				boolean theInsertFlag = true;

				for(Iterator<NetworkPrinter> theIterator = fStoredPrinters.iterator(); theIterator.hasNext();) {
					NetworkPrinter thePrinter = theIterator.next();
					
					// If the same instance is already cached nothing is inserted; another instance
					// with the same id is removed, and the new one is appended.
					if( thePrinter == theResult ) {
						theInsertFlag = false;
						break;
					} else if( theId.equals(thePrinter.getId()) ) {
						theIterator.remove();
						break;
					}
				}

				if( theInsertFlag )
					fStoredPrinters.add(aPrinter);
			} else
				theResult = null;
		}
		
		return theResult;
	}
	
	/**
	 * A null or empty id is ignored; otherwise the id's cache entry and its ".localprinter" file
	 * are removed, and deleting a missing file is harmless.
	 */
	public void removePrinterStorage(final String aPrinterId, final Context aContext) {
		if( aPrinterId != null && aPrinterId.length() != 0 ) {
			if( fStoredPrinters != null ) {
				for(Iterator<NetworkPrinter> theIterator = fStoredPrinters.iterator(); theIterator.hasNext();) {
					NetworkPrinter thePrinter = theIterator.next();
					
					if( aPrinterId.equals(thePrinter.getId()) ) {
						theIterator.remove();
						break;
					}
				}
			}

			if( aContext != null ) {
				final String theFileName = aPrinterId + kPRINTER_FILE_EXT;
				
				aContext.deleteFile(theFileName);
			}
		}
	}
}
