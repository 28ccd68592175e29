/*
 * Locates a "VerificationData" folder under the app cache and deletes stored label image results
 * from it. It can delete either the files named by one session's info records or every plain file
 * in the folder. All methods are static and take the folder explicitly, so callers pass the File
 * returned by initializeCacheDir to the delete methods.
 */
package com.hp.esupplies.copyprotection.validation;

import android.content.Context;

import java.io.File;
import java.util.Collection;

public class LabelImageHolderVariant {

	public static File initializeCacheDir(Context aContext) {
	    File theCache = aContext.getCacheDir();
	    // Only builds the path; the folder is not created here, so it may not exist yet.
	    File ffStorageDir = new File(theCache, "VerificationData");
	    
	    return ffStorageDir;
	}

	/**
	 * Удаляет все результаты указанной сессии
	 *
	 * @param fStorageDir   каталог
	 * @param theInfoList   список результатов сессии
	 */
	public static void deleteSessionResults(File fStorageDir, Collection<LabelImageHolder.LabelImageInfo> theInfoList) {

	    // Names are resolved relative to fStorageDir; null names, missing files and directories
	    // are skipped, and failed deletes are ignored.
	    for (LabelImageHolder.LabelImageInfo theInfo : theInfoList) {
	        if (theInfo.imageDataFile != null) {
	            File theFile = new File(fStorageDir, theInfo.imageDataFile);
	            if (theFile.exists() && !theFile.isDirectory()) {
	                theFile.delete();
	            }
	        }
	        
	        if (theInfo.imageInfoFile != null) {
	            File theFile = new File(fStorageDir, theInfo.imageInfoFile);
	            if (theFile.exists() && !theFile.isDirectory()) {
	                theFile.delete();
	            }
	        }
	    }
	}

	/**
	 * Позволяет очистить каталог от всех результатов
	 *
	 * @param fStorageDir   каталог
	 */
	public static void deleteAllResults(File fStorageDir) {
	    // listFiles returns null when the folder is absent, which leaves nothing to delete;
	    // subfolders are not entered.
	    File[] theFiles = fStorageDir.listFiles();
	    if (theFiles != null) {
	        for (File theFile : theFiles) {
	            if (theFile.exists() && !theFile.isDirectory()) {
	                theFile.delete();
	            }
	        }
	    }
	}
}
