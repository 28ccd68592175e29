/*
 * Keeps a FIFO list of elements in memory and mirrors it on disk as one Gson JSON file per
 * element, in a folder under the app's internal files directory. push appends to the list and
 * writes a file, pop removes the head and deletes a file, and load rebuilds the list from the
 * folder. Files are named from the element's hashCode, so equal elements share one name series.
 * The list and the disk stay in step only through these methods. load must run before the
 * in-memory view reflects elements stored in earlier sessions.
 */
package com.hp.esupplies.rulesengine;

import android.content.Context;

import com.dalmelia.util.IOUtils;
import com.dalmelia.util.L;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A persistent queue: each element is stored as a JSON file in a folder of the internal storage.
 *
 * @param <T> type of the queued elements
 */
public class PersistentQueue<T> {
    private static final L sLog = new L(PersistentQueue.class, 3);
    private final Context mCtx;
    private final String mRootFolder;
    private final Class<T> mTypeClass;

    /**
     * Synchronized, so each single list call is atomic across threads; compound steps such as
     * pop's get followed by remove are not one atomic step.
     */
    private final List<T> mDataList = Collections.synchronizedList(new ArrayList<T>());
    private boolean isLoaded = false;

    public PersistentQueue(Context ctx, String aRootFolder, Class<T> aTypeClass){
        mCtx = ctx;
        mRootFolder = aRootFolder;
        mTypeClass = aTypeClass;
    }
    
    public boolean isLoaded(){
        return this.isLoaded;
    }

    /**
     * Must be called on non UI thread
     */
    public void load(){
        File qfile = objectFolder(mCtx);
        File[] items = qfile.listFiles();
        // Clearing first means a second load replaces the list rather than duplicating it. The
        // order comes from File.listFiles, which promises no order, so reloaded elements need not
        // follow push order.
        mDataList.clear();
        sLog.d("Loading stored files");
        if (items != null) {
            for (File qitem : items) {
                FileReader fr = null;
                Gson gson = new Gson();
                try {
                    fr = new FileReader(qitem);
                    T obj = gson.fromJson(fr, mTypeClass);
                    // Gson yields null for an empty file; such files are skipped but left on disk.
                    if (obj != null) {
                        mDataList.add(obj);
                    }
                    sLog.d("object read " + obj);
                } catch (FileNotFoundException e) {
                    L.E(this, "exception loading " + qitem.getName(), e);
                } catch (JsonParseException e) {
                    L.E(this, "exception loading " + qitem.getName(), e);
                } catch (IOException e) {
                    L.E(this, "exception loading " + qitem.getName(), e);
                    e.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(fr);
                }
            }
        }
        this.isLoaded = true;
    }

    public boolean isEmpty(){
        return mDataList.isEmpty();
    }

    public T pop() {
        T data = null;
        if (!mDataList.isEmpty()) {
            data = mDataList.get(0);
            sLog.d("pop object " + data);
            mDataList.remove(data);
            removePersistently(data);
        }
        return data;
    }

	private void removePersistently(T obj) {
    	int count = fileCount(obj);
    	if (count > 0) {
    	    // Deletes the highest-numbered file of the series, which keeps names contiguous for
    	    // fileCount: with files 42, 42_1 and 42_2 (count 3) it deletes 42_2.
    	    fileFor(obj, count - 1).delete();
    	}
	}

	public T peak() {
        T data = null;
        if (!mDataList.isEmpty()) {
            data = mDataList.get(0);
            sLog.d("peek object " + data);
        }
        return data;
    }

    public T push(T obj) {
        mDataList.add(obj);
        sLog.d("push object " + obj);
        savePersistently(obj);
        return obj;
    }

    private void savePersistently(T obj) {
    	FileOutputStream fout = null;
    	// Equal elements get their own files: the next one free.
    	File obj_f = fileFor(obj, fileCount(obj));
    	
        try {
            obj_f.createNewFile();
            fout = new FileOutputStream(obj_f);
            Gson gson = new Gson();
            String objectDataStr = gson.toJson(obj);

            sLog.d("saving data" + objectDataStr + " in file " + obj_f.getAbsolutePath());
            fout.write(objectDataStr.getBytes("UTF-8"));
            fout.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }finally{
            IOUtils.closeQuietly(fout);
        }
	}

	/**
	 * The index-th file of the elements equal to obj: the hash, then hash_1, hash_2 and so on.
	 */
	private File fileFor(T obj, int index) {
        return new File(objectFolder(mCtx), index == 0 ? "" + obj.hashCode() : obj.hashCode() + "_" + index);
    }

	/**
	 * How many files the elements equal to obj hold on disk.
	 */
	private int fileCount(T obj) {
        int count = 0;
        // Stops at the first missing index, so a gap (42 and 42_2 present, 42_1 absent) yields 1.
        while (fileFor(obj, count).exists()) {
            count++;
        }
        return count;
    }

    private File objectFolder(Context ctx){
        File internalStorage = ctx.getFilesDir();
        File qfile = new File(internalStorage, mRootFolder);
        // Created on every access, so callers need not create the folder themselves; if mkdirs
        // fails, the problem shows up later as a null listing or a write error.
        if (!qfile.exists()) {
            qfile.mkdirs();
        }
        return qfile;
    }

    public int size(){
    	return mDataList.size();
    }
}
