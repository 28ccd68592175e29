package com.hp.esupplies.rulesengine;

import android.content.Intent;

import com.dalmelia.util.L;
import com.hp.esupplies.application.SureIntentService;
import com.hp.esupplies.printers.CuratedPrinter;

import java.util.List;

import rx.Observer;

/**
 * Started by RewardsMessagesAlarmHandler's alarm while a user is signed in: asks the rules engine
 * for new rewards messages, once for each of the user's printers (once without a printer when the
 * user has none). The answers reach the message center through the loyalty engine.
 */
public class RewardsMessagesChecker extends SureIntentService {

    public RewardsMessagesChecker() {
        super("RewardsMessagesChecker");
    }

    @Override
    protected void onHandleIntent(Intent aIntent) {
        L.D(this, "Checking for rewards messages");
        final IRulesEngine theRulesEngine = getServices().getRulesEngine();
        getServices().getCuratedPrinterList().load().subscribe(new Observer<List<CuratedPrinter>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                L.E(RewardsMessagesChecker.this, "Couldn't load the printers, polling without one", e);
                theRulesEngine.pollMessages(null);
            }

            @Override
            public void onNext(List<CuratedPrinter> aPrinters) {
                if (aPrinters == null || aPrinters.isEmpty()) {
                    theRulesEngine.pollMessages(null);
                    return;
                }
                for (CuratedPrinter thePrinter : aPrinters) {
                    theRulesEngine.pollMessages(thePrinter);
                }
            }
        });
    }
}
