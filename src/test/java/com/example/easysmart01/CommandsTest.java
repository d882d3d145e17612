/*
 * Drives each ble_lib command through Example.sent after a launch with Bluetooth on, and compares
 * the advertised packet, decoded back with the scanner's decoder, with fixed hex. Every test
 * launches afresh, and its first command carries sequence 01. Each later command adds one to the
 * sequence, whatever its kind. Arguments land in the data byte by byte, as the comments below
 * trace.
 */
package com.example.easysmart01;

import static com.example.easysmart01.Example.call;
import static com.example.easysmart01.Example.launch;
import static com.example.easysmart01.Example.sent;
import static com.example.easysmart01.Example.waitForAdvertisements;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each command on ble_lib, decoded from what was advertised: head (kind, sequence, source) and data. */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    @Test
    public void lights() {
        launch(true);
        // Head is kind d0, sequence 01, and source 01 from srcAddr. The data holds destAddr 5,
        // then brightness 80 as 0x50.
        assertEquals("head=d0010100 data=220550000000000000000000",
                sent("setCtLightBrightness srcAddr=1 destAddr=5 brightness=80 isOpen=true yLight=0 wLight=0"));
        // With isOpen false the brightness byte is 00 although 80 was passed, and wLight 40 (0x28)
        // comes before yLight 30 (0x1e).
        assertEquals("head=d0020100 data=720500000000281e00000000",
                sent("setCtLightBrightness srcAddr=1 destAddr=5 brightness=80 isOpen=false yLight=30 wLight=40"));
        // productType h:0a0b goes out as 0b 0a, followed by groupID 3 and brightness 60 (0x3c).
        assertEquals("head=d0030100 data=430b0a033c00000000000000",
                sent("groupControl srcAddr=1 productType=h:0a0b groupID=3 isOpen=true brightness=60 yLight=0 wLight=0"));
        // groupID 3 and sceneID 10 take two bytes each (00 03, 00 0a). Brightness 90 is 0x5a, the
        // colours follow as blue, red, green, then wLight 30 (0x1e) and yLight 20 (0x14).
        assertEquals("head=d0040100 data=b4050003000a5a0301021e14", sent("customizeSetScene srcAddr=1 destAddr=5 groupID=3"
                + " sceneID=10 isOpen=true brightness=90 blue=3 red=1 green=2 wLight=30 yLight=20"));
        assertEquals("head=d0050100 data=4c0307010200000000000000",
                sent("groupSetMode srcAddr=1 groupID=3 speed=7 mode=h:0102"));
    }

    @Test
    public void roomsAndRemotes() {
        launch(true);
        // Room commands use head kind 50 rather than d0, and destAddr 2 and roomId 3 follow the
        // first data byte.
        assertEquals("head=50010100 data=210203000000000000000000", sent("changeRoom srcAddr=1 destAddr=2 roomId=3"));
        assertEquals("head=50020100 data=1d0200000000000000000000", sent("clearRemoteData srcAddr=1 destAddr=2"));
        // A broadcasting command answers success(null), so null here means the plugin did answer;
        // no answer at all would give NO_ANSWER.
        assertNull(call("changeRoom srcAddr=1 destAddr=2 roomId=4"));
    }

    @Test
    public void scenes() {
        launch(true);
        // No srcAddr is passed, so the head's source byte is 00, and opc 1 sits between destAddr 5
        // and groupID 3.
        assertEquals("head=d0010000 data=540501030002000000000000",
                sent("groupScenesControl destAddr=5 opc=1 groupID=3 sceneID=2"));
        // Neither destAddr nor opc is passed, and both of their bytes are 00.
        assertEquals("head=d0020100 data=540000030002000000000000", sent("groupSceneSetting srcAddr=1 groupID=3 sceneID=2"));
        assertEquals("head=d0030100 data=540502030004000000000000",
                sent("settingScene srcAddr=1 destAddr=5 opc=2 groupID=3 sceneID=4"));
        assertEquals("head=d0040100 data=3b0300020000000000000000", sent("sceneTransfer srcAddr=1 groupID=3 sceneID=2"));
    }

    @Test
    public void groups() {
        launch(true);
        // Fourteen other addresses are passed, but the 18 data bytes hold only 13 after
        // startdstaddr 10 (0x0a), so 0x18 is left out.
        assertEquals("head=d0010100 data=004103000a0b0c0d0e0f1011121314151617",
                sent("creatGroup srcAddr=1 groupID=3 startdstaddr=10 ortherdstaddr=h:0b0c0d0e0f101112131415161718"));
        // Both finish packets use head kind d1, unlike creatGroup's d0, though all three carry 18
        // data bytes.
        assertEquals("head=d1020100 data=004103000000000000000000000000000000",
                sent("createGroupFinish srcAddr=1 groupID=3 isBatchSetting=false"));
        assertEquals("head=d1030100 data=450300110600000000000000000000000000",
                sent("createGroupFinish srcAddr=1 groupID=3 isBatchSetting=true"));
        // Byte 2 holds startdstaddr 10 (0x0a) where the batch finish has 00, and again only 13 of
        // the 14 others fit.
        assertEquals("head=d0040100 data=45030a11060b0c0d0e0f1011121314151617",
                sent("batchSetting srcAddr=1 groupID=3 startdstaddr=10 ortherdstaddr=h:0b0c0d0e0f101112131415161718"));
    }

    @Test
    public void switchPanels() {
        launch(true);
        // destAddr 9, ctrl 1 and para 2 follow in that order.
        assertEquals("head=d0010100 data=320901020000000000000000",
                sent("switchPanelSetting srcAddr=1 destAddr=9 ctrl=1 para=2"));
        // With a scene, sceneID 3 comes three bytes after destAddr, ahead of ctrl and para.
        assertEquals("head=d0020100 data=740900000003010200000000",
                sent("switchPanelSettingScene srcAddr=1 destAddr=9 ctrl=1 para=2 sceneID=3"));
        // All three panel bindings start with data byte 0x64. Here a 00 comes after destAddr 9,
        // then groupID 3, sceneID 2 and channel 1.
        assertEquals("head=d0030100 data=640900030002010000000000",
                sent("sceneSettingByPanel srcAddr=1 destAddr=9 groupID=3 sceneID=2 channel=1"));
        assertEquals("head=d0040100 data=640904030100020000000000",
                sent("ctrLightGroupSettingByPanel srcAddr=1 destAddr=9 groupID=3 channel=2"));
        // Binding one light puts addr 4 where the group binding had groupID 3, and 00 where it had
        // 01.
        assertEquals("head=d0050100 data=640904040000020000000000",
                sent("ctrLightSettingByPanel srcAddr=1 destAddr=9 addr=4 channel=2"));
    }

    @Test
    public void timeAndTimers() {
        launch(true);
        // The six dataTime bytes are copied unchanged after groupID 9 and year 3.
        assertEquals("head=d0010100 data=890903180c0c0a1e00000000",
                sent("setDataAndTime srcAddr=1 groupID=9 year=3 dataTime=h:180c0c0a1e00"));
        // After destAddr, now_week_hour 0x2a and now_minute 30 (0x1e), paraByte and minuteByte
        // interleave: 81 05, a2 06, 03 07, 04 08.
        assertEquals("head=50020100 data=b9092a1e8105a20603070408", sent("timingSetting srcAddr=1 destAddr=9"
                + " now_week_hour=0x2a now_minute=30 paraByte=h:81a20304 minuteByte=h:05060708"));
        // Carries the same destAddr, now_week_hour and now_minute as timingSetting, but no timer
        // bytes.
        assertEquals("head=50030100 data=3a092a1e0000000000000000",
                sent("timingConfirm srcAddr=1 destAddr=9 now_week_hour=0x2a now_minute=30"));
    }

    @Test
    public void theSequenceCyclesFrom255To1() {
        launch(true);
        // Calls 1 to 255 use sequences 01 to ff, so the 256th command wraps to 01, never to 00.
        for (int i = 0; i < 255; i++) {
            call("clearRemoteData srcAddr=1 destAddr=2");
        }
        assertEquals("head=50010100 data=1d0200000000000000000000", sent("clearRemoteData srcAddr=1 destAddr=2"));
    }

    @Test
    public void aCommandIsAdvertisedEightTimesThenStops() {
        launch(true);
        call("changeRoom srcAddr=1 destAddr=2 roomId=3");
        // Eight new advertisements must arrive within two seconds of the call, and none after them
        // in the next two.
        assertNotNull(waitForAdvertisements(8));
        assertNull(waitForAdvertisements(1));
    }

    @Test
    public void setModeCodesItsModeLengthIntoTheFirstByte() {
        launch(true);
        // The first data byte goes from 0x38 to 0x88 as mode grows from one byte to six.
        assertEquals("head=d0010100 data=380507010000000000000000", sent("setMode srcAddr=1 destAddr=5 speed=7 mode=h:01"));
        assertEquals("head=d0020100 data=880507010203040506000000",
                sent("setMode srcAddr=1 destAddr=5 speed=7 mode=h:010203040506"));
    }
}
