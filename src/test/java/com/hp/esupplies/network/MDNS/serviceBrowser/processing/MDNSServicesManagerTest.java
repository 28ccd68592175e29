/*
 * Feeds MDNSServicesManager decoded answer records directly, one record type per call, with no
 * network between. answer encodes a question, has an MdnsPrinter reply to it, decodes the reply
 * like an incoming packet and keeps one record type. The first test shows that a service is
 * reported only once its PTR, SRV and TXT have all been processed. The second shows that TXT keys
 * come back in lower case and empty values read as null, and how NetworkServicesFilter then
 * decides.
 */
package com.hp.esupplies.network.MDNS.serviceBrowser.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.esupplies.localPrintersBrowser.printersManager.NetworkServicesFilter;
import com.hp.esupplies.network.MDNS.MulticastSocketChannel;
import com.hp.esupplies.network.MDNS.packets.DNSMessage;
import com.hp.esupplies.network.MDNS.packets.DNSRecord;
import com.hp.esupplies.network.MDNS.serviceBrowser.IMDNSServiceBrowseListener;
import com.hp.esupplies.network.MDNS.serviceBrowser.INetworkService;
import com.hp.esupplies.network.MDNS.types.MDNSRecordClass;
import com.hp.esupplies.network.MDNS.types.MDNSRecordType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import stubs.printer.MdnsPrinter;

/** How answers become services: records spread over packets, and the TXT properties the filter reads. */
@RunWith(RobolectricTestRunner.class)
public class MDNSServicesManagerTest {
    /**
     * The IPP service type, asked about in every PTR question here.
     */
    private static final String IPP = INetworkService.kIPP_TCP_SERVICE_TYPE;

    /**
     * Filled in order of discovery, so indexes follow the order in which the printers are
     * processed.
     */
    private final List<INetworkService> found = new ArrayList<>();
    private MDNSServicesManager manager;

    @Before
    public void setUp() {
        DNSSender sender = new DNSSender(new MulticastSocketChannel(RuntimeEnvironment.getApplication()), null);
        manager = new MDNSServicesManager(sender, null);
        manager.setServiceBrowseListener(new IMDNSServiceBrowseListener() {
            @Override public void MDNSAnswerDidStart() { }
            @Override public void MDNSServiceDidFound(INetworkService aService) { found.add(aService); }
            @Override public void MDNSAnswerDidFinish() { }
            @Override public void MDNSServicesDidLost(Collection<? extends INetworkService> aServices) { }
        });
    }

    /** The printer's answer to one question, decoded, keeping the records of the given type only. */
    private static List<DNSRecord> answer(MdnsPrinter printer, String name, MDNSRecordType question, MDNSRecordType keep) {
        DNSMessage query = new DNSMessage(0, 0);
        query.addQuestion(name, question, MDNSRecordClass.CLASS_IN, false);
        byte[] q = query.getData();
        // The printer reads q.length bytes of the encoded question and returns its reply as raw
        // packet bytes.
        byte[] r = printer.answer(q, q.length);
        List<DNSRecord> records = new ArrayList<>();
        for (DNSRecord record : new DNSMessage(new DatagramPacket(r, r.length)).getAllAnswers()) {
            // Only records of the kept type pass, so each processAnswers call below sees one kind
            // of record even when the question was ANY.
            if (record.getRecordType() == keep) records.add(record);
        }
        return records;
    }

    @Test
    public void aServiceIsFoundOnlyOnceItsPtrSrvAndTxtHaveArrived() throws Exception {
        MdnsPrinter printer = new MdnsPrinter("Office [A1]", "HP Officejet 6600", InetAddress.getLoopbackAddress(), 631);
        // The PTR gives the instance name and the SRV then gives host and port, yet with only
        // these two no service is reported.
        manager.processAnswers(answer(printer, IPP, MDNSRecordType.TYPE_PTR, MDNSRecordType.TYPE_PTR));
        manager.processAnswers(answer(printer, printer.instanceName(IPP), MDNSRecordType.TYPE_SRV, MDNSRecordType.TYPE_SRV));
        assertTrue(found.isEmpty());

        // The TXT completes the set, and the service is reported once, with data from all three
        // records.
        manager.processAnswers(answer(printer, printer.instanceName(IPP), MDNSRecordType.TYPE_TXT, MDNSRecordType.TYPE_TXT));
        assertEquals(1, found.size());
        INetworkService service = found.get(0);
        assertEquals("Office [A1]", service.getShortName());
        assertEquals(printer.hostName(), service.getServiceInfo().getHost());
        assertEquals(631, service.getServiceInfo().getPort());
        assertEquals("HP Officejet 6600", service.getDiscoveryInfo().getData().get("ty"));
    }

    @Test
    public void txtKeysAreMatchedWithoutCaseSoTheFilterFallsBackToTheUsbManufacturer() throws Exception {
        // ty and product are set empty, the manufacturer key is in mixed case, and one value
        // itself contains '='.
        MdnsPrinter printer = new MdnsPrinter("Office [B2]", "HP Officejet 6600", InetAddress.getLoopbackAddress(), 631)
                .txt("ty", "").txt("product", "").txt("usb_MFG", "Hewlett-Packard").txt("Key", "a=b");
        manager.processAnswers(answer(printer, IPP, MDNSRecordType.TYPE_PTR, MDNSRecordType.TYPE_PTR));
        manager.processAnswers(answer(printer, printer.instanceName(IPP), MDNSRecordType.TYPE_ANY, MDNSRecordType.TYPE_SRV));
        manager.processAnswers(answer(printer, printer.instanceName(IPP), MDNSRecordType.TYPE_ANY, MDNSRecordType.TYPE_TXT));

        // Keys come back lower case: Key becomes key, and its value a=b survives whole, so only
        // the first '=' splits key from value; usb_mdl reads Officejet 6600 for the model HP
        // Officejet 6600.
        Map<String, ? extends String> data = found.get(0).getDiscoveryInfo().getData();
        // An empty ty reads as null, so with ty and product empty the filter turns to the usb_MFG
        // value Hewlett-Packard, found under its lower-case key.
        assertNull(data.get("ty"));
        assertEquals("Officejet 6600", data.get("usb_mdl"));
        assertEquals("a=b", data.get("key"));
        assertTrue(NetworkServicesFilter.isSupported(found.get(0)));

        // A second printer with its default TXT, whose model the filter does not accept.
        MdnsPrinter plotter = new MdnsPrinter("Plotter [C3]", "HP DesignJet T120", InetAddress.getLoopbackAddress(), 631);
        manager.processAnswers(answer(plotter, IPP, MDNSRecordType.TYPE_PTR, MDNSRecordType.TYPE_PTR));
        manager.processAnswers(answer(plotter, plotter.instanceName(IPP), MDNSRecordType.TYPE_ANY, MDNSRecordType.TYPE_SRV));
        manager.processAnswers(answer(plotter, plotter.instanceName(IPP), MDNSRecordType.TYPE_ANY, MDNSRecordType.TYPE_TXT));
        // found.get(1) is the plotter because services are appended in the order they are
        // processed.
        assertFalse(NetworkServicesFilter.isSupported(found.get(1)));
    }
}
