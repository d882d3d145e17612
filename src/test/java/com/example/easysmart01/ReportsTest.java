/*
 * Plays device reports into the plugin's scanner through Example.device and scan, and checks what
 * the plugin pushes back on reply_data. Setup calls such as setBleCode, sendAddress and
 * startScanning come first in each test. The test on pairing instead watches what keeps being
 * advertised until stopScanning.
 */
package com.example.easysmart01;

import static com.example.easysmart01.Example.call;
import static com.example.easysmart01.Example.device;
import static com.example.easysmart01.Example.hex;
import static com.example.easysmart01.Example.launch;
import static com.example.easysmart01.Example.packetText;
import static com.example.easysmart01.Example.replies;
import static com.example.easysmart01.Example.report;
import static com.example.easysmart01.Example.scan;
import static com.example.easysmart01.Example.waitForAdvertisements;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What lamps and panels send back, played to the plugin's scanner, and the packets that ask for it. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /**
     * Twelve data bytes of one timer report, shared by two tests; aTimerReportGivesTheLightStatus
     * pins the fields the plugin reads from them.
     */
    private static final String TIMERS = "0b16000081052a00630ee00f";

    /**
     * Fails unless exactly one reply_data call came since launch, then gives that call as its
     * method and arguments.
     */
    private static String reply() {
        assertEquals(1, replies.size());
        return replies.get(0).method + " " + replies.get(0).arguments;
    }

    @Test
    public void pairingSendsUntilStopped() {
        launch(true);
        // matchDevice keeps advertising with no further calls, and of two packets read in turn
        // only the head's second byte may differ, growing between them.
        call("matchDevice bleCode=h:01020304");
        String first = packetText();
        String later = packetText();
        assertTrue(first, first.matches("head=00..ffff data=0{24}"));
        assertTrue(later + " after " + first, later.matches("head=00..ffff data=0{24}") && later.compareTo(first) > 0);
        // stopScanning answers the string true, after which fewer than two advertisements may
        // follow within two seconds.
        assertEquals("true", call("stopScanning"));
        assertNull(waitForAdvertisements(2));
    }

    @Test
    public void aPairingReplyGivesTheAddress() {
        launch(true);
        call("startScanning");
        // The reply joins data bytes 0 to 5, then 8 to 11, then 6 and 7, with dashes, and nothing
        // from the head.
        device(hex("10010203"), hex("0a0b0c0d0e0f111221222324"));
        assertEquals("getAddress 0a0b0c0d0e0f-21222324-1112", reply());
    }

    @Test
    public void anAddressedDeviceReportsItsVersion() {
        launch(true);
        call("setBleCode bleCode=h:01020304");
        call("sendAddress mac=s:a1a2a3a4a5a6 probeKey=s:05060708 deviceType=s:0102 address=22 floor=3");
        // mac text is sent as six hex bytes, then address 22 as 0x16, floor 3 and the bleCode set
        // before; probeKey and deviceType do not appear.
        assertTrue(packetText().matches("head=20..fff7 data=a1a2a3a4a5a6160301020304"));
        call("startScanning");
        // Data byte 1, 0x16, is address 22, whose deviceType 0102 leads the answer. 134678021 is
        // 0x08070605, data bytes 6 to 9 read little-endian.
        device(hex("30010203"), hex("041601020304050607080000"));
        assertEquals("device_info 0102-2.3.1.134678021.4-16", reply());
    }

    @Test
    public void aTimerReportGivesTheLightStatus() {
        launch(true);
        call("startScanning");
        device(hex("30010203"), hex(TIMERS));
        assertEquals("light_status", replies.get(0).method);
        Map<?, ?> status = (Map<?, ?>) replies.get(0).arguments;
        StringBuilder timers = new StringBuilder();
        // Each timer gives five values joined by colons, with a space after Use, so the expected
        // string holds four groups.
        for (int i = 1; i <= 4; i++) {
            for (String field : new String[]{"Hours", "Minute", "Repeat", "OpenLight", "Use"}) {
                timers.append(status.get("timer" + i + field)).append(field.equals("Use") ? " " : ":");
            }
        }
        assertEquals("1:5:128:0:0 10:0:0:0:32 3:14:0:64:32 0:15:128:64:32 ", timers.toString());
    }

    @Test
    public void packetsThatDoNotDecodeOrAreNotReportsAreIgnored() {
        launch(true);
        call("startScanning");
        byte[] report = report(hex("30010203"), hex(TIMERS));
        byte[] corrupt = report.clone();
        // Flipping one bit of byte 8 must stop the packet decoding; cutting its last byte must do
        // the same.
        corrupt[8] ^= 1;
        scan(corrupt);
        scan(Arrays.copyOf(report, report.length - 1));
        // Head kind b0, instead of 30, encodes correctly but is not handled as a report.
        device(hex("b0010203"), hex(TIMERS));
        assertTrue(replies.isEmpty());
        // The intact report still gives light_status, so the packets before it neither replied nor
        // stopped the scanner.
        scan(report);
        assertEquals("light_status", replies.get(0).method);
    }

    @Test
    public void eachAddressKeepsItsOwnDeviceType() {
        launch(true);
        call("setBleCode bleCode=h:01020304");
        call("sendAddress mac=s:a1a2a3a4a5a6 probeKey=s:05060708 deviceType=s:0102 address=22 floor=3");
        // Address 16 gets deviceType 0304, and the report for 0x10 must find it rather than the
        // 0102 of address 22.
        call("sendAddress mac=s:b1a2a3a4a5a6 probeKey=s:05060708 deviceType=s:0304 address=16 floor=3");
        call("startScanning");
        device(hex("30010203"), hex("041001020304050607080000"));
        assertEquals("device_info 0304-2.3.1.134678021.4-10", reply());
    }
}
