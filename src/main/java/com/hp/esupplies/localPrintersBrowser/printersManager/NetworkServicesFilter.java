package com.hp.esupplies.localPrintersBrowser.printersManager;

import com.hp.esupplies.network.MDNS.serviceBrowser.INetworkService;

import java.util.Locale;
import java.util.Map;

/** Provides a filtering capability over the provided printer services (or more specifically about its discovery info).*/
public class NetworkServicesFilter {
	
	// well known components
	private static final String		kMODEL_MATCH_PATTERN1 = ".*hp .*";
	/**
	 * Both patterns run through String.matches on lowercased text, so they must cover the whole
	 * string. "hp laserjet" matches the first pattern, but "hplaserjet" does not because the space
	 * is required.
	 */
	private static final String		kMODEL_MATCH_PATTERN2 = ".*hewlett.*packard.*";	
	/**
	 * These are matched as plain substrings of the lowercased model. Any hit rejects the service,
	 * even when a required pattern matched.
	 */
	private static final String[]	kFORBIDDEN_MODEL_COMPONENTS = { "designjet" };

	/** Tells whether the network service is supported
	 * @param	aService			the network service */
	public static boolean isSupported(INetworkService aService)	{
		// get discovery info		
		INetworkService.IDiscoveryInfo		theDiscoveryInfo = null;
		if (aService != null) {
			theDiscoveryInfo = aService.getDiscoveryInfo();
		}
		
		// get data
		Map<String, ? extends String> theDiscoveryData = null;
		if (theDiscoveryInfo != null) {
			theDiscoveryData = theDiscoveryInfo.getData();
		}
		
		// run the magic
		boolean 	theResult = false;
		if (theDiscoveryData != null) {
			boolean theMatched = false;
			// All three model keys are scanned in order. After one matches, the later keys are
			// still checked for forbidden components.
			try	{
				// get the product string
				String	theProduct = theDiscoveryData.get("product");
	
				// check it's match
				theMatched = checkModel(theProduct, theMatched);
				
				// get the Ty
				String theTy = theDiscoveryData.get("ty");
				
				// check it's match
				theMatched = checkModel(theTy, theMatched);
				
				// get the usb_MDL
				String theMDL = theDiscoveryData.get("usb_mdl");
				
				// check it's match
				theResult = checkModel(theMDL, theMatched);
								
				// No match for the model. Let's try to match the manufacturer...
				if (!theResult && (theProduct != null || theTy != null || theMDL != null)) {										
					// get the usb_MFG
					String theName = theDiscoveryData.get("usb_mfg");
						
					// check it
					if (theName != null) {						
						// The manufacturer is a fallback only when at least one model key exists.
						// usb_MFG alone never qualifies, and it is not checked for forbidden
						// components.
						theResult = matchesRequiredComponents(theName.toLowerCase(Locale.US));	
					}															
				}
			} catch (ModelForbiddenException e) {
				// A forbidden model overrides any earlier match.
				theResult = false;
			}
		}
		
		// done
		return theResult;
	}
	
	// tells whether the model matches
	private static boolean matchesRequiredComponents(String aString) {
		// Null and empty strings are rejected before the regexes run.
		return (aString != null) && (aString.length() != 0) && (aString.matches(kMODEL_MATCH_PATTERN1) || aString.matches(kMODEL_MATCH_PATTERN2));
	}
	
	// tells whether the model contains a forbidden component
	private static boolean matchesForbiddenComponents(String aString) {
		// sanity check
		if (aString == null || aString.length() == 0) {
			return false;
		}
		
		// check forbidden components
		boolean theResult = false;
		for (final String theComponent : kFORBIDDEN_MODEL_COMPONENTS) {
			if (aString.contains(theComponent)) {
				theResult = true;
				break;
			}
		}
		
		// done
		return theResult;
	}
	
	// throws if the model is forbidden, otherwise tells whether it (or an earlier one) matched
	private static boolean	checkModel(String aModel, boolean aSkipCheckRequired) throws ModelForbiddenException {
		// A null model leaves the earlier result unchanged, so a missing key neither adds nor
		// removes a match.
		boolean theResult = aSkipCheckRequired;
		if (aModel != null) {
			// lowercase it
			final String 	theModel = aModel.toLowerCase(Locale.US);
			
			// check for forbidden components
			if (matchesForbiddenComponents(theModel)) {
				throw new ModelForbiddenException();
			}
			
			// check for required ones
			if (!aSkipCheckRequired) {
				theResult = matchesRequiredComponents(theModel);
			}else {
				// Once an earlier key has matched, this model only has to pass the forbidden
				// check.
				theResult = true;
			}
						
		}		
		
		// done
		return theResult;
	}

	// exceptions
	private static class ModelForbiddenException extends Exception {
		private static final long serialVersionUID = 1L;		
	}
	
}
