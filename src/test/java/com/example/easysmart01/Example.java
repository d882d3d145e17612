package com.example.easysmart01;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.cyrovan.encodelib.BleFastDecodeBean;
import com.cyrovan.encodelib.Tool2;
import com.example.ble_lib.ble_lib.BleLibPlugin;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The start: plays the app's Dart side and the devices that answer. Run it by name:
 * mvn -q test -Dtest=Example -Dcalls='isOn; open; isOn; changeRoom srcAddr=1 destAddr=2 roomId=3'
 * Each call is "method key=value ...", a value being a decimal or 0x number, true or false,
 * h:hex (bytes) or s:text. "device head=h:.. data=h:.." plays a device's report to the scanner.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    static final String NOT_IMPLEMENTED = "not implemented";
    static final String NO_ANSWER = "(no answer)";
    /** Calls that answer null and don't advertise. */
    private static final Set<String> QUIET = Set.of("setBleCode", "startScanning");

    static MainActivity activity;
    static MethodChannel bleLib;
    /** Each call on reply_data. */
    static final List<MethodCall> replies = new ArrayList<>();
    /**
     * The last advertisement seen; only one that differs from it counts as new.
     */
    private static AdvertiseData advertised;

    @Test
    public void run() {
        launch(false);
        for (String line : System.getProperty("calls", "").split(";")) {
            if (line.isBlank()) {
                continue;
            }
            // Only the replies that this line causes are printed.
            int seen = replies.size();
            String method = line.trim().split("\\s+")[0];
            Map<String, Object> arguments = arguments(line);
            if (method.equals("device")) {
                device((byte[]) arguments.get("head"), (byte[]) arguments.get("data"));
                System.out.println("device " + BleLibPlugin.bytes2hex((byte[]) arguments.get("head"))
                        + " " + BleLibPlugin.bytes2hex((byte[]) arguments.get("data")));
            } else {
                Object answer = call(line);
                System.out.println(method + " -> " + answer);
                if (method.equals("open")) {
                    // acceptBluetoothRequest also turns the adapter on, so later calls can
                    // advertise.
                    System.out.println("  started " + acceptBluetoothRequest().intent);
                } else if (answer == null && !QUIET.contains(method)) {
                    System.out.println("  packet " + packetText());
                }
            }
            for (MethodCall reply : replies.subList(seen, replies.size())) {
                System.out.println("  reply_data " + reply.method + " " + reply.arguments);
            }
        }
    }

    /** Launches MainActivity and listens on reply_data as the Dart side. */
    static MainActivity launch(boolean bluetoothOn) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor();
        bleLib = new MethodChannel(messenger, "ble_lib");
        // replies is static and shared by all tests, so each launch starts it empty.
        replies.clear();
        new MethodChannel(messenger, "reply_data")
                .setMethodCallHandler((call, result) -> replies.add(call));
        return activity;
    }

    /** Sends "method key=value ..." on ble_lib; gives its answer, NOT_IMPLEMENTED, or NO_ANSWER. */
    static Object call(String line) {
        // Taken before the call, so that later waits count only advertisements that come after it.
        advertised = lastAdvertisement();
        // An array so the callback can write to it; it stays NO_ANSWER if the plugin doesn't
        // answer before invokeMethod returns.
        Object[] answer = {NO_ANSWER};
        bleLib.invokeMethod(line.trim().split("\\s+")[0], arguments(line), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void notImplemented() {
                answer[0] = NOT_IMPLEMENTED;
            }
        });
        return answer[0];
    }

    private static Map<String, Object> arguments(String line) {
        Map<String, Object> arguments = new HashMap<>();
        String[] words = line.trim().split("\\s+");
        for (int i = 1; i < words.length; i++) {
            // A word without '=' gives indexOf -1, and substring then throws.
            String key = words[i].substring(0, words[i].indexOf('='));
            String value = words[i].substring(key.length() + 1);
            if (value.startsWith("h:")) {
                arguments.put(key, hex(value.substring(2)));
            } else if (value.startsWith("s:")) {
                arguments.put(key, value.substring(2));
            } else if (value.equals("true") || value.equals("false")) {
                arguments.put(key, Boolean.parseBoolean(value));
            } else if (value.startsWith("0x")) {
                // "0x2a" gives 42; only lowercase "true" and "false" become booleans.
                arguments.put(key, Integer.parseInt(value.substring(2), 16));
            } else {
                arguments.put(key, Integer.parseInt(value));
            }
        }
        return arguments;
    }

    static byte[] hex(String hex) {
        // An odd digit at the end is dropped: "abc" gives the single byte 0xab; "" gives no bytes.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** The system's part of "open": the user accepts the request, and Bluetooth turns on. */
    static ShadowActivity.IntentForResult acceptBluetoothRequest() {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return request;
    }

    private static AdvertiseData lastAdvertisement() {
        BluetoothLeAdvertiser advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
        // With no advertiser, nothing counts as advertised.
        return advertiser == null ? null : shadowOf(advertiser).getLastAdvertisingData();
    }

    /** Sends a call that broadcasts; gives the packet that it advertised, as packetText does. */
    static String sent(String line) {
        call(line);
        return packetText();
    }

    /**
     * Waits until two advertisements have gone out since the last call (a packet already being
     * sent may go out once more), decodes the last one as the plugin's scanner would and gives it
     * as "head=<hex> data=<hex>".
     */
    static String packetText() {
        // Two, because the first change seen may be one more send of the previous packet.
        AdvertiseData last = waitForAdvertisements(2);
        if (last == null) {
            return "no packet advertised";
        }
        BleFastDecodeBean packet = Tool2.decode(field(last.getManufacturerSpecificData().get(0xfff0)));
        return "head=" + BleLibPlugin.bytes2hex(packet.head) + " data=" + BleLibPlugin.bytes2hex(packet.data);
    }

    /** Waits for count more advertisements, for two seconds at most; gives the last, or null. */
    static AdvertiseData waitForAdvertisements(int count) {
        // Polls every 5 ms for up to two seconds.
        long end = System.currentTimeMillis() + 2000;
        while (count > 0 && System.currentTimeMillis() < end) {
            AdvertiseData last = lastAdvertisement();
            // Compared by identity: a new AdvertiseData with the same content still counts.
            if (last != advertised) {
                advertised = last;
                count--;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // null when fewer than count advertisements came in time.
        return count > 0 ? null : advertised;
    }

    /** The raw advertising field that the plugin's scanner rebuilds: [length][FF][F0][FF][payload]. */
    static byte[] field(byte[] payload) {
        byte[] field = new byte[payload.length + 4];
        // The length counts the type byte, the two id bytes and the payload; a 12-byte payload
        // gives 0x0f.
        field[0] = (byte) (payload.length + 3);
        field[1] = (byte) 0xFF;
        // 0xFF is the manufacturer-data type; F0 FF is id 0xfff0 in little-endian order, the key
        // that packetText reads.
        field[2] = (byte) 0xF0;
        field[3] = (byte) 0xFF;
        System.arraycopy(payload, 0, field, 4, payload.length);
        return field;
    }

    /** Plays a device's report: encodes it as a device would and hands it to the scanner. */
    static void device(byte[] head, byte[] data) {
        scan(report(head, data));
    }

    /** A device's report as it goes on air: encoded, less the 15 bytes that the plugin drops too. */
    static byte[] report(byte[] head, byte[] data) {
        // The last argument is 1 for 18 data bytes and 0 otherwise; other sizes give a null
        // encoding.
        byte[] encoded = Tool2.encode(head, data, false, false, false, data.length == 18 ? 1 : 0).encode;
        if (encoded == null) {
            throw new IllegalArgumentException("a report takes a 4-byte head and 12 or 18 data bytes");
        }
        return BleLibPlugin.interceptByteArry(15, encoded.length, encoded);
    }

    /** Hands payload, as 0xfff0 manufacturer data, to each callback of the scanner. */
    static void scan(byte[] payload) {
        ScanRecord record = ScanRecord.parseFromBytes(field(payload));
        ScanResult result = new ScanResult(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), record, -40, 0);
        // Only callbacks of a scan that has started are reached; without one the payload goes
        // nowhere.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }
}
