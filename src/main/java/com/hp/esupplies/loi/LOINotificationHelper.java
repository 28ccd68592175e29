/*
 * Turns the last known supply levels of curated printers into a low-ink alert, shown as a toast
 * when the app's activity is visible and otherwise as a system notification that opens the
 * printer. handlePrinterLevelsForNotifications sorts each supply of every LOI-enabled printer
 * against the two thresholds. It builds two NotificationInfo objects per printer, one with
 * per-supply lines and one with per-printer lines, and sends them to the single-printer or the
 * multi-printer path by how many printers newly went low. A timestamp per printer in the
 * "com.hp.esupplies.notifications" preferences blocks repeat alerts; it is written when an alert
 * is queued and removed once the printer reads above both thresholds. Both paths end in one
 * notification builder under id 100, so each new notification replaces the previous one.
 */
package com.hp.esupplies.loi;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.widget.Toast;

import com.dalmelia.util.L;
import com.hp.esupplies.MainActivity;
import com.hp.esupplies.R;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.application.Application;
import com.hp.esupplies.localPrintersBrowser.INetworkPrinter;
import com.hp.esupplies.printers.CuratedPrinter;
import com.hp.esupplies.supplyState.SuppliesState;
import com.hp.esupplies.supplyState.SupplyLevelInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class LOINotificationHelper {

	private static final L log = new L("LOI BG Service", 3);

	/**
	 * 20%
	 */
	public static final float LOW_ON_INK_THRESHOLD = .2f;
	
	/**
	 * 10%
	 */
	public static final float VERY_LOW_ON_INK_THRESHOLD = .1f;
	/**
	 * Key prefix joined with a printer id. The stored value is the System.currentTimeMillis() of
	 * the last queued alert, and any nonzero value blocks further alerts for that printer.
	 */
	private static final String PRINTER_NOTIFICATION_TIME_PREFIX = "LAST_NOTIFICATION_FOR_";

	/**
	 * Clear a notification relative to a printer
	 * @param ctx
	 * @param np
	 */
	public static synchronized void clearNotificationFor(Context ctx, INetworkPrinter np) {
		// if succeeded for this printer, delete this printer from the notifications
		try{
			log.i("Printer is OK, resetting preference");
			SharedPreferences prefs = ctx.getSharedPreferences("com.hp.esupplies.notifications", Context.MODE_PRIVATE);
			// commit() writes synchronously. A null printer or any other exception here is caught
			// below, which leaves the flag in place.
			prefs.edit().remove(PRINTER_NOTIFICATION_TIME_PREFIX + np.getId()).commit();
		} catch(Exception e){
			// IGNORE FOR NOW
		}
	}

	/**
	 * Only network-backed printers are cleared, and the key suffix is the network printer's id.
	 * For any other printer the stored flag stays.
	 */
	public static synchronized void clearNotificationFor(Context ctx, CuratedPrinter cp) {
		if(cp.isNetworkBacked()){
			clearNotificationFor(ctx, cp.getNetworkPrinter());
		} 
	}

	/**
	 * Loops through the list of curated printers and fires a notification if any LOI printer has low levels
	 * 
	 * @param printersToHandle The list of printers to use for the notification check.
	 * @param context A valid Android context, might use the Application one
	 */
	public static void handlePrinterLevelsForNotifications(List<CuratedPrinter> printersToHandle,	Context context) {
		
		// Gets the list of printers managed
		SharedPreferences prefs = context.getSharedPreferences("com.hp.esupplies.notifications", Context.MODE_PRIVATE);

		// One entry per newly low printer, with lines that name the printer; used when several
		// printers go low. The list at 210 holds the per-supply lines used when only one does.
		List<NotificationInfo> notificationTextsForMultiplePrinters = new LinkedList<NotificationInfo>();
		// Counts printers queued for an alert in this pass. It picks the path at the end and
		// always equals the size of both lists.
		int notifiedPrinters = 0;

		List<NotificationInfo> notificationTextsForSinglePrinter = new LinkedList<NotificationInfo>();

		// loop through the printers and check the last known supplies state of each one
		String cartridgeType = "";

		log.i("Handling Curated Printer list: "+printersToHandle.size());
		for (CuratedPrinter printer : printersToHandle){
			if(printer != null){
				
				log.i("Printer: "+printer.getId()+", "+printer.friendlyName()+", LOI enabled? "+printer.isLOIEnabled());
				
				// we are interested only in LOI printers
				if(printer.isLOIEnabled()){
								
					// The default 0 means no record. Any stored timestamp counts as already
					// notified, however old, because no age is checked here.
					boolean receivedOrFailedRecently = prefs.getLong(PRINTER_NOTIFICATION_TIME_PREFIX + printer.getId(), 0)!=0;
		
					boolean thisPrinterLowOnInk = false;
		
					SuppliesState state = printer.getLastSuppliesState();
					if (state != null){
						List<SupplyLevelInfo> levels = state.getLevelsInfo();
						if (levels != null){
							// build the exact details
							NotificationInfo notifInfo = new NotificationInfo(printer);
							// notifInfo2 receives only LOW and VERY_LOW entries, each prefixed
							// with the printer's friendly name, and never a NORMAL one.
							NotificationInfo notifInfo2 = new NotificationInfo(printer);
		
							for (SupplyLevelInfo sli : levels){
								// This is overwritten for every supply, so the header uses the
								// type of the very last supply seen across all printers, which
								// need not be a low one.
								cartridgeType = sli.getSupplyType();
								log.i("supply " + sli.getSupplyColorName()+ ": " + sli.getPercentage());
	
								// The stricter threshold is tested first and both tests use <=. So
								// 0.05 and 0.10 are VERY_LOW, 0.15 and 0.20 are LOW, and 0.25 is
								// NORMAL.
								if (sli.getPercentage() <= VERY_LOW_ON_INK_THRESHOLD){
									thisPrinterLowOnInk = true;
									notifInfo.addSupplyInfo(sli.getHumanReadableName(SupplyLevelInfo.ColorNameLocalizer.DEFAULT)	+ context.getString(R.string.printer_very_low_on_ink_notification_low),	NotificationInfo.SuppliesStatus.VERY_LOW);
									notifInfo2.addSupplyInfo(printer.friendlyName() + context.getString(R.string.printer_very_low_on_ink_notification_low), NotificationInfo.SuppliesStatus.VERY_LOW);
								} else 	if (sli.getPercentage() <= LOW_ON_INK_THRESHOLD){
									thisPrinterLowOnInk = true;
									notifInfo.addSupplyInfo(sli.getHumanReadableName(SupplyLevelInfo.ColorNameLocalizer.DEFAULT)+ context.getString(R.string.printer_low_on_ink_notification_low), NotificationInfo.SuppliesStatus.LOW);
									notifInfo2.addSupplyInfo(printer.friendlyName() + context.getString(R.string.printer_low_on_ink_notification_low), NotificationInfo.SuppliesStatus.LOW);
								} else{
								    // Normal supplies still go into the per-supply info, so the
								    // single-printer listing shows every supply of the printer.
								    notifInfo.addSupplyInfo(sli.getHumanReadableName(SupplyLevelInfo.ColorNameLocalizer.DEFAULT)+ context.getString(R.string.printer_low_on_ink_notification_ok), NotificationInfo.SuppliesStatus.NORMAL);
								}
							}
							
							log.i("end printer "+printer.getId());
							
							log.i("printer "+printer.getId() + " LOW? "+thisPrinterLowOnInk+", already notified? "+receivedOrFailedRecently);
							
							// A low printer that is already flagged adds nothing. It can alert
							// again only after a reading above both thresholds clears its flag.
							if(thisPrinterLowOnInk){
								if(!receivedOrFailedRecently){
									notificationTextsForSinglePrinter.add(notifInfo);
									notificationTextsForMultiplePrinters.add(notifInfo2);
									notifiedPrinters++;
									log.i("printer LOI, saving notified flag!");

									// The flag is stored as soon as the printer is queued, before
									// any toast or notification is produced after the loop.
									prefs.edit().putLong(PRINTER_NOTIFICATION_TIME_PREFIX+printer.getId(), System.currentTimeMillis()).commit();
								} 
							} else {
								log.i("printer OK, clearing notified flag");
								// This calls the CuratedPrinter overload, which clears only
								// network-backed printers.
								clearNotificationFor(context, printer);
							}
						}
					}
				}
			}
		}// end for every printer

		// When no printer was newly queued, neither branch below runs and nothing is shown.
		log.i("in the end, found LOI printer "+notifiedPrinters);
		
		// check which notifications to generate
		if (notifiedPrinters == 1){			
			// if only one printer fired an alert
			notifySinglePrinterLow(notificationTextsForSinglePrinter, context, cartridgeType);
		}else if(notifiedPrinters > 1){
			// if more than one printer fired an alert
			notifyMultiplePrintersLow(notificationTextsForMultiplePrinters, context, cartridgeType);
		}
	}

	/**
	 * Called with a list holding exactly one entry. The toast branch joins every entry, while the
	 * notification branch reads only the first.
	 */
	private static void notifySinglePrinterLow(List<NotificationInfo> evens, Context context, String cartridgeType) {
		
		// These flags record whether any supply line is LOW or VERY_LOW, and together they pick
		// the header.
		boolean hasLowPrinter = false;
		boolean hasVeryLowPrinter = false;
		
		// Shows a popUp if the activity is visible
		if (Application.isActivityVisible() ) {		
			// Build the final information in a StringBuilder
			
			StringBuilder sb = new StringBuilder();
			String printerID = null;
			NotificationInfo tempInfo;
			
			for(Iterator<NotificationInfo> it = evens.iterator(); it.hasNext(); ) {
				tempInfo = it.next();				
				if (sb.length() > 0){
					// The separator goes only between printers. The supply messages of one printer
					// are appended back to back with nothing added between them.
					sb.append("<br/>");
				}
				NotificationInfo.SupplyInfo supplyInfo;
				for (Iterator<NotificationInfo.SupplyInfo> iterator = tempInfo.mSuppliesInfo.iterator(); iterator.hasNext(); ) {
					supplyInfo = iterator.next();
					sb.append(supplyInfo.mMsg);
					if (printerID == null) {
						printerID = tempInfo.mCp.getId();
					}

					if (!hasLowPrinter && (NotificationInfo.SuppliesStatus.LOW == supplyInfo.mSuppliesStatus)) {
						hasLowPrinter = true;
					}
					if (!hasVeryLowPrinter && (NotificationInfo.SuppliesStatus.VERY_LOW == supplyInfo.mSuppliesStatus)) {
						hasVeryLowPrinter = true;
					}
				}
			}			
			
			// The very-low header is used only when some line is VERY_LOW and none is LOW. For
			// example, VERY_LOW plus NORMAL gives the very-low header, while VERY_LOW plus LOW, or
			// only NORMAL lines, give the low header.
			if (hasLowPrinter || !hasVeryLowPrinter) {
				Toast.makeText(context, Html.fromHtml(String.format(context.getString(R.string.printer_low_on_ink_notification_header), cartridgeType)+ "<br/>"+sb.toString()), Toast.LENGTH_LONG).show();			
			} else {
				// if cannot find a single LOW
				Toast.makeText(context,	Html.fromHtml(String.format(context.getString(R.string.printer_very_low_on_ink_notification_header), cartridgeType)+ "<br/>"+sb.toString()), Toast.LENGTH_LONG).show();				
			}
		} else {
			// Create the notification
			
			int index;
			String[] supplyInfoList;
			String printerID = null;
			NotificationInfo tempInfo;
			
			// only the first printer's supplies are listed
			if(evens.size() > 0) {
				// An empty list posts nothing.
				index = 0;
				tempInfo = evens.get(0);
				// One slot per supply, NORMAL lines included, so the inbox view lists every supply
				// of the printer in insertion order.
				supplyInfoList = new String[tempInfo.mSuppliesInfo.size()];
								
				NotificationInfo.SupplyInfo supplyInfo;
				for (Iterator<NotificationInfo.SupplyInfo> iterator = tempInfo.mSuppliesInfo.iterator(); iterator.hasNext(); ) {
					supplyInfo = iterator.next();
					supplyInfoList[index] = supplyInfo.mMsg;					
					index++;
					
					if (printerID == null) {
						printerID = tempInfo.mCp.getId();
					}

					if (!hasLowPrinter && (NotificationInfo.SuppliesStatus.LOW == supplyInfo.mSuppliesStatus)) {
						hasLowPrinter = true;
					}
					if (!hasVeryLowPrinter && (NotificationInfo.SuppliesStatus.VERY_LOW == supplyInfo.mSuppliesStatus)) {
						hasVeryLowPrinter = true;
					}					
				}
				
				
				if (hasLowPrinter || !hasVeryLowPrinter) {
					// The subtext is the literal "1" followed by the singular count string.
					// Concatenating the Html.fromHtml result into a String keeps only its text and
					// drops the spans.
					notifyLowSupplyForPrintersWithBigMessage(context, String.format(context.getString(R.string.printer_low_on_ink_notification_header),cartridgeType),
							"1"+Html.fromHtml(String.format(context.getString(R.string.printer_low_on_ink_notification_count_one),cartridgeType)),
							supplyInfoList, 100, R.drawable.ic_printers_normal, printerID);
				} else {
					// if cannot find a single LOW
					notifyLowSupplyForPrintersWithBigMessage(context, String.format(context.getString(R.string.printer_very_low_on_ink_notification_header),cartridgeType),
							"1"+Html.fromHtml(String.format(context.getString(R.string.printer_very_low_on_ink_notification_count_one),cartridgeType)),
							supplyInfoList, 100, R.drawable.ic_printers_normal, printerID);						
				}
			}			
		}
	}
	
	/**
	 * Each printer is reduced to one line and one status through NotificationInfo's normalizers.
	 * printerId is the first printer's id, so a tap on the notification opens that printer.
	 */
	private static void notifyMultiplePrintersLow(List<NotificationInfo> multipleLowNotificationTexts, Context context, String cartridgeType) {
		LinkedList<String> events = new LinkedList<String>();
		String printerId = null;
		boolean hasLowPrinter = false;
		boolean hasVeryLowPrinter = false;

		NotificationInfo tempInfo;
		// reduce each printer's notification to a single message and status
		for(Iterator<NotificationInfo> it = multipleLowNotificationTexts.iterator(); it.hasNext(); ) {
			tempInfo = it.next();			
			if (printerId == null) {
				printerId = tempInfo.mCp.getId();
			}
			events.add(tempInfo.getNormalizedMessage());

			// A printer counts as LOW if any of its lines is LOW. Otherwise its status is that of
			// its last line, which in this list is VERY_LOW.
			if (NotificationInfo.SuppliesStatus.LOW == tempInfo.getNormalizedSupplyStatus()) {
				hasLowPrinter = true;
			}
			if (NotificationInfo.SuppliesStatus.VERY_LOW == tempInfo.getNormalizedSupplyStatus()) {
				hasVeryLowPrinter = true;
			}			
		}		
		
		// Shows a popUp if the activity is visible
		if (Application.isActivityVisible() ){
			// Build the final information in a StringBuilder
			StringBuilder sb = new StringBuilder();
			for(Iterator<String> it = events.iterator();it.hasNext();) {
				String event = it.next();
				if (sb.length() > 0){
					sb.append("<br/>");
				}
				sb.append(event);
			}
			// Same header rule as the single case: the very-low header is used only when no
			// printer normalized to LOW.
			if (hasVeryLowPrinter && !hasLowPrinter) {
				Toast.makeText(context, Html.fromHtml(String.format(context.getString(R.string.printer_very_low_on_ink_notification_header), cartridgeType)+ "<br/>"+sb.toString()), Toast.LENGTH_LONG).show();
			} else {	
				Toast.makeText(context, Html.fromHtml(String.format(context.getString(R.string.printer_low_on_ink_notification_header), cartridgeType)+ "<br/>"+sb.toString()), Toast.LENGTH_LONG).show();
			}			
		} else{
			// Create the notification
			
			if (hasVeryLowPrinter && !hasLowPrinter) {
				// The subtext is the printer count followed by the plural string when the count
				// exceeds one; for example, 3 printers give "3" plus the plural text. This method
				// is only reached with two or more printers.
				notifyLowSupplyForPrintersWithBigMessage(context, String.format(context.getString(R.string.printer_very_low_on_ink_notification_header), cartridgeType),
						multipleLowNotificationTexts.size() + (multipleLowNotificationTexts.size() > 1 ? Html.fromHtml(String.format(context.getString(R.string.printer_very_low_on_ink_notification_count), cartridgeType)) : Html.fromHtml(String.format(context.getString(R.string.printer_very_low_on_ink_notification_count_one), cartridgeType))).toString(),
						convToArray(events), 100, R.drawable.ic_printers_normal, printerId);
			} else {
				notifyLowSupplyForPrintersWithBigMessage(context, String.format(context.getString(R.string.printer_low_on_ink_notification_header), cartridgeType),
						multipleLowNotificationTexts.size() + (multipleLowNotificationTexts.size() > 1 ? Html.fromHtml(String.format(context.getString(R.string.printer_low_on_ink_notification_count), cartridgeType)) : Html.fromHtml(String.format(context.getString(R.string.printer_low_on_ink_notification_count_one), cartridgeType))).toString(),
						convToArray(events), 100, R.drawable.ic_printers_normal, printerId);				
			}

		}
	}

	/**
	 * Copies the list into an array in iteration order; an empty list gives an empty array.
	 */
	private static String[] convToArray(List<String> list){
		String[] toRet = new String[list.size()];
		int i = 0;
		for (String s : list){
			toRet[i] = s;
			i++;
		}
		return toRet;
	}

	// ////
	// Simple notification for low supply!
	// ///
	private static void notifyLowSupplyForPrintersWithBigMessage(Context ctx, String title, String subtext, String[] events, int id, int smallIcon, String printerId){
		// Forwards every argument unchanged.
		notifyLowSupplyMessageIntent(ctx, title, subtext, events, id, smallIcon, printerId);
	}

	private static void notifyLowSupplyMessageIntent(Context ctx, String title, String subtext, String[] events, int id, int smallIcon, String printerId) {
		Intent notificationIntent = new Intent(ctx, MainActivity.class);
		notificationIntent.setAction(MainActivity.ACTION_OPEN_PRINTER);
		notificationIntent.putExtra("EXTRA_PRINTER_ID", printerId);
		// With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task has the activities
		// above it cleared and receives the intent, instead of a new instance being started.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// The request code is fixed at 1, so every alert uses the same PendingIntent slot.
		// FLAG_CANCEL_CURRENT cancels the earlier one, so the extras of the latest alert are the
		// ones delivered.
		PendingIntent pendingNotificationIntent = PendingIntent.getActivity(ctx, 1, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

		notifyLowSupplyForSinglePrinterWithBigMessageLocal(ctx, title, subtext, events, id, smallIcon, pendingNotificationIntent);
	}

	private static void notifyLowSupplyForSinglePrinterWithBigMessageLocal(Context ctx, String title, String subtext, String[] events, int id, int smallIcon, PendingIntent pi) {
		Bitmap bigBm = getIcon(ctx, R.drawable.ic_android_launcher);

    	NotificationCompat.InboxStyle inboxStyle =
                new NotificationCompat.InboxStyle();

		// Adds one line per event to the Inbox style big view
		for (String event : events) {
			// Each line is parsed as HTML, so markup in the resource strings is rendered in the
			// expanded view.
			inboxStyle.addLine(Html.fromHtml(event));
		}
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx).setSmallIcon(smallIcon);
		// Moves the big view style object into the notification object.
		mBuilder.setStyle(inboxStyle);
		mBuilder.setContentTitle(title);
		mBuilder.setLargeIcon(bigBm);
		// Auto-cancel removes the notification once the user taps it.
		mBuilder.setAutoCancel(true);
		mBuilder.setContentIntent(pi);
		mBuilder.setContentInfo(" ");

		mBuilder.setSubText(subtext);

		NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting with an id already in use replaces that notification, and both callers pass 100.
		mNotificationManager.notify(id, mBuilder.build());

		// Let the AppServices log the notification.
		AppServices.i().getUsageTracker().logNotification(title);
	}

	private static Bitmap getIcon(Context ctx, int drawable) {
		return BitmapFactory.decodeResource(ctx.getResources(), drawable);
	}

    /**
     * Collects one printer's supply lines with their statuses in insertion order. mCp supplies the
     * id used as the tap target.
     */
    private static class NotificationInfo {

    	private static class SupplyInfo {
    		
    		final SuppliesStatus mSuppliesStatus;
    		final String mMsg;

    		public SupplyInfo(String message, SuppliesStatus suppliesStatus) {
    			mMsg = message;
    			mSuppliesStatus = suppliesStatus;
    		}
    		
    	}
    	
    	public enum SuppliesStatus {
    		NORMAL, LOW, VERY_LOW
    	}    	
    	
    	private final CuratedPrinter mCp;
    	private final List<SupplyInfo> mSuppliesInfo = new ArrayList<SupplyInfo>();

    	/**
    	 * Returns the message of the first LOW line, or the last line's message if no line is LOW,
    	 * and null if there are no lines. For example, lines VERY_LOW "a", LOW "b", VERY_LOW "c"
    	 * give "b".
    	 */
    	public String getNormalizedMessage() {
    		String msg = null;
    		for (Iterator<SupplyInfo> iterator = mSuppliesInfo.iterator(); iterator.hasNext(); ) {
    			SupplyInfo supplyInfo = iterator.next();
    			msg = supplyInfo.mMsg;
    			if (supplyInfo.mSuppliesStatus == SuppliesStatus.LOW) {
    				break;
    			}
    		}
    		return msg;
    	}    	

    	/**
    	 * Mirrors getNormalizedMessage: it returns LOW as soon as a LOW line is found and
    	 * otherwise the last line's status. An empty list yields LOW.
    	 */
    	public SuppliesStatus getNormalizedSupplyStatus() {
    		SuppliesStatus status = SuppliesStatus.LOW;
    		for (Iterator<SupplyInfo> iterator = mSuppliesInfo.iterator(); iterator.hasNext(); ) {
    			SupplyInfo supplyInfo = iterator.next();
    			status = supplyInfo.mSuppliesStatus;
    			if (status == SuppliesStatus.LOW) {
    				break;
    			}
    		}
    		return status;
    	}

    	NotificationInfo(CuratedPrinter cp){
    		mCp = cp;
    	}

    	void addSupplyInfo(String message, SuppliesStatus suppliesStatus) {
    		mSuppliesInfo.add(new SupplyInfo(message, suppliesStatus));
    	}

    }
}
