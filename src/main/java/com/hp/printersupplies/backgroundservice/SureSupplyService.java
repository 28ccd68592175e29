/*
 * Runs as a periodic background job that checks saved printers for low ink or toner and raises
 * user notifications. doWork loads the saved printer list and hands each printer object to
 * SendToMnsAndCheckSupplies. It then saves the same list back, so the "notifications" records that
 * getNotificationType adds or updates inside each printer carry over to the next run. A supply
 * notifies when its level falls to 20% or 10% of capacity, and the same level for the same color
 * is held back until 24 hours have passed. onCreate must run first, because every step goes
 * through the utils instance it creates.
 */
package com.hp.printersupplies.backgroundservice;

import com.hp.printersupplies.SureSupplyUtilities;
import com.red_folder.phonegap.plugin.backgroundservice.BackgroundService;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SureSupplyService extends BackgroundService {
	/**
	 * These are fractions of capacity, not percents: level/capacity is compared against them, so
	 * 0.2 means 20%.
	 */
	private static final float LOW_PERCENTAGE = 0.2f;
	private static final float VERY_LOW_PERCENTAGE = 0.1f;
	/**
	 * Minimum gap, in hours, before the same color is notified again at the same level; compared
	 * with hoursSinceLastNotification.
	 */
	private static final float HOURS_BETWEEN_NOTIFICATIONS = 24;
	private enum NotificationType { NONE,VERY_LOW, LOW};
	
	private SureSupplyUtilities utils = null;
    
	@Override
	public void onCreate() {
	    super.onCreate();   
        utils = new SureSupplyUtilities(this);
	}
	
	@Override
	protected JSONObject doWork() {
		try {
			JSONArray array = utils.getSavedPrinters();
			
			for (int i = 0; i < array.length(); i++) {
				JSONObject data = array.getJSONObject(i);
				// Each printer's failures are caught inside this call, so one bad entry does not
				// stop the rest; only a failure in loading, saving or polling reaches the catch
				// below.
				SendToMnsAndCheckSupplies(data);
			}
			
			// The list is saved after the loop because the per-printer objects were changed in
			// place with new or updated notification records.
			utils.savePrinters(array);
			utils.pollForMnsMessages();
		}		
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return new JSONObject();
	}
	
	
	@Override
	protected JSONObject getConfig() {
		return new JSONObject();
	}

	
	@Override
	protected void setConfig(JSONObject config) {
	}


	@Override
	protected JSONObject initialiseLatestResult() {
		return null;
	}

	
	@Override
	protected void onTimerEnabled() {
	}

	
	@Override
	protected void onTimerDisabled() {
	}
	 
	
	private void SendToMnsAndCheckSupplies(JSONObject printer) {
		try {
			String ip = printer.getString("ip");
			
			boolean mustCheck = printer.getBoolean("notify");
			
			// The usage ticket goes out for every printer, whether or not notify is set.
			utils.sendPrinterUsageTicketToMns(printer);
			
			if (mustCheck) {
				JSONArray notifications = null;
	
				if (printer.has("notifications"))
					notifications = printer.getJSONArray("notifications");
				else {
					notifications = new JSONArray();
					// The new array is stored in the printer object, so entries added to it later
					// are saved along with the printer.
					printer.put("notifications", notifications);
				}
				
				JSONArray supplies = SureSupplyUtilities.getSupplies(ip);
				
				for (int i = 0; i < supplies.length(); i++) {
					JSONObject supply = supplies.getJSONObject(i);
					
					NotificationType notificationType = getNotificationType(notifications, supply);
					
					notifyUser(notificationType, printer, supply);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	private void notifyUser(NotificationType notificationType, JSONObject printer, JSONObject supply) throws JSONException {
		if (notificationType != NotificationType.NONE) {
			String color = supply.getString("color").toLowerCase();
			String type = supply.getString("type");
			String level = "low";
			
			if (notificationType == NotificationType.VERY_LOW)
				level = "very low";
			
			String title = printer.getString("name");
			String text = "The " + color + " " + type + " is " + level;
			
			utils.sendNotification(title, text);
		}
	}


	private NotificationType getNotificationType(JSONArray notifications,
			JSONObject supply) throws JSONException {
		
		NotificationType retVal = NotificationType.NONE;
		
		
		String color = supply.getString("color");
		
		// Supplies whose color reads "unknown", in any letter case, never notify and never get a
		// record.
		if (!color.toLowerCase().equals("unknown")) {
			NotificationType notificationType = getCurrentNotificationType(supply);
			JSONObject notification = findNotificationByColor(notifications, color);
			
			if (notification != null) {
				NotificationType previousNotificationType = NotificationType.valueOf(notification.getString("type"));
				
				// Only an unchanged level within 24 hours is suppressed; moving from LOW to
				// VERY_LOW, or back, notifies at once. For example, a LOW sent 5 hours ago
				// followed by LOW now gives NONE, while VERY_LOW now is sent.
				if (previousNotificationType == notificationType)
					if (hoursSinceLastNotification(notification) < HOURS_BETWEEN_NOTIFICATIONS)
						notificationType = NotificationType.NONE;
			}
			
			if (notificationType != NotificationType.NONE) {
				if (notification == null) {
					notification = new JSONObject();
					notifications.put(notification);
				}
				
				notification.put("color", color);
				notification.put("type", notificationType.toString());
				// The stored time restarts the 24-hour window, and the stored type lets the next
				// run compare levels.
				notification.put("time", new Date().getTime());
				
				retVal = notificationType;
			}
		}
		
		return retVal;
	}

	private NotificationType getCurrentNotificationType(JSONObject supply) throws JSONException {
		int capacity = supply.getInt("capacity");
		int level = supply.getInt("level");
		float perc = 100;
		
		// With capacity 0 or less, perc stays 100, so the result is NONE. Example: level 15 of
		// capacity 100 gives 0.15, which is LOW; 10 of 100 gives 0.1, which is VERY_LOW because
		// the checks use <=.
		if (capacity > 0)
			perc = ((float)level) / capacity;
		
		if (perc <= VERY_LOW_PERCENTAGE)
			return NotificationType.VERY_LOW;
		else if (perc <= LOW_PERCENTAGE)
			return NotificationType.LOW;
		else
			return NotificationType.NONE;
	}	
	
	private static JSONObject findNotificationByColor(JSONArray notifications, String color) throws JSONException {
		JSONObject retVal = null;
		 
		for (int i = 0; i < notifications.length(); i++) {
			JSONObject notification = notifications.getJSONObject(i);
			
			String compareColor = notification.getString("color");
			
			// This is an exact, case-sensitive match, so "Cyan" and "cyan" are kept as separate
			// records.
			if (compareColor.equals(color)) {
				retVal = notification;
				break;
			}
		}
		
		return retVal;
	}
	
	private static float hoursSinceLastNotification(JSONObject notification) throws JSONException {
		long time = notification.getLong("time");
		long now = new Date().getTime();
		

		// There are 3,600,000 ms in an hour; a record saved 43,200,000 ms ago gives 12.0.
		return ((float)now - time) / 3600000f;
	}
}
