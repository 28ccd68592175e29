/*
 * Runs scans on a device through the SOAP scanner library, using one shared ScanSoap instance kept
 * in a static field. Each static entry point (support check, capabilities, scan job, cancel)
 * creates or reuses that instance, starts one of the inner AsyncTasks, and registers the task with
 * the DevcomService under a fixed key that the task removes again in onPostExecute. Results reach
 * callers on the UI thread, either as Device.RequestCallback messages or as ScanDoneCallback
 * status codes such as -100 started, -102 images returned, -103 cancelled and -104 failed.
 * Cancelling works with a running scan through the static mSoapScanTask and the shared mJobId.
 */
package com.hp.sdd.nerdcomm.devcom2;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.hp.sdd.nerdcomm.devcom.ScanCaps;
import com.hp.sdd.nerdcomm.devcom.Scanner;
import com.hp.sdd.nerdcomm.devcom.SoapScanner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.http.client.ClientProtocolException;

public class ScanSoap extends LEDMBase {

	/**
	 * Shared by every static entry point; the inner tasks reach the DevcomService through it to
	 * unregister themselves when they finish.
	 */
	public static ScanSoap mScanSoap = null;
	public ScanUtilities	mScanUtils = null;
	SoapScanner mSoapScanner;
	private static final String TAG = "SoapScan";
	public Device mCurrentDevice;
	public DevcomService mDevcomService;
	/**
	 * Static so that CancelJobTask can flag and cancel the scan task most recently started by
	 * runScanJob.
	 */
	private static SoapScannerTask mSoapScanTask = null;
	/**
	 * Job id returned by startScan. It is cleared when a scan task starts and when it finishes,
	 * and read by both cancel paths.
	 */
	private String mJobId = null;
	/**
	 * Keys under which running tasks are registered with the DevcomService through setData; each
	 * task removes its own key in onPostExecute.
	 */
	public static final String DEVCOM_SOAP_ASYNC_TASK_SCANJOB ="SoapScanJobsTask";
	public static final String DEVCOM_SOAP_ASYNC_TASK_CAPS ="SoapScanCapsTask";
	public static final String DEVCOM_SOAP_ASYNC_TASK_SUPPORTED ="SoapScanSupportedTask";	
	public static final String DEVCOM_SOAP_ASYNC_TASK_CANCEL ="SoapScanCancelTask";

	
	ScanSoap() {
	}
	
	/**
	 * Rebinds the device and service and builds a new SoapScanner for the device host. If the
	 * constructor throws, the exception is only printed and mSoapScanner stays null, because the
	 * old instance was already dropped. The return value is 0 in every case.
	 */
	int init(Device device, DevcomService devcomService) {
		mCurrentDevice = device;
		mDevcomService = devcomService;
        if (mIsDebuggable) {
        	Log.d(TAG, "init: mCurrentDevice: "+mCurrentDevice.getHost());
        }
        
        try {
			if(mSoapScanner != null){
				mSoapScanner = null;
			}
			mSoapScanner = new SoapScanner(device.deviceHost);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
	

	

    /**
     * Convert the Devcom ScanSettings to a SOAP scan settings bundle.
     * A "Feeder" input source is mapped to "Adf".
     */
    public Bundle convertSettingsToSoapBundle(ScanSettings settings) {
    	// Offsets and sizes are cut to whole numbers by intValue before being stored as floats, so
    	// an offset of 8.5 is sent as 8.0.
    	Bundle scanJobBundle = new Bundle();
    	scanJobBundle.putString("InputSource", settings.inputSource);
    	
    	//since we dont have access to the actual inputSource strings from the device
    	//we are hard coding the ADF type here.
    	if(settings.inputSource.equals("Feeder")){
        	if (mIsDebuggable) {
        		mCurrentDevice.log(Log.DEBUG, TAG, " convertSettingsToSoapBundle comvert feeder to adf");
        	}
    		scanJobBundle.putString("InputSource", "Adf");
    	}
    	
        scanJobBundle.putString("ColorSpace", settings.colorSpace);
        scanJobBundle.putInt("XResolution", settings.xResolution);
        scanJobBundle.putInt("YResolution", settings.yResolution);
        scanJobBundle.putFloat("XStart", settings.xOffset.intValue());
        scanJobBundle.putFloat("YStart", settings.yOffset.intValue());
        scanJobBundle.putFloat("Width", settings.width.intValue());
        scanJobBundle.putFloat("Height", settings.height.intValue());
        scanJobBundle.putBoolean("Preview", settings.preview);
		
		return scanJobBundle;
		
	}
    
	/**
	 * Both branches call init, so the shared instance is always pointed at this device before the
	 * check. With a null host, the caller gets an immediate reply and no task is started.
	 */
	public static void isScanSupported(Device device, DevcomService devcomService, int requestID, Device.RequestCallback callback) {
		if (mIsDebuggableS) {
			device.log(Log.DEBUG, TAG, "isScanSupported host: "+device.getHost());
        }
        if (mIsDebuggableS) {
        	Log.d(TAG, "isScanSupported host: "+device.getHost());
        }
        
        // this task determines if Soap is supported for scanning
        // and reports the yes or no result to the caller.
		if (device.getHost() != null) {
            if (mScanSoap == null) {
            	mScanSoap = new ScanSoap();
            	if (mIsDebuggableS) {
            		Log.d(TAG,"mScanSoap  null; init it.");
            	}
            	mScanSoap.init(device, devcomService);
            } else {
            	if (mIsDebuggableS) {
            		Log.d(TAG,"mScanSoap not null");
            	}
            	mScanSoap.init(device, devcomService);
            }
            // Inner-class tasks are bound to the shared instance, so they use its mSoapScanner and
            // mCurrentDevice.
            ScanStatusTask scanStatusTask = mScanSoap.new ScanStatusTask(callback, requestID); // this task will call the callback which has the messages we need.
        	scanStatusTask.execute();
        	mScanSoap.mDevcomService.setData(DEVCOM_SOAP_ASYNC_TASK_SUPPORTED, scanStatusTask);

		} else {
			Message message;
	        int returnCode = 1;
	        // arg1 of 1 with obj false matches the reply ScanStatusTask sends when the device does
	        // not answer.
	        message = Message.obtain(null,
	                requestID, returnCode, 0, false);
	        callback.requestResult(device, message);
        }
	}

	/**
	 * Unlike isScanSupported, this initialises the shared instance only when none exists, so an
	 * existing instance keeps the device and scanner it was last initialised with.
	 */
	public static void getScanCapabilities(Device device, DevcomService devcomService, int requestID, Device.RequestCallback callback) {
        if (mIsDebuggableS) {
        	device.log(Log.DEBUG, TAG, "SoapScan: getScanCapabilities requested: "+device.getHost());
        }
        if (mScanSoap == null) {
        	mScanSoap = new ScanSoap();
        	mScanSoap.init(device, devcomService);
        }
        SoapCaps soapCaps = mScanSoap.new SoapCaps(callback);
        soapCaps.execute();
        mScanSoap.mDevcomService.setData(DEVCOM_SOAP_ASYNC_TASK_CAPS, soapCaps);

	}

	public static void runScanJob(Device device, DevcomService devcomService, int requestID, ScanSettings settings, Device.RequestCallback callback, ScanSettings.ScanDoneCallback scanDoneCallback) {
		if (mScanSoap == null) {
        	mScanSoap = new ScanSoap();
        	mScanSoap.init(device, devcomService);
		}
		if (mIsDebuggableS) {
			device.log(Log.DEBUG, TAG , "runScanJob: SOAP"+settings.toString());
		}
        // Must run before the task is built, because convertSettingsToSoapBundle reads
        // mCurrentDevice only when logging.
        Bundle scanJobBundle = mScanSoap.convertSettingsToSoapBundle(settings);
        // now pass the settings to the task that will talk to SOAP scanner.
        // and pass the callback context since it was passed in by the caller.
        mSoapScanTask = mScanSoap.new SoapScannerTask(scanDoneCallback);
        mSoapScanTask.execute(scanJobBundle);
        mScanSoap.mDevcomService.setData(DEVCOM_SOAP_ASYNC_TASK_SCANJOB, mSoapScanTask);


	}

	/**
	 * With no shared instance there is nothing to cancel, so only a log line is written and no
	 * callback is made.
	 */
	public static void doCancel(Device device, DevcomService devcomService, int requestId, Device.RequestCallback callback, ScanSettings.ScanDoneCallback scanDoneCallback) {
		if (mScanSoap == null) {
			if (mIsDebuggableS) {
				device.log(Log.DEBUG, TAG , "SoapScan: doCancel but no job to cancel so ignore...:");
			}
		} else {
			if (mIsDebuggableS) {
				device.log(Log.DEBUG, TAG , "SoapScan: doCancel requested");
			}
			CancelJobTask cancelTask = mScanSoap.new CancelJobTask(scanDoneCallback);
	        // The thread pool is used because execute() runs tasks one at a time on AsyncTask's
	        // serial executor, where the cancel would queue behind the running scan task.
	        cancelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	        mScanSoap.mDevcomService.setData(DEVCOM_SOAP_ASYNC_TASK_CANCEL, cancelTask);

		}	
	}

	
	//********************************************************
	// Cancels the running SOAP scan job
	// without blocking the UI
	//*********************************************************
		
	class CancelJobTask extends AsyncTask<Bundle, Void, Boolean> {
		
		/**
		 * Receives the cancelled status once the cancel work is done.
		 */
		ScanSettings.ScanDoneCallback mCallback;

		public CancelJobTask(ScanSettings.ScanDoneCallback callback) {
			mCallback = callback;
		}
	
		       
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		 /* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Boolean doInBackground(Bundle... params) {
			
			   // The flag is set first so that the scan task's own checks, its progress reports
			   // and its final result all switch to -103.
			   if(mSoapScanTask != null){
				   mSoapScanTask.mCancelRequested = true;
				   // While startScan is still pending on a live network, cancel(false) lets that
				   // request finish uninterrupted; otherwise cancel(true) interrupts the scan
				   // thread.
				   if(mSoapScanTask.mWaitingForResponse
						   && NetworkUtilities.isConnectedToWifiOrEthernet(mCurrentDevice.applicationContext)){
	        			if (mIsDebuggable) {
	                		mCurrentDevice.log(Log.DEBUG, TAG, " CancelJobTask:  doInBackground mSoapScanTask.mWaitingForRespons mJobId: " + mJobId);
	                	}
	        			mSoapScanTask.cancel(false);
				   }else{
	        			if (mIsDebuggable) {
	                		mCurrentDevice.log(Log.DEBUG, TAG, " CancelJobTask:  doInBackground !mSoapScanTask.mWaitingForRespons mJobId: " + mJobId);
	                	}
	        			mSoapScanTask.cancel(true);
				   }
				   
				   try {
					   	Bundle scannerBundle = new Bundle();
					   	// mJobId is still null if startScan has not returned yet.
					   	scannerBundle.putString("jobid", mJobId);
					   	//without a network connection we cant do this cancelScan
					   	if (NetworkUtilities.isConnectedToWifiOrEthernet(mCurrentDevice.applicationContext)) {
							mSoapScanner.cancelScan(scannerBundle);
					   	}
					   	//however we still need to set the cancel flag in the library regardless of network state
					   	mSoapScanner.setCancel(true);
				   } catch (ClientProtocolException e) {
					   e.printStackTrace();
				   } catch (IOException e) {
					   e.printStackTrace();
				   }
			   }else{
				   if (mIsDebuggable) {
		        		mCurrentDevice.log(Log.DEBUG, TAG, " CancelJobTask:  doInBackground mSoapScanTask is null: ");
		        	}
			   }

			   return null;
		} 
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Boolean result) {
		
        	// An AsyncTask stopped through cancel gets onCancelled instead of onPostExecute, so
        	// the cancelled scan is reported here. The -103 report is sent even when no scan task
        	// existed.
        	mCallback.scanStatus(-103, 0);
        	mCallback.scanDone(null, -103);
        	super.onPostExecute(result);
        	mScanSoap.mDevcomService.removeData(DEVCOM_SOAP_ASYNC_TASK_CANCEL);

		}

	}
	
	
	class SoapScannerTask extends AsyncTask<Bundle, Integer, Bundle> {
		
		/**
		 * Stays true until startScan returns; CancelJobTask uses it to choose how to cancel this
		 * task.
		 */
		boolean mWaitingForResponse = true;
		/**
		 * Written by CancelJobTask on another thread and read here both in the background and on
		 * the UI thread.
		 */
		boolean mCancelRequested = false;
		ScanSettings.ScanDoneCallback mCallback;
		
		public SoapScannerTask(ScanSettings.ScanDoneCallback callback) {
			mCallback = callback;
			// reset the cancel flag in the scanner since it gets reused over and over.
			mSoapScanner.setCancel(false);
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Bundle doInBackground(Bundle... params) {
			// Tells the caller the job has started before any network call is made.
			publishProgress(-100, 0);
			mJobId = null;
			Bundle scannedJobBundle = new Bundle();
			try {
				Bundle scannerBundle = mSoapScanner.isScannerReady(params[0]);
				String inputSource = scannerBundle.getString("InputSource");
				String scannerState = scannerBundle
						.getString("State");
				if(scannerState == null){
					//a missing scanner state is treated as idle
					scannerState="Idle";
				}
				// A missing ErrorCode reads as -1, which is treated as the scanner being ready.
				int scannerCode = scannerBundle.getInt("ErrorCode", -1);
				if (mIsDebuggable) {
		        	mCurrentDevice.log(Log.DEBUG, TAG, "runScanJob: SOAP StartScan: "+scannerCode);
		        }
				
				// A scan starts only when the scanner is ready and no cancel has arrived yet; a
				// cancel at this point falls to the else branch.
				if (scannerCode == -1 && !mCancelRequested) {
		        	if (mIsDebuggable) {
		        		mCurrentDevice.log(Log.DEBUG, TAG, "runScanJob: HERE !!!!!!!!  SOAP StartScan inputType: "+inputSource );
		        	}
					scannerBundle = mSoapScanner.startScan(params[0]);
					// hold onto the jobid so we can cancel it if needed.
					mJobId = scannerBundle
							.getString("jobid");
					mWaitingForResponse = false;
					int jobResult = scannerBundle
							.getInt("JobResult");
					// 1: job created
					if (jobResult == 1) {

						if(!mCancelRequested){
							// Readiness is checked again once the job exists, but the code is only
							// logged and does not change the flow.
							scannerCode = mSoapScanner.isScannerReady(params[0]).getInt("ErrorCode", -2);
							if (mIsDebuggable) {
								Log.d(TAG,"doInBackground jobScanStatus: scannerCode: "+scannerCode);
							}
							// The preview flag is copied into the bundle handed to getImages.
							scannerBundle.putBoolean("Preview", params[0].getBoolean("Preview"));
							boolean isPreview = params[0].getBoolean("Preview");
							if(isPreview){
							}
							if (scannerBundle != null) {
								// getImages blocks this background thread. Its statusUpdate
								// callback runs on the same thread, and publishProgress passes
								// each status and image count to onProgressUpdate on the UI
								// thread.
								scannedJobBundle = mSoapScanner.getImages(
										mCurrentDevice.applicationContext,
										scannerBundle,
										new Scanner.ScannerCallback() {
											@Override
											public void statusUpdate(
													int status, int numScannedImages) {
												publishProgress(status, numScannedImages);
											}
										});
							}						
                       }else{
							// A cancel arrived after the job was created, so the job is cancelled
							// on the device by its id.
							Bundle scannerBundleCancelJob = new Bundle();
							scannerBundleCancelJob.putString(
									"jobid", mJobId);
							mSoapScanner.cancelScan(scannerBundleCancelJob);
							publishProgress(-103, 0);
							if (mIsDebuggable) {
				        		mCurrentDevice.log(Log.DEBUG, TAG, "runScanJob: scan cancelled " + jobResult);
				        	}
							scannedJobBundle.putInt("JobResult", -103);
						}
					} else {
						// Here JobResult is not written into the returned bundle.
						publishProgress(-104, 0);
						if (mIsDebuggable) {
			        		mCurrentDevice.log(Log.DEBUG, TAG, "runScanJob: jobStatus not JOB_RESULT_CREATED " + jobResult);
			        	}
					}
				} else {

		        	if (mIsDebuggable) {
		        		mCurrentDevice.log(Log.DEBUG, TAG, "runScanJob: THERE !!!!!!!!  SOAP StartScan inputType: "+inputSource+ " status: "+scannerCode);
		        	}
					// Scanner codes -106 and -105 pass through unchanged; any other code, such as
					// 7, becomes -104. When a cancel was already requested with code -1, this also
					// reports -104, which onProgressUpdate turns into -103.
					if(scannerCode == -106){
						publishProgress(-106, 0);
						scannedJobBundle.putInt("JobResult", -106);
					}else if(scannerCode == -105){
						publishProgress(-105, 0);
						scannedJobBundle.putInt("JobResult", -105);
					}else{
						publishProgress(-104, 0);
						scannedJobBundle.putInt("JobResult", -104);
					}
		        	if (mIsDebuggable) {
		        		mCurrentDevice.log(Log.DEBUG, TAG, "runScanJob: Status not -1 "+scannerCode+" scanJobState "+scannerState);
		        	}
				}
			} catch (ClientProtocolException e) {
				// Any network or protocol failure ends the job as -104.
				scannedJobBundle.putInt("JobResult", -104);
				publishProgress(-104, 0);
				e.printStackTrace();
			} catch (IOException e) {
				scannedJobBundle.putInt("JobResult", -104);
				publishProgress(-104, 0);
				e.printStackTrace();
			}
			return scannedJobBundle;
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			// values[0] is a status code and values[1] is the number of scanned images.
			Integer jobResult = values[0];
			// once a cancel is requested, always report the scan as cancelled
			if(mCancelRequested){
				jobResult = -103;
			}
			if (mIsDebuggable) {
        		mCurrentDevice.log(Log.DEBUG, TAG, " onProgressUpdate " + jobResult+" "+values[1]);
        	}
			mCallback.scanStatus(jobResult, values[1]);
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Bundle scannedJobBundle) {
			
			// Outcomes: a cancel gives -103; no image list gives the bundle's JobResult; a
			// non-empty list gives -102; an empty list maps ErrorCode 134 to -106, 2 to -105, and
			// anything else to -104. For example, an empty list with ErrorCode 2 ends as -105.
			int jobResult = -104; // set scan failed just in case.
			ArrayList<String> fileList = new ArrayList<String>();
			if(!mCancelRequested){
				if(scannedJobBundle != null){
					int jobResultCode = scannedJobBundle.getInt("JobResult");
					fileList = scannedJobBundle.getStringArrayList("scannedImages");
					if (mIsDebuggable) {
						mCurrentDevice.log(Log.DEBUG, TAG, " SoapScannerTask:  onPostExecute - have jobResult jobResultCode: "+jobResultCode);
					}
					if (fileList == null) {
						jobResult = jobResultCode;
						if (mIsDebuggable) {
							mCurrentDevice.log(Log.DEBUG, TAG, " SoapScannerTask:  onPostExecute -did not retrieve images iScanOutcome"+jobResult);
						}
					}else if(fileList.size()> 0){
						jobResult = -102;
					}else{
						int errorCode = scannedJobBundle.getInt("ErrorCode");
						if (errorCode == 134) {
							jobResult = -106;
						} else if (errorCode == 2) {
							jobResult =  -105;
						}else {
							jobResult = -104; //set job result to FAILED
						}
						if (mIsDebuggable) {
							mCurrentDevice.log(Log.DEBUG, TAG, " SoapScannerTask:  onPostExecute - iScanOutcome"+jobResult);
						}
					}
				}else{
					if (mIsDebuggable) {
						mCurrentDevice.log(Log.DEBUG, TAG, " SoapScannerTask:  onPostExecute - jobResult was null");
					}
				}

			}else{
				if (mIsDebuggable) {
					mCurrentDevice.log(Log.DEBUG, TAG, " SoapScannerTask:  onPostExecute - scan was cancelled");
				}
				// On cancel, scanDone receives an empty list rather than null.
				fileList.clear();
				jobResult = -103; // the scan was cancelled.
			}
        	// The final status is sent before scanDone, with an image count of 0.
        	mCallback.scanStatus(jobResult, 0);
        	mCallback.scanDone(fileList, jobResult);
        	
        	mScanSoap.mDevcomService.removeData(DEVCOM_SOAP_ASYNC_TASK_SCANJOB);
        	// Cleared so that a later cancel does not send this finished job's id.
        	mJobId = null; //reset this because there is no longer a scanjob needing cancel

		}

	}
	/**
	 * Refreshes the scanner's capabilities in the background and reports them through a
	 * RequestCallback message.
	 */
	class SoapCaps extends AsyncTask<String, Integer, Boolean> {
		Device.RequestCallback mCallback;

		public SoapCaps(Device.RequestCallback callback) {
			mCallback = callback;
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Boolean doInBackground(String... arg0) {
			boolean bSuccess = false;
			try {
				// refresh's result decides success; an exception leaves it false.
				bSuccess = mSoapScanner.refresh();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bSuccess;
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Boolean result) {

	        // 9 marks failure and 0 success; on failure obj stays null.
	        int returnCode = 9 ; // set failed just in case.
	        Vector<ScanCaps.InputSource> scanCaps = null;
        	Message message;

			if (result) {
				scanCaps = mSoapScanner.getScannerCapabilities();
				if (mIsDebuggable) {
					Log.d(TAG, "getSoapCaps " + scanCaps.toString());
				}
				//couldn't find a logger for scan capability bundle
				//so log it as a string
				if (mIsDebuggable) {
					mCurrentDevice.log(Log.DEBUG, TAG, scanCaps.toString());
				}
				for (int i = 0; i < scanCaps.size(); i++) {
					if (mIsDebuggable) {
						Log.d(TAG, "getSoapCaps: "
								+ scanCaps.get(i).mName
								+ " Optical res "
								+ scanCaps.get(i).mMaxOpticalXResolution
								+ " "
								+ scanCaps.get(i).mMaxOpticalYResolution
								+ "  Width: "
								+ scanCaps.get(i).mMaxWidth
								+ " Height: "
								+ scanCaps.get(i).mMaxHeight);
					}
				}
		        returnCode = 0 ; // set succeeded.
			}
			// what is always 0 here rather than a request id, and obj carries the Vector of input
			// sources.
			message = Message.obtain(null,
					0, returnCode, 0, scanCaps);
			mCallback.requestResult(mCurrentDevice, message);
            mScanSoap.mDevcomService.removeData(DEVCOM_SOAP_ASYNC_TASK_CAPS);

		}

	}
	
	/**
	 * Checks whether the device answers SOAP readiness queries and reports yes or no to the
	 * caller.
	 */
	class ScanStatusTask extends AsyncTask<String, Integer, Boolean> {
		Device.RequestCallback mCallback;
		int mRequestID = 0;

		public ScanStatusTask(Device.RequestCallback callback, int requestID) {
			mCallback = callback;
			mRequestID = requestID;
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			if (mIsDebuggable) {
				Log.d(TAG,"ScanStatusTask: "+mCurrentDevice.getHost());
			}
			Boolean result = false;
			try {
				// Any completed reply counts as supported, whatever ErrorCode it carries; only a
				// thrown exception gives false.
				Bundle scannerBundle = mSoapScanner.isScannerReady(mCurrentDevice.getHost());
				int scannerCode = scannerBundle.getInt("ErrorCode", -2);
				if (mIsDebuggable) {
					Log.d(TAG, "ScanStatus: "
							+ "scannerCode: " + scannerCode);
				}
				result = true;
			} catch (ClientProtocolException e) {
				if (mIsDebuggable) {
					Log.e(TAG,"ScanStatus ClientProtocolException "+e);
				}
				e.printStackTrace();
			} catch (IOException e) {
				if (mIsDebuggable) {                    
					Log.w(TAG,"ScanStatusTask Soap protocol not supported. This is expected for inkjets and sfp's.  IOException: "+e);
	            }
			}
			return result;
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			Message message;
	        int returnCode = 1;
	        // arg1 is 0 when supported and 1 otherwise, and obj carries the same Boolean.
	        if (result) {
	        	returnCode=0;
	        }
			message = Message.obtain(null,
					mRequestID, returnCode, 0, result);
			mCallback.requestResult(mCurrentDevice, message);
			mScanSoap.mDevcomService.removeData(DEVCOM_SOAP_ASYNC_TASK_SUPPORTED);
		}


	}
	


}
