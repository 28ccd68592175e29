/*
 * Sends rules-engine events through a RulesEngineWebClient and acts on the RouteResponse that
 * comes back. processEvent dispatches on the action type to handlers that update the show-map
 * preference, record a printer's replenishment program, or pass a dynamic message to the loyalty
 * engine. processInAppExp and processPrefShopService instead map the response to an enum value.
 * Each public method makes its own blocking call through fWebClient, and a null response or one
 * carrying an error response changes no stored state.
 */
package com.hp.esupplies.rulesengine.service;

import android.content.Context;
import android.text.TextUtils;

import com.dalmelia.util.L;
import com.hp.esupplies.R;
import com.hp.esupplies.application.Services;
import com.hp.esupplies.express.InAppExp;
import com.hp.esupplies.printers.CuratedPrinter;
import com.hp.esupplies.rulesengine.service.parser.RouteResponse;
import com.hp.esupplies.rulesengine.service.parser.RouteResponse.RouteAction.ActionParameter;
import com.hp.esupplies.shopping.PrefShopService;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import rx.util.functions.Action1;

public class RulesEngineProcessor
{
    private static final L sLog = new L(RulesEngineProcessor.class, 3);

    private final Context fContext;

    private final Services fServices;

    private final RulesEngineWebClient fWebClient;
    
    public RulesEngineProcessor(Context aContext, Services aServices)
    {
        fContext = aContext;
        fServices = aServices;

        RulesEngineWebClient webClient = new RulesEngineHttpClient();
        
        fWebClient = webClient;
    }

    /**
     * Handles PrinterReplenishmentProgramResult. For every parameter named InAppExp, the first
     * non-empty value is recorded on the event's printer. Two InAppExp parameters therefore lead
     * to two updates, and the later one's text is what remains on the printer object.
     */
    private void processPrinterReplenishmentProgramResponse(HashMap<String, String> rulesEngineEvent,
    												RouteResponse routeResponse) {
        sLog.d("route response is PrinterReplenishmentProgramResult"); //$NON-NLS-1$
        //loop through parameter list to find In App Exp program
        for(ActionParameter actionParameter : routeResponse.getAction().getParam()){
        	              
            if(actionParameter.getName().equals("InAppExp")) {
                for(String s: actionParameter.getParameterValues()) {
                    if(!TextUtils.isEmpty(s)) {
                    	processPrinterReplenishmentProgram(rulesEngineEvent, s);
                    	break;
                    }
                }
            }
        }
    }
    
    /**
     * Handles Show. The show-map flag is cleared first, so a response without a usable Service
     * value leaves it off. Each Service parameter's first non-empty value then sets the flag
     * through processShow.
     */
    private void processShowMapResponse(HashMap<String, String> rulesEngineEvent,
			RouteResponse routeResponse) {
		sLog.d("route response is show"); //$NON-NLS-1$
		//set show preference to false on each request
		fServices.getAppPreferencesManager().setShowMap(false);
        //loop through parameter list to find the show service
        for(ActionParameter actionParameter : routeResponse.getAction().getParam()){
            if(actionParameter.getName().equals("Service")) {
                for(String s: actionParameter.getParameterValues()) {
                	L.D("MAP " + actionParameter.getName() + ":" + s);                    	
                    if(!TextUtils.isEmpty(s)) {
                    	processShow(rulesEngineEvent, s);
                        break;
                    }
                }
            }
        }
	}
    
    /**
     * True only when the first parameter named Program lists SuSuExpress among its values. The
     * break means later Program parameters are ignored, and a response with no Program parameter
     * gives false.
     */
    private boolean processInAppExpMessage(RouteResponse routeResponse) {
    	
    	List<ActionParameter> params = routeResponse.getAction().getParam();
    	boolean express_exp = false;

        for (ActionParameter p : params) {
            if ("Program".equals(p.getName())) {
                express_exp = p.getParameterValues().contains("SuSuExpress");
                break;
            } 
        }
        
        return express_exp;
    }
    
    /**
     * Same scan for the first ShoppingFeed parameter, true only when its values include CI; both
     * the name and the value are compared with exact case.
     */
    private boolean processPrefShopServiceMessage(RouteResponse routeResponse) {
    	
    	List<ActionParameter> params = routeResponse.getAction().getParam();
    	boolean isCI = false;

        for (ActionParameter p : params) {
            if ("ShoppingFeed".equals(p.getName())) {
                isCI = p.getParameterValues().contains("CI");
                break;
            } 
        }
        
        return isCI;
    }
    
    /**
     * Handles GetDynamicMessage. Parameter names match ignoring case, and when a name repeats the
     * last one wins, because each match overwrites the earlier value. Without a TargetURL value
     * nothing is sent to the loyalty engine, yet the method still returns true.
     */
    private boolean processGetDynamicMessage(HashMap<String, String> eventData, RouteResponse aResponse) {
        sLog.d("route response is get dynamic message");

        String targetURI = null;
        String rewardName = null;

        for (ActionParameter actionParameter : aResponse.getAction().getParam()) {
            String actionParameterName = actionParameter.getName();
            if (actionParameterName.equalsIgnoreCase("TargetURL")) {
                targetURI = getFirstNotNullParameterValue(actionParameter.getParameterValues());
            } else if (actionParameterName.equalsIgnoreCase("rewardname")) {
                rewardName = getFirstNotNullParameterValue(actionParameter.getParameterValues());
            }
        }

        sLog.d("target URI for loyalty engine is " + targetURI);

        if (targetURI != null) {
            fServices.getLoyaltyEngine().processDynamicMessage(targetURI, eventData, aResponse);
        }
        
        return true;
    }
    
    /**
     * TextUtils.isEmpty covers both null and "", so empty strings are skipped as well as nulls.
     * Returns null for an empty collection or one holding only empty values; for example, [null,
     * "", "x", "y"] gives "x".
     */
    private String getFirstNotNullParameterValue(Collection<String> aValues) {
        String result = null;

        for(String value : aValues) {
            if (!TextUtils.isEmpty(value)) {
                result = value;
                break;
            }
        }

        return result;
    }

    public InAppExp processInAppExp(HashMap<String, String> rulesEngineEvent) throws Exception {

        RouteResponse routeResponse = fWebClient.processRulesEngineEvent(rulesEngineEvent);
        
        InAppExp result = InAppExp.NO_PROGRAM;

        if (routeResponse != null) {
            if (routeResponse.getErrorResponse() == null) {

                boolean express_exp = processInAppExpMessage(routeResponse);

                if (express_exp) {
                    result = InAppExp.EXPRESS;
                }
            }
        }

        return result;
    }

    public PrefShopService processPrefShopService(HashMap<String, String> rulesEngineEvent) throws Exception {

        RouteResponse routeResponse = fWebClient.processRulesEngineEvent(rulesEngineEvent);

        // Starts from the stored preference, which survives only a null or error response. Any
        // good response overrides it, and one without a CI value under ShoppingFeed becomes
        // EZ_BUY.
        PrefShopService result = fServices.getLocalPreferenceManager().getPrefShopService();

        if (routeResponse != null) {
            if (routeResponse.getErrorResponse() == null) {

                boolean isCI = processPrefShopServiceMessage(routeResponse);
                
                if (isCI) {
                    result = PrefShopService.CI;
                } else {
                    result = PrefShopService.EZ_BUY;
                }
             }
         }

        return result;
    }

    public boolean processEvent(HashMap<String, String> rulesEngineEvent) throws Exception {

        // Returns false only when the client gave no response at all. An error response or an
        // unknown action type still counts as processed, so RulesEngineService pops that event
        // instead of retrying it.
        boolean processed = true;

         RouteResponse routeResponse = fWebClient.processRulesEngineEvent(rulesEngineEvent);

         if (routeResponse != null) {
            if (routeResponse.getErrorResponse() == null) {
                sLog.d("routeResponse.getAction().getActionType()" + routeResponse.getAction().getActionType()); //$NON-NLS-1$
                // Action types are compared case-sensitively; NoAction and any unlisted type
                // change nothing.
                if(routeResponse.getAction().getActionType().equals("NoAction")){ //$NON-NLS-1$
                    sLog.d("route response is no action so just do nothing"); //$NON-NLS-1$
                }
                else if(routeResponse.getAction().getActionType().equals("PrinterReplenishmentProgramResult")){ //$NON-NLS-1$
                 	processPrinterReplenishmentProgramResponse(rulesEngineEvent, routeResponse);
                } else if(routeResponse.getAction().getActionType().equals("Show")){ //$NON-NLS-1$
                	processShowMapResponse(rulesEngineEvent, routeResponse);
                } else if(routeResponse.getAction().getActionType().equals("GetDynamicMessage")){
                	processGetDynamicMessage(rulesEngineEvent, routeResponse);
                }
            } else {
                sLog.d("error response from rules engine.  " + routeResponse.getErrorResponse()); //$NON-NLS-1$
            }
         } else {
             processed = false;
         }

        return processed;
    }

	private void processShow(HashMap<String, String> rulesEngineEvent,
			String s) {	
		// Lower-casing both sides makes this a case-insensitive test for CI, so "ci" or "Ci" also
		// turn the map on.
		fServices.getAppPreferencesManager().setShowMap(s.toLowerCase().equals("CI".toLowerCase()));
	}
	
	private void processPrinterReplenishmentProgram(HashMap<String, String> rulesEngineEvent,
			String replenishmentProgram) {	
    	// Looks up the printer by the event's printerID key in the curated list, appends the
    	// localized enrolled word in lower case to the program name, and saves; the subscriber
    	// only logs the saved printer. For example, program "X" with an enrolled string of
    	// "Enrolled" stores "X enrolled".
    	String printerID = rulesEngineEvent.get("printerID");
    	final CuratedPrinter cp = fServices.getCuratedPrinterList().get(printerID);
    	String enrolled = fContext.getString(R.string.enrolled);
    	cp.setReplenishmentProgram(replenishmentProgram + " " + enrolled.toLowerCase());
    	fServices.getCuratedPrinterList().save(cp)
    		.subscribe(new Action1<CuratedPrinter>() {
                @Override
                public void call(CuratedPrinter curatedPrinter) {	
                	sLog.d("Printer updated with replenishment InAppExp " + curatedPrinter);
                }
            });
    	
    }
	
}
