/*
 * Drives BLE lighting devices for a Flutter app by sending and receiving Bluetooth advertisements.
 * Each Dart call on the "ble_lib" channel fills shared fields (seq, srcAddr, data, broadcastEvent,
 * bleEncodeType) and then calls startAdv, which wakes one SendThread; that thread rebuilds the
 * head in getHead, encodes head and data with Tool2 and advertises the result as manufacturer data
 * under ID 0xfff0. Ordinary commands go out as a burst of 8 adverts 200 ms apart, while PAIR and
 * SENDADDRESS repeat with a fresh sequence number until another command or stopScanning ends them.
 * In the other direction, startScanning listens for adverts under the same ID, rebuilds the raw AD
 * structure, decodes it with Tool2 and sends pairing addresses, firmware versions and timer states
 * to Dart on the "reply_data" channel. The lock monitor hands work to the thread: it waits in
 * threadLock when idle, and startAdv or engine detach notify it.
 */
package com.example.ble_lib.ble_lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.cyrovan.encodelib.BleFastDecodeBean;
import com.cyrovan.encodelib.BleFastEncodeBean;
import com.cyrovan.encodelib.Tool2;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance serves one Flutter engine. Calls that need an Activity ("open", startScanning)
 * depend on the activity field, which the activity lifecycle callbacks set and clear.
 */
public class BleLibPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {
    /**
     * Request code for the system enable-Bluetooth dialog started by "open"; onActivityResult does
     * not look at it.
     */
    private static final int BLE_REQUEST_CODE = 0x0050;
    private static final int BLUETOOTH_PERMISSION_REQUEST_CODE = 2;
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    private String deviceType;
    /**
     * Sequence byte placed second in every head; written by onMethodCall for each command and by
     * SendThread while PAIR or SENDADDRESS repeat.
     */
    private int seq;

    /**
     * Network key from "setBleCode" or "matchDevice"; appDistributeAddr copies its first 4 bytes
     * into the address packet, so it must be set with at least 4 bytes before "sendAddress".
     */
    private byte[] bleCode;
    private byte[] probeKey1;
    /**
     * Adverts sent in the current burst; SendThread keeps advertising while it is below 8.
     * startAdv resets it to 0, and the starting value 20 and the value written by "stopScanning"
     * both leave the thread idle.
     */
    private int sendCount = 20;
    /**
     * The single background sender; startAdv replaces it only when it is null or has finished.
     */
    private SendThread sendThread;

    /**
     * channel receives calls from Dart; replyChannel is used only to push decoded device reports
     * back to Dart.
     */
    private MethodChannel channel, replyChannel;

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Obtained from the adapter by initBleController only when Bluetooth is on; it stays null
     * until then, and initConfig retries.
     */
    private BluetoothLeAdvertiser bluetoothLeAdvertiser;

    /**
     * Passed to both startAdvertising and stopAdvertising so that the stop call cancels the advert
     * this plugin started.
     */
    private BleAdvertiseCallback advertiseCallback;

    /**
     * Built once in initBleController and reused for every advert.
     */
    private AdvertiseSettings advertiseSettings;

    /**
     * Rebuilt by getHead on every send round from the encoded head and data.
     */
    private AdvertiseData advertiseData;

    /**
     * Selects the head layout in getHead and how SendThread counts sends; null ends the SendThread
     * loop.
     */
    private BroadcastEvent broadcastEvent;

    //数据部分
    byte[] data;
    /**
     * 4-byte packet head built by getHead. The data field above holds the command body: 12 bytes
     * for TYPE1 commands and 18 for the TYPE2 commands creatGroup, createGroupFinish and
     * batchSetting.
     */
    byte[] head;

    private Activity activity;

    /**
     * Monitor shared by threadLock (SendThread waits) and threadNotify (startAdv and engine detach
     * wake it).
     */
    private final Object lock = new Object();

    private BroadcastReceiver broadcastReceiver;

    //默认广播类型
    private BleEncodeType bleEncodeType = BleEncodeType.TYPE1;

    private Context context;
    /**
     * Produces sequence numbers from 1 to 255 and then starts again at 1, so 0 is never handed
     * out; synchronized because both the platform thread and SendThread call it.
     */
    public class PacketSequenceGenerator {

        private int currentSequence = 0;

        public synchronized int getNextSequence() {
            // Example: 254 gives 254 % 255 + 1 = 255, and 255 gives 0 + 1 = 1.
            currentSequence = currentSequence % 255 + 1;
            return currentSequence;
        }
    }


    /**
     * Shared by every command and by the repeating PAIR/SENDADDRESS sends, so consecutive packets
     * get consecutive numbers whatever their source.
     */
    PacketSequenceGenerator generator = new PacketSequenceGenerator();
    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
       // Passes the current activity field; the overload below only overwrites it when non-null,
       // so the activity callbacks remain the main source of the Activity.
       onAttachedToEngine(flutterPluginBinding.getBinaryMessenger(), activity);
    }

    /// 与Engine建立MethodChannel并初始化蓝牙广播
    private void onAttachedToEngine(BinaryMessenger messenger, Activity activity) {
        // A null argument leaves any Activity already stored untouched.
        if(activity != null) {
            this.activity = activity;
        }
        // Method calls from Dart arrive on "ble_lib" and are dispatched to onMethodCall.
        channel = new MethodChannel(messenger, "ble_lib");
        channel.setMethodCallHandler(this);
        // Outgoing only: the scan callback invokes getAddress, device_info and light_status on it.
        replyChannel = new MethodChannel(messenger, "reply_data");
        // Can be null on hardware without Bluetooth; isAvailable reports exactly that.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Does nothing when Bluetooth is off; initConfig calls it again later.
        initBleController();
    }

    /**
     * Maps a one-byte field address, as two lowercase hex digits, to the device type hex sent with
     * "sendAddress"; getVersion reads it to label firmware reports.
     */
    private Map<String, String> deviceMap = new HashMap<>();

    /**
     * 只管接收数据
     */
    ScanCallback callback = new ScanCallback() {
        // Called for each advert that passes the 0xfff0 manufacturer filter set in startScanning.
        // Each manufacturer entry under 0xfff0 is rebuilt into a raw AD structure, decoded by
        // Tool2, and routed by the type and kind bits of the first head byte.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            ScanRecord record = null;
            // getScanRecord needs API 21; on older versions the record stays null and the result
            // is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                record = result.getScanRecord();
            }
            if (record != null) {
                SparseArray<byte[]> manufacturerData = record.getManufacturerSpecificData();
                if (manufacturerData != null) {
                    for (int i = 0; i < manufacturerData.size(); i++) {
                        int manufacturerId = manufacturerData.keyAt(i);
                        byte[] manufacturerSpecificData = manufacturerData.valueAt(i);
                        // AD length byte counts the AD type byte and the 2-byte manufacturer ID
                        // plus the payload; for a 20-byte payload it is 23, written "17".
                        String head = String.format("%02X", manufacturerSpecificData.length + 3);
                        String rec = encodeHexString(manufacturerSpecificData);

                        if (manufacturerId == 0xfff0) {
                            // Reassembles length, AD type 0xFF and ID 0xFFF0 in little-endian
                            // order (F0 FF) ahead of the payload, the layout Tool2.decode receives
                            // here.
                            String rawRecord = head + "FFF0FF" + rec;
                            BleFastDecodeBean decode = Tool2.decode(hexStringToByteArray(rawRecord));
                            // Only a success flag of 0 with non-empty head and data is processed;
                            // anything else is dropped silently.
                            if (decode != null && decode.getSuccessFlag() == 0
                                    && decode.getHead() != null && decode.getHead().length > 0
                                    && decode.getData() != null && decode.getData().length > 0) {
                                Log.i("getData", bytes2hex(decode.getData()));
                                // head[0] is a signed byte, so the shift yields 0 when the top bit
                                // is clear and -1 when it is set; only 0 passes the checks below.
                                int type = decode.getHead()[0] >> 7;
                                // Bits 4–6 of the first head byte; for example 0x10 gives type 0,
                                // kind 1 and 0x30 gives type 0, kind 3.
                                int kind = (decode.getHead()[0] >> 4) & 0b111;


                                // Data bytes 0–5, 8–11 and 6–7 are sent in that order as
                                // "staffId-project-barcode" hex; the length check keeps the
                                // 12-byte slices in range.
                                if (type == 0 && kind == 1 && decode.getData().length >= 12) {//配对成功返回地址
                                    String staffId = bytes2hex(interceptByteArry(0, 6, decode.getData()));
                                    String project = bytes2hex(interceptByteArry(8, 12, decode.getData()));
                                    String barcode = bytes2hex(interceptByteArry(6, 8, decode.getData()));
                                    String addressString = staffId + "-" + project + "-" + barcode;
                                    replyChannel.invokeMethod("getAddress", addressString);
                                } else if (type == 0 && kind == 3) {//设备上报
                                    Log.i("BlePlugin", "decode1.getData()" + bytes2hex(decode.getData()));
                                    Log.i("BlePlugin", "decode1.getData()[0]" + ((byte) (decode.getData()[0] & 0x0f)));
                                    // The low nibble of the first data byte picks the report: 0x04
                                    // is a firmware version (needs 10 bytes), 0x0b a timer status
                                    // (needs 12 bytes); other values and shorter data are ignored.
                                    if ((byte) (decode.getData()[0] & 0x0f) == 0x04) {
                                        if (decode.getData().length >= 10) {
                                            getVersion(decode.getData());
                                        }
                                    } else if ((byte) (decode.getData()[0] & 0x0f) == 0x0b) {
                                        if (decode.getData().length >= 12) {
                                            sendLightStatus(decode.getData());
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Every command case follows one pattern: take the next sequence number, choose encode type
     * and event, store srcAddr and a fixed-size data array, then call startAdv and reply success
     * before anything is sent. Integer arguments are unboxed, so a missing argument throws a
     * NullPointerException.
     */
    @SuppressLint("MissingPermission")
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        int para;
        int destAddr;
        // Six-byte padding buffer for the mode/colour cases; slots not filled by the caller's
        // bytes stay 0.
        byte[] zeroByte = new byte[6];
        Arrays.fill(zeroByte, (byte) 0x00);

        switch (call.method) {
            case "changeRoom": //修改房间/场景
                // Logs seq before it is reassigned, so the number shown is the previous command's.
                Log.i(TAG, "包序号" + seq);
                seq = generator.getNextSequence();
                bleEncodeType = BleEncodeType.TYPE1;
                broadcastEvent = BroadcastEvent.EDITROOM;
                destAddr = call.argument("destAddr");
                srcAddr = call.argument("srcAddr");
                // The (byte)(int) cast unboxes the Integer and keeps its low 8 bits; a roomId of
                // 300 would be sent as 44.
                data = new byte[]{(byte) 0x21, (byte) destAddr, (byte) (int) call.argument("roomId"), 0, 0, 0, 0, 0, 0, 0, 0, 0,};
                startAdv();

                result.success(null);
                break;
            case "clearRemoteData": //清除遥控数据
                Log.i(TAG, "包序号" + seq);
                seq = generator.getNextSequence();
                bleEncodeType = BleEncodeType.TYPE1;
                broadcastEvent = BroadcastEvent.EDITROOM;
                destAddr = call.argument("destAddr");
                srcAddr = call.argument("srcAddr");
                data = new byte[]{(byte) 0x1d, (byte) destAddr, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,};

                startAdv();

                result.success(null);
                break;
            case "setCtLightBrightness": //色温灯亮度/开关
                Log.i(TAG, "包序号" + seq);
                seq = generator.getNextSequence();
                bleEncodeType = BleEncodeType.TYPE1;
                broadcastEvent = BroadcastEvent.LIGHTCONTROLS;
                // Brightness is only used when isOpen is true; closing sends brightness 0 in the
                // same byte.
                int brightness = call.argument("brightness");
                srcAddr = call.argument("srcAddr");
                boolean isOpen = call.argument("isOpen");
                destAddr = call.argument("destAddr");
                int yLight = call.argument("yLight");
                int wLight = call.argument("wLight");
                Log.i("BlePlugin", "收到的数据" + "srcAddr" + srcAddr +
                        "brightness" + brightness +
                        "isOpen" + isOpen);
                // Any non-zero white or yellow value selects the 0x72 layout with wLight and
                // yLight in bytes 6 and 7; otherwise the plain 0x22 brightness layout is used.
                if (yLight != 0 || wLight != 0) {
                    data = new byte[]{(byte) 0x72, (byte) destAddr, (byte) (!isOpen ? 0 : brightness), 0, 0, 0, (byte) wLight, (byte) yLight, 0, 0, 0, 0};
                } else {
                    data = new byte[]{(byte) 0x22, (byte) destAddr, (byte) (!isOpen ? 0 : brightness), 0, 0, 0, 0, 0, 0, 0, 0, 0,};
                }

                startAdv();

                result.success(null);
                break;
            case "groupScenesControl":
                Log.i(TAG, "包序号" + seq);
                seq = generator.getNextSequence();
                bleEncodeType = BleEncodeType.TYPE1;
                broadcastEvent = BroadcastEvent.LIGHTCONTROLS;
                // Same 0x54 layout as "settingScene": destination, opc, groupID, a zero, then
                // sceneID.
                data = new byte[]{
                        (byte) 0x54, (byte) (int) call.argument("destAddr"), (byte) (int) call.argument("opc"), (byte) (int) call.argument("groupID"), 0, (byte) (int) call.argument("sceneID"), 0, 0, 0, 0, 0, 0
                };
                startAdv();

                result.success(null);
                break;
            case "groupSceneSetting"://一键场景设置
                bleEncodeType = BleEncodeType.TYPE1;
                broadcastEvent = BroadcastEvent.LIGHTCONTROLS;
                seq = generator.getNextSequence();
                srcAddr = call.argument("srcAddr");
                // Uses the 0x54 layout with destination and opc forced to 0.
                data = new byte[]{
                        (byte) 0x54, (byte) 0x00, (byte) 0x00, (byte) (int) call.argument("groupID"), 0, (byte) (int) call.argument("sceneID"), 0, 0, 0, 0, 0, 0
                };
                startAdv();

                result.success(null);
                break;
            case "sceneSettingByPanel"://开关面板设置灯组场景
                bleEncodeType = BleEncodeType.TYPE1;
                broadcastEvent = BroadcastEvent.LIGHTCONTROLS;
                seq = generator.getNextSequence();
                srcAddr = call.argument("srcAddr");
                destAddr = call.argument("destAddr");
                para = call.argument("sceneID");
                // sceneID goes in byte 5 and the channel number in byte 6, with byte 2 fixed at 0.
                data = new byte[]{
                        (byte) 0x64,
                        (byte) destAddr,
                        0,
                        (byte) (int) call.argument("groupID"),
                        0,
                        (byte) para,
                        (byte) (int) call.argument("channel"),
                        0, 0, 0, 0, 0,
                };
                startAdv();
                result.success(null);
                break;
            case "settingScene": //无线开关面板场景设置
                bleEncodeType = BleEncodeType.TYPE1;
                broadcastEvent = BroadcastEvent.LIGHTCONTROLS;
                seq = generator.getNextSequence();
                srcAddr = call.argument("srcAddr");
                data = new byte[]{(byte) 0x54,
                        (byte) (int) call.argument("destAddr"),
                        (byte) (int) call.argument("opc"),
                        (byte) (int) call.argument("groupID"),
                        0,
                        (byte) (int) call.argument("sceneID"),
                        0, 0, 0, 0, 0, 0,};
                startAdv();
                result.success(null);
                break;
            case "sendAddress":
                bleEncodeType = BleEncodeType.TYPE1;
                broadcastEvent = BroadcastEvent.SENDADDRESS;
                // No sequence number is taken here; SendThread advances seq on every SENDADDRESS
                // round.
                int address = call.argument("address");
                // Hex arguments are decoded with hexStringToByteArray, so each needs an even
                // length; the address keeps its low 8 bits.
                appDistributeAddr(hexStringToByteArray(call.argument("mac")), hexStringToByteArray(call.argument("probeKey")), hexStringToByteArray(call.argument("deviceType")), (byte) address, call.argument("floor"));
                result.success(null);
                break;
            //灯光控制开始-------------------------------------------------
            case "open"://开启蓝牙
                // Asks the system to show the enable-Bluetooth dialog; without an Activity nothing
                // is shown.
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                if (activity != null) {
                    activity.startActivityForResult(enableBtIntent, BLE_REQUEST_CODE);
                }
                // Returns true at once, whatever the user chooses in the dialog.
                result.success(true);
                break;
            case "setBleCode"://设置入网密钥
                // Stores the key and also hands it to Tool2 for later encoding and decoding.
                bleCode = call.argument("bleCode");
                Tool2.setBleCode(bleCode);
                result.success(null);
                break;
            case "sceneTransfer"://同步场景
                bleEncodeType = BleEncodeType.TYPE1;
                broadcastEvent = BroadcastEvent.LIGHTCONTROLS;
                seq = generator.getNextSequence();
                srcAddr = call.argument("srcAddr");
                // Unlike the other commands this layout has no destination byte: groupID, a zero,
                // then sceneID.
                data = new byte[]{
                        0x3b,
                        (byte) (int) call.argument("groupID"),  //组别号
                        0x0,
                        (byte) (int) call.argument("sceneID"),//场景号
                        0, 0, 0, 0, 0, 0, 0, 0,
                };
                startAdv();

                result.success(null);
                break;
            case "setMode"://设置声音灯
                Log.i(TAG, "包序号" + seq);
                seq = generator.getNextSequence();
                bleEncodeType = BleEncodeType.TYPE1;
                broadcastEvent = BroadcastEvent.LIGHTCONTROLS;
                int speed;
                speed = call.argument("speed");
                destAddr = call.argument("destAddr");
                srcAddr = call.argument("srcAddr");
                byte[] colors;
                colors = call.argument("mode");
                // Copies each mode byte into zeroByte one slot at a time; more than six bytes
                // makes Arrays.fill throw.
                for (int i = 0; i < colors.length; i++) {
                    Arrays.fill(zeroByte, i, i + 1, colors[i]);
                }
                // + binds tighter than <<, so the first byte is ((length + 2) << 4) + 8; three
                // mode bytes give (5 << 4) + 8 = 88 = 0x58.
                data = new byte[]{(byte) ((colors.length + 2 << 4) + 8),
                        (byte) destAddr,
                        (byte) speed,
                        zeroByte[0],
                        zeroByte[1],
                        zeroByte[2],
                        zeroByte[3],
                        zeroByte[4],
                        zeroByte[5],
                        0, 0, 0};
                startAdv();
                result.success(null);
                break;
            case "groupSetMode"://组设置声音灯
                Log.i(TAG, "包序号" + seq);
                seq = generator.getNextSequence();
                bleEncodeType = BleEncodeType.TYPE1;
                broadcastEvent = BroadcastEvent.LIGHTCONTROLS;
                speed = call.argument("speed");
                int groupID = call.argument("groupID");
                srcAddr = call.argument("srcAddr");
                byte[] mode = call.argument("mode");
                for (int i = 0; i < mode.length; i++) {
                    Arrays.fill(zeroByte, i, i + 1, mode[i]);
                }
                // Same header rule with +12 instead of +8; three mode bytes give 80 + 12 = 92 =
                // 0x5C, and the group ID takes the destination slot.
                data = new byte[]{
                        (byte) ((mode.length + 2 << 4) + 12),
                        (byte) groupID,
                        (byte) speed,
                        zeroByte[0],
                        zeroByte[1],
                        zeroByte[2],
                        zeroByte[3],
                        zeroByte[4],
                        zeroByte[5],
                        0, 0, 0};
                startAdv();
                result.success(null);
                break;
            case "setDataAndTime"://设置日期与时间
                bleEncodeType = BleEncodeType.TYPE1;
                broadcastEvent = BroadcastEvent.LIGHTCONTROLS;
                seq = generator.getNextSequence();
                srcAddr = call.argument("srcAddr");
                // The destination byte comes from the "groupID" argument and the third byte from
                // "year"; "dataTime" must hold at least 6 bytes.
                int dstAddr = call.argument("groupID");
                int week = call.argument("year");
                byte[] time = call.argument("dataTime");
                data = new byte[]{
                        (byte) 0x89,
                        (byte) dstAddr,
                        (byte) week,
                        time[0], time[1], time[2], time[3], time[4], time[5],
                        0, 0, 0
                };
                startAdv();
                result.success(null);
                break;
            case "creatGroup"://创建灯组
                Log.i(TAG, "包序号" + seq);
                seq = generator.getNextSequence();
                broadcastEvent = BroadcastEvent.LIGHTCONTROLS;
                // TYPE2 packets carry an 18-byte data array instead of 12; the encode type is
                // passed to Tool2 in getHead.
                bleEncodeType = BleEncodeType.TYPE2;
                srcAddr = call.argument("srcAddr");
                groupID = call.argument("groupID");
                int startDstAddr = call.argument("startdstaddr");
                byte[] otherDstAddr = call.argument("ortherdstaddr");

                // "ortherdstaddr" must hold at least 13 bytes, placed after the start address at
                // bytes 5–17.
                data = new byte[]{
                        0, 0x41,
                        (byte) groupID, 0,
                        (byte) startDstAddr,
                        otherDstAddr[0], otherDstAddr[1], otherDstAddr[2],
                        otherDstAddr[3], otherDstAddr[4], otherDstAddr[5],
                        otherDstAddr[6], otherDstAddr[7], otherDstAddr[8],
                        otherDstAddr[9], otherDstAddr[10], otherDstAddr[11],
                        otherDstAddr[12]
                };
                startAdv();
                result.success(null);
                break;
            case "groupControl":    //控制灯组
                Log.i(TAG, "包序号" + seq);
                seq = generator.getNextSequence();
                bleEncodeType = BleEncodeType.TYPE1;
                broadcastEvent = BroadcastEvent.LIGHTCONTROLS;
                srcAddr = call.argument("srcAddr");
                byte[] productType = call.argument("productType");
                groupID = call.argument("groupID");
                isOpen = call.argument("isOpen");
                brightness = call.argument("brightness");
                yLight = call.argument("yLight");
                wLight = call.argument("wLight");
                Log.i("BlePlugin", "包序号" + seq + "productType" + bytes2hex(productType));
                Log.i("BlePlugin", "传过来的productType" + bytes2hex(productType) + "传过来的brightness" + brightness);
                // A non-zero white or yellow value selects the 0x93 layout carrying wLight and
                // yLight; otherwise 0x43 carries only brightness. productType needs 2 bytes and is
                // written with index 1 first.
                if (yLight != 0 || wLight != 0) {
                    //灯光亮度数据
                    data = new byte[]{(byte) 0x93,
                            productType[1],
                            productType[0],
                            (byte) groupID,
                            (byte) (!isOpen ? 0 : brightness),//亮度
                            0, 0, 0,
                            (byte) wLight,//白光
                            (byte) yLight,//黄光
                            0, 0
                    };
                } else {
                    data = new byte[]{(byte) 0x43,
                            productType[1], productType[0],
                            (byte) groupID,
                            (byte) (!isOpen ? 0 : brightness),
                            0,
                            0, 0, 0, 0, 0, 0};
                }

                startAdv();
                result.success(null);
                break;
            case "customizeSetScene"://场景自定义设置
                bleEncodeType = BleEncodeType.TYPE1;
                broadcastEvent = BroadcastEvent.LIGHTCONTROLS;
                seq = generator.getNextSequence();
                srcAddr = call.argument("srcAddr");
                destAddr = call.argument("destAddr");
                int dataGroupID = call.argument("groupID");
                int sceneID = call.argument("sceneID");
                // Despite its name, close holds the isOpen argument: true sends the brightness,
                // false sends 0.
                boolean close = call.argument("isOpen");
                brightness = call.argument("brightness");
                yLight = call.argument("yLight");
                wLight = call.argument("wLight");
                int red = call.argument("red");
                int green = call.argument("green");

                // Byte order is destination, 0, group, 0, scene, brightness, then blue, red,
                // green, white and yellow.
                data = new byte[]{
                        (byte) 0xb4,
                        (byte) destAddr,//设备地址
                        (byte) 0x00,
                        (byte) dataGroupID, //组id
                        (byte) 0x00,
                        (byte) sceneID, //场景id
                        (byte) (close ? brightness : 0), //亮度
                        (byte) (int) call.argument("blue"), //蓝
                        (byte) red, //红
                        (byte) green, //绿
                        (byte) wLight,//白光
                        (byte) yLight,//黄光
                };
                startAdv();
                result.success(null);
                break;
            case "switchPanelSetting"://开关面板对灯组开关状态设置
                bleEncodeType = BleEncodeType.TYPE1;
                broadcastEvent = BroadcastEvent.LIGHTCONTROLS;
                seq = generator.getNextSequence();
                srcAddr = call.argument("srcAddr");
                destAddr = call.argument("destAddr");
                para = call.argument("para");
                // ctrl and para fill bytes 2 and 3 after the destination; the rest is zero.
                data = new byte[]{(byte) 0x32,
                        (byte) destAddr,
                        (byte) (int) call.argument("ctrl"),
                        (byte) para,
                        0, 0, 0, 0, 0, 0, 0, 0,};
                startAdv();
                result.success(null);
                break;
            case "switchPanelSettingScene":
                bleEncodeType = BleEncodeType.TYPE1;
                broadcastEvent = BroadcastEvent.LIGHTCONTROLS;
                seq = generator.getNextSequence();
                srcAddr = call.argument("srcAddr");
                destAddr = call.argument("destAddr");
                para = call.argument("para");
                int ctrl = call.argument("ctrl");
                // sceneID, ctrl and para fill bytes 5, 6 and 7.
                data = new byte[]{
                        (byte) 0x74,
                        (byte) destAddr,
                        (byte) 0,
                        0, 0, (byte) (int) call.argument("sceneID"),
                        (byte) ctrl,
                        (byte) para,
                        0, 0, 0, 0
                };
                startAdv();
                result.success(null);
                break;
            case "timingSetting"://定时设置
                bleEncodeType = BleEncodeType.TYPE1;
                broadcastEvent = BroadcastEvent.EDITROOM;//和房间设置一块处理
                seq = generator.getNextSequence();
                srcAddr = call.argument("srcAddr");
                destAddr = call.argument("destAddr");
                int now_week_hour = call.argument("now_week_hour");
                int now_minute = call.argument("now_minute");
                byte[] para_byte = call.argument("paraByte");
                byte[] minute_byte = call.argument("minuteByte");

                // The four entries of each array are interleaved as (para, minute) pairs in bytes
                // 4–11, so both arrays need at least 4 bytes.
                data = new byte[]{
                        (byte) 0xb9,
                        (byte) destAddr,
                        (byte) now_week_hour,
                        (byte) now_minute,
                        para_byte[0],
                        minute_byte[0],
                        para_byte[1],
                        minute_byte[1],
                        para_byte[2],
                        minute_byte[2],
                        para_byte[3],
                        minute_byte[3],
                };
                startAdv();
                result.success(null);
                break;
            case "timingConfirm"://时间确认
                bleEncodeType = BleEncodeType.TYPE1;
                broadcastEvent = BroadcastEvent.EDITROOM;//和房间设置一块处理
                seq = generator.getNextSequence();
                srcAddr = call.argument("srcAddr");
                destAddr = call.argument("destAddr");
                now_week_hour = call.argument("now_week_hour");
                now_minute = call.argument("now_minute");
                // Only the current week/hour and minute bytes are sent; the timer slots stay zero.
                data = new byte[]{
                        (byte) 0x3a,
                        (byte) destAddr,
                        (byte) now_week_hour,
                        (byte) now_minute,
                        0, 0, 0, 0, 0, 0, 0, 0
                };
                startAdv();
                result.success(null);
                break;
            case "ctrLightGroupSettingByPanel"://开关面板控制灯组开关状态
                bleEncodeType = BleEncodeType.TYPE1;
                broadcastEvent = BroadcastEvent.LIGHTCONTROLS;
                seq = generator.getNextSequence();
                srcAddr = call.argument("srcAddr");
                // Byte 2 is fixed at 4 and byte 4 at 1, with the group in byte 3 and the channel
                // in byte 6.
                data = new byte[]{(byte) 0x64,
                        (byte) (int) call.argument("destAddr"),
                        4,
                        (byte) (int) call.argument("groupID"),
                        1,
                        0,
                        (byte) (int) call.argument("channel"),//通道号
                        0, 0, 0, 0, 0};
                startAdv();
                result.success(null);
                break;
            case "ctrLightSettingByPanel"://开关面板设置灯状态
                bleEncodeType = BleEncodeType.TYPE1;
                broadcastEvent = BroadcastEvent.LIGHTCONTROLS;
                seq = generator.getNextSequence();
                srcAddr = call.argument("srcAddr");
                destAddr = call.argument("destAddr");
                int addr = call.argument("addr");
                int channel = call.argument("channel");
                // Same 0x64 layout as the group case, but with a device address in byte 3 and byte
                // 4 left at 0.
                data = new byte[]{(byte) 0x64, (byte) destAddr, 4, (byte) addr, 0, 0, (byte) channel, 0, 0, 0, 0, 0};
                startAdv();
                result.success(null);
                break;
            case "createGroupFinish":
                Log.i(TAG, "包序号" + seq);
                seq = generator.getNextSequence();
                bleEncodeType = BleEncodeType.TYPE2;
                broadcastEvent = BroadcastEvent.CREATEFINISH;
                srcAddr = call.argument("srcAddr");
                int groupNumber = call.argument("groupID");
                isOpen = call.argument("isBatchSetting");//批量设置
                // isBatchSetting chooses between two 18-byte layouts: 0x45 with fixed 0x11 and 6
                // in bytes 3–4, or the 0x41 create-group layout with no member addresses.
                if (isOpen) { //批量设置
                    data = new byte[]{
                            0x45, (byte) groupNumber,//组号
                            0,
                            0x11, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                    };
                    Log.i(TAG, "data部分" + bytes2hex(data));
                } else //创建组
                    data = new byte[]{
                            0, 0x41,
                            (byte) groupNumber,//组号
                            0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                    };
                startAdv();
                result.success(null);
                break;
            case "batchSetting"://设备批量设置
                Log.i(TAG, "包序号" + seq);
                seq = generator.getNextSequence();
                bleEncodeType = BleEncodeType.TYPE2;
                broadcastEvent = BroadcastEvent.LIGHTCONTROLS;
                srcAddr = call.argument("srcAddr");
                startDstAddr = call.argument("groupID");
                int dataStartDstAddr = call.argument("startdstaddr");
                byte[] dataOtherDstAddr = call.argument("ortherdstaddr");
                // Bytes 3 and 4 are fixed at 17 and 6; "ortherdstaddr" must hold at least 13
                // bytes.
                data = new byte[]{
                        0x45,//控制码0x45
                        (byte) startDstAddr,//组号
                        (byte) dataStartDstAddr,//起始灯地址
                        17,
                        6,
                        dataOtherDstAddr[0],
                        dataOtherDstAddr[1],
                        dataOtherDstAddr[2],
                        dataOtherDstAddr[3],
                        dataOtherDstAddr[4],
                        dataOtherDstAddr[5],
                        dataOtherDstAddr[6],
                        dataOtherDstAddr[7],
                        dataOtherDstAddr[8],
                        dataOtherDstAddr[9],
                        dataOtherDstAddr[10],
                        dataOtherDstAddr[11],
                        dataOtherDstAddr[12]
                };
                startAdv();
                result.success(null);
                break;

            //灯光控制结束-----------------------------------------
            case "matchDevice"://设备配对
                bleEncodeType = BleEncodeType.TYPE1;
                // Stores the key but, unlike "setBleCode", does not pass it to Tool2.
                bleCode = call.argument("bleCode");
                initConfig(result);
                // For PAIR, getHead replaces data with 12 zero bytes, so no earlier command's data
                // is sent.
                broadcastEvent = BroadcastEvent.PAIR;
                startAdv();
                result.success(null);
                break;
            case "startScanning"://开启监听接受数据
                startScanning();
                result.success(null);
                break;
            case "stopScanning":
                // Also stops any advert, so this call ends both directions.
                bluetoothAdapter.getBluetoothLeScanner().stopScan(callback);
                if (bluetoothLeAdvertiser != null) bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
                // 20 is at least 8, so SendThread parks on its next round; this is also the only
                // shown way to end a PAIR or SENDADDRESS loop besides another command or detach.
                sendCount = 20;
                result.success("true");
                break;
            case "isOn":
                initConfig(result);
                // Throws a NullPointerException when the device has no adapter.
                result.success(bluetoothAdapter.isEnabled());
                break;
            case "isAvailable":
                initConfig(result);
                // initConfig calls initBleController, which already checks the adapter for null
                // before use.
                result.success(bluetoothAdapter != null);
                break;
            case "getPlatformVersion":
                result.success("Android " + android.os.Build.VERSION.RELEASE);
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * Lazily builds the advertiser when an earlier attempt found Bluetooth off; the result
     * argument is not used, so null is accepted.
     */
    private void initConfig(Result result) {
        if (bluetoothLeAdvertiser == null) initBleController();
    }

    /**
     * 计算校验和：三个参数与数据各字节之和取低八位
     */
    public static byte calculateChecksum(int type, int productId, int staffId, byte[] data) {
        // Sums the three ints and each data byte read as 0–255, then keeps the low 8 bits; for
        // example 1 + 2 + 255 + 0x10 = 274, and 274 & 0xFF = 0x12.
        int checkSum = 0;

        checkSum += type;

        checkSum += productId;

        checkSum += staffId;

        for (byte b : data) {
            // The mask reads each byte as 0–255; without it bytes of 0x80 and above would
            // subtract.
            checkSum += b & 0xFF;
        }

        return (byte) (checkSum & 0xFF); //取低八位
    }

    /**
     * Turns data into 16-bit service UUIDs in place of manufacturer data; each 4-hex-digit string
     * from bytes2List becomes one UUID.
     */
    private AdvertiseData getAdvertiseData(byte[] data) {
        String[] uuidList = bytes2List(data);
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        for (String uuid : uuidList){
            // Places the 16-bit value inside the Bluetooth Base UUID; "3412" becomes
            // 00003412-0000-1000-8000-00805f9b34fb.
            builder.addServiceUuid(ParcelUuid.fromString("0000" + uuid + "-0000-1000-8000-00805f9b34fb"));
        }
        return builder.build();
    }

    /**
     * Converts each byte to two uppercase hex digits, then joins neighbouring bytes with their
     * order swapped; bytes {0x12, 0x34} give "3412". The output always has 12 entries, and slots
     * with no byte give the text "null".
     */
    private String[] bytes2List(byte[] bytes){
        String[] result = new String[12];
        String[] hex = new String[24];
        for (int i = 0; i < bytes.length; i++) {
            hex[i] = to16String((bytes[i] & 0xFF) / 16) + to16String((bytes[i] & 0xFF) % 16);
        }
        for (int i = 0; i < hex.length; i+=2) {
                 // hex[i + 1] comes first, so the second byte of each pair becomes the high half
                 // of the 16-bit value.
                 result[i / 2] = hex[i + 1] + hex[i];
        }
        return result;
    }

    /**
     * Returns one hex digit for 0–15, with uppercase letters; 11 gives "B" and 7 gives "7". Other
     * values come back as their decimal text.
     */
    private String to16String(int num){
        switch (num){
            case 10:
                return "A";
            case 11:
                return "B";
            case 12:
                return "C";
            case 13:
                return "D";
            case 14:
                return "E";
            case 15:
                return "F";
        }
        return String.valueOf(num);
    }

    private void initBleController() {
        // Requires an adapter that is switched on; otherwise advertiser, callback and settings all
        // stay unset.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            //广播管理器
            bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
            //设置广播回调
            advertiseCallback = new BleAdvertiseCallback();
            // Low latency and high power with a timeout of 0, which Android treats as no time
            // limit; the send thread itself stops each advert after one round.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //设置广播参数
                advertiseSettings = new AdvertiseSettings.Builder()
                        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                        .setTimeout(0)
                        .setConnectable(true)
                        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                        .build();
            }
        }
    }

    /**
     * Reuses the running sender, or starts a new one if the previous one ended after engine
     * detach. Resetting sendCount before the notify means the woken thread sees a fresh burst of
     * 8.
     */
    private void startAdv() {
        if (sendThread == null || !sendThread.isAlive()) {
            sendThread = new SendThread();
            sendThread.start();
        }
        sendCount = 0;
        threadNotify();
    }

    /**
     * Only the send thread waits on lock, so notify wakes it if it is parked; a notify when nobody
     * waits has no effect.
     */
    private void threadNotify() {
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Called by SendThread when nothing is left to send; it blocks until startAdv or
     * onDetachedFromEngine calls threadNotify.
     */
    private void threadLock() {
        synchronized (lock) {
            try {
                // Checked again under the lock, so that a command or a detach that comes after the
                // send thread's own check still wakes it.
                if (broadcastEvent != null && (sendCount >= 8 || !bluetoothAdapter.isEnabled())) lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 生成广播包头并编码广播数据
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void getHead(int seq) {
        // Each event gets a 4-byte head: an event-specific first byte, the sequence number, then
        // either 0xFF and a checksum (PAIR, SENDADDRESS) or the source address and 0 (the other
        // events).
        switch (broadcastEvent) {
            case PAIR:
                // Pairing always advertises an all-zero body, so the checksum below is 0 + 0 + 255
                // = 0xFF.
                data = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                head = new byte[]{
                        0,
                        (byte) seq, //包序号
                        (byte) 255,
                        calculateChecksum(0, 0, 255, data)//校验和
                };
                break;
            case SENDADDRESS:
                // The checksum covers the 12-byte address packet built by appDistributeAddr.
                head = new byte[]{
                        0x20,
                        (byte) seq, //包序号
                        (byte) 0xFF,
                        calculateChecksum(0, 0, 255, data) //校验和
                };
                break;
            case LIGHTCONTROLS:
                // LIGHTCONTROLS, EDITROOM and CREATEFINISH differ only in the first head byte
                // (0xd0, 0x50, 0xd1).
                head = new byte[]{
                        (byte) 0xd0,
                        (byte) seq, //包序号
                        (byte) srcAddr, //源地址
                        0
                };
                break;
            case EDITROOM:
                head = new byte[]{
                        (byte) 0x50,
                        (byte) seq, //包序号
                        (byte) srcAddr, //源地址
                        0
                };
                break;
            case CREATEFINISH:
                head = new byte[]{
                        (byte) 0xd1,
                        (byte) seq, //包序号
                        (byte) srcAddr, //源地址
                        0
                };
                break;
        }
        // The three false flags and the encode type value are passed to Tool2 unchanged for each
        // event.
        BleFastEncodeBean encode = Tool2.encode(head, data, false, false, false, bleEncodeType.value);
        // Skips the first 15 bytes of the encoder output; copyOfRange keeps the rest up to the
        // end.
        byte[] payload = interceptByteArry(15, encode.getEncode().length, encode.getEncode());
        // addManufacturerData adds the AD type and the 2-byte ID when advertising, which is why
        // the scan side has to rebuild them before decoding.
        advertiseData = new AdvertiseData.Builder()
                .addManufacturerData(0xfff0, payload)
                .build();
        Log.i(TAG, "head部分" + bytes2hex(head) + "data部分" + bytes2hex(data) + "seq" + seq);
    }

    /**
     * 开启扫描
     */
    private void startScanning() {
        // Recreated empty on each call, before the adapter check.
        uploadAddress = new ArrayList();
        // Without an adapter scanning is skipped, but the caller still gets success.
        if (bluetoothAdapter == null) {
            return;
        }
        if (bluetoothAdapter.isEnabled()) {
            Log.i(TAG, "蓝牙已打开");
        }
        BluetoothManager mBluetoothManager = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Needs an attached Activity; with none this throws a NullPointerException.
            mBluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bluetoothAdapter = mBluetoothManager.getAdapter();
        }
        //只接收厂商标识为0xfff0的广播
        ScanFilter scanFilter = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A null data mask matches any payload under manufacturer ID 0xfff0, so only this
            // plugin's ID reaches the callback.
            scanFilter = new ScanFilter.Builder()
                    .setManufacturerData(0xfff0, null)
                    .build();
        }
        List<ScanFilter> scanFilters = new ArrayList<>();
        scanFilters.add(scanFilter);

        ScanSettings.Builder scanBuilder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanBuilder = new ScanSettings.Builder();
        }
        //设置扫描模式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Low latency with aggressive matching and every match reported, so repeated adverts
            // from a device each trigger onScanResult.
            scanBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scanBuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scanBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Reports only legacy adverts, the kind startAdvertising sends with the settings built
            // in initBleController.
            scanBuilder.setLegacy(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A delay of 0 delivers each result at once instead of in batches.
            scanBuilder.setReportDelay(0);
        }
        ScanSettings scanSettings = scanBuilder.build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The same callback instance is passed to stopScan in "stopScanning" and
            // onDetachedFromEngine.
            bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, scanSettings, callback);
        }
    }

    private List<String> decodeDataList;

    /**
     * 字符转byte
     */
    public static byte[] stringToByteArray(String input) {
        // Parses a decimal string into two big-endian bytes; "300" gives {0x01, 0x2C}. Values
        // above 65535 lose their upper bits, and non-numeric text throws NumberFormatException.
        int numericValue = Integer.parseInt(input);
        byte byte1 = (byte) ((numericValue >> 8) & 0xFF); // 高字节
        byte byte2 = (byte) (numericValue & 0xFF); // 低字节
        return new byte[]{byte1, byte2};
    }

    private static final String TAG = "BlePlugin";

    /**
     * 字节数组转MAC地址
     */
    public static String byte2MacString(byte[] bytes) {
        // Joins each byte as two lowercase hex digits with colons; {0x0A, 0xB1} gives "0a:b1" and
        // an empty array gives "".
        StringBuilder macAddress = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            macAddress.append(bytes2hex(interceptByteArry(i, i + 1, bytes)));
            if (i < bytes.length - 1) {
                macAddress.append(":");
            }
        }
        return macAddress.toString();
    }

    /**
     * 字节数组转十六进制字符串
     */
    public static String encodeHexString(byte[] byteArray) {
        // Formats each byte as two lowercase hex digits; %02x adds 256 to a negative Byte, so -1
        // prints as "ff".
        StringBuilder hexStringBuffer = new StringBuilder();
        for (byte b : byteArray) {
            hexStringBuffer.append(String.format("%02x", b));
        }
        return hexStringBuffer.toString();
    }

    /**
     * 十六进制字符串转byte数组
     */
    private byte[] hexStringToByteArray(String s) {
        // Two characters make one byte and Character.digit accepts either case; an odd-length
        // string throws at the last charAt.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * 位置地址分发
     */
    public void appDistributeAddr(byte[] mac, byte[] probeKey, byte[] deviceType, byte fieldAddr, int indoorLocations) {
        // Only the first device type recorded for an address is kept; a later call with the same
        // address leaves the map entry unchanged.
        if (!deviceMap.containsKey(bytes2hex(new byte[]{fieldAddr}))) {
            byte[] addressBytes = new byte[]{fieldAddr};
            deviceMap.put(bytes2hex(addressBytes), bytes2hex(deviceType));
        }
        // Both keys go to Tool2 before the packet is queued, since getHead encodes on the send
        // thread.
        Tool2.setPairBleCode(probeKey);
        Tool2.setBleCode(bleCode);
        // Address packet: 6 MAC bytes, the field address, the floor value and the first 4 key
        // bytes, 12 bytes in all; mac needs 6 bytes and bleCode 4.
        byte[] fieldTableAddressingData = new byte[]{
                mac[0], mac[1], mac[2], mac[3], mac[4], mac[5],//mac地址
                fieldAddr,
                (byte) indoorLocations,
                bleCode[0], bleCode[1], bleCode[2], bleCode[3],//入网密钥
        };
        data = fieldTableAddressingData;
        // Sent as SENDADDRESS, which SendThread repeats with new sequence numbers until another
        // command or "stopScanning".
        startAdv();
    }

    /**
     * Builds a five-part version string from a firmware report and sends it to Dart as
     * "deviceType-version-address"; byte 1 of the report is the device address used for the
     * deviceMap lookup.
     */
    public void getVersion(byte[] reportData) {
        Log.i("BlePlugin", "收到0 3");
        // Repeats the check made in onScanResult, so a direct call with another report kind sends
        // nothing.
        if ((byte) (reportData[0] & 0x0f) == 0x04) {
            byte[] addressBytes = interceptByteArry(1, 2, reportData);
            Log.i("BlePlugin", "设备上报数据为：" + bytes2hex(reportData));
            Log.i("BlePlugin", "设备上报地址为：" + bytes2hex(addressBytes));
            int byte3 = reverseByteArrayToDecimal(interceptByteArry(3, 4, reportData));
            int byte4 = reverseByteArrayToDecimal(interceptByteArry(4, 5, reportData));
            int byte2 = reverseByteArrayToDecimal(interceptByteArry(2, 3, reportData));
            // Bytes 6–9 are read little-endian; 01 00 00 00 gives 1, and a top byte of 0x80 or
            // more gives a negative value.
            int pid = reverseByteArrayToDecimal(interceptByteArry(6, 10, reportData));
            int byte5 = reverseByteArrayToDecimal(interceptByteArry(5, 6, reportData));
            // Parts are ordered byte 3, byte 4, byte 2, the 4-byte value, then byte 5; for example
            // bytes 2–5 of 07 01 02 09 with value 1 give "1.2.7.1.9".
            String version = byte3 + "." +
                    byte4 + "." +
                    byte2 + "." +
                    pid + "." + byte5;
            Log.i("BlePlugin", "固件版本为：" + version);
            Log.i("BlePlugin", "deviceType：" + deviceMap.get(bytes2hex(addressBytes)));
            // An address never sent with "sendAddress" has no map entry, so the string starts with
            // "null".
            replyChannel.invokeMethod("device_info", deviceMap.get(bytes2hex(addressBytes))+"-"+version+"-"+bytes2hex(addressBytes));
        }

    }

    /**
     * 上报灯的定时状态
     */
    public void sendLightStatus(byte[] reportData) {
        // Reads four timers from the report as (flags/hour, minute) byte pairs at offsets 4/5,
        // 6/7, 8/9 and 10/11 and sends them to Dart as a map.
        Map<String, Object> status = new HashMap<>();
        // The hour is the low 5 bits; a byte of 0xA9 gives hour 9, and its flags below give repeat
        // 128, openLight 0 and use 32.
        int timer1Hours = reverseByteArrayToDecimal(interceptByteArry(4, 5, reportData)) & 0b00011111;
        int timer1Minute = reverseByteArrayToDecimal(interceptByteArry(5, 6, reportData));
        // Flags are masked but not shifted, so Dart receives 128, 64 or 32 for a set flag and 0
        // for a clear one.
        int timer1Repeat = reverseByteArrayToDecimal(interceptByteArry(4, 5, reportData)) & 0b10000000;
        int timer1OpenLight = reverseByteArrayToDecimal(interceptByteArry(4, 5, reportData)) & 0b01000000;
        int timer1Use = reverseByteArrayToDecimal(interceptByteArry(4, 5, reportData)) & 0b00100000;

        int timer2Hours = reverseByteArrayToDecimal(interceptByteArry(6, 7, reportData)) & 0b00011111;
        int timer2Minute = reverseByteArrayToDecimal(interceptByteArry(7, 8, reportData));
        int timer2Repeat = reverseByteArrayToDecimal(interceptByteArry(6, 7, reportData)) & 0b10000000;
        int timer2OpenLight = reverseByteArrayToDecimal(interceptByteArry(6, 7, reportData)) & 0b01000000;
        int timer2Use = reverseByteArrayToDecimal(interceptByteArry(6, 7, reportData)) & 0b00100000;

        int timer3Hours = reverseByteArrayToDecimal(interceptByteArry(8, 9, reportData)) & 0b00011111;
        int timer3Minute = reverseByteArrayToDecimal(interceptByteArry(9, 10, reportData));
        int timer3Repeat = reverseByteArrayToDecimal(interceptByteArry(8, 9, reportData)) & 0b10000000;
        int timer3OpenLight = reverseByteArrayToDecimal(interceptByteArry(8, 9, reportData)) & 0b01000000;
        int timer3Use = reverseByteArrayToDecimal(interceptByteArry(8, 9, reportData)) & 0b00100000;

        int timer4Hours = reverseByteArrayToDecimal(interceptByteArry(10, 11, reportData)) & 0b00011111;
        int timer4Minute = reverseByteArrayToDecimal(interceptByteArry(11, 12, reportData));
        int timer4Repeat = reverseByteArrayToDecimal(interceptByteArry(10, 11, reportData)) & 0b10000000;
        int timer4OpenLight = reverseByteArrayToDecimal(interceptByteArry(10, 11, reportData)) & 0b01000000;
        int timer4Use = reverseByteArrayToDecimal(interceptByteArry(10, 11, reportData)) & 0b00100000;

        status.put("timer1Hours", timer1Hours);
        status.put("timer1Minute", timer1Minute);
        status.put("timer1Repeat", timer1Repeat);
        status.put("timer1OpenLight", timer1OpenLight);
        status.put("timer1Use", timer1Use);
        status.put("timer2Hours", timer2Hours);
        status.put("timer2Minute", timer2Minute);
        status.put("timer2Repeat", timer2Repeat);
        status.put("timer2OpenLight", timer2OpenLight);
        status.put("timer2Use", timer2Use);
        status.put("timer3Hours", timer3Hours);
        status.put("timer3Minute", timer3Minute);
        status.put("timer3Repeat", timer3Repeat);
        status.put("timer3OpenLight", timer3OpenLight);
        status.put("timer3Use", timer3Use);
        status.put("timer4Hours", timer4Hours);
        status.put("timer4Minute", timer4Minute);
        status.put("timer4Repeat", timer4Repeat);
        status.put("timer4OpenLight", timer4OpenLight);
        status.put("timer4Use", timer4Use);
        Log.i("BlePlugin", "map**********" + "：" + status.toString());
        replyChannel.invokeMethod("light_status", status);

    }

    /**
     * Reverses the bytes before combining them, so the array is read little-endian; {0x34, 0x12}
     * gives 0x1234 = 4660, and a one-byte array gives its unsigned value.
     */
    public static int reverseByteArrayToDecimal(byte[] bytes) {
        byte[] reverse = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            reverse[i] = bytes[bytes.length - 1 - i];
        }
        return byteArrayToDecimal(reverse);
    }

    /**
     * Big-endian accumulation; more than 4 bytes shifts the earliest ones out of the int.
     */
    public static int byteArrayToDecimal(byte[] data) {
        int decimal = 0;
        for (int i = 0; i < data.length; i++) {
            decimal = (decimal << 8) | (data[i] & 0xFF);
        }
        return decimal;
    }

    /**
     * Source address written third in LIGHTCONTROLS, EDITROOM and CREATEFINISH heads; every such
     * command sets it before calling startAdv.
     */
    private int srcAddr;

    /**
     * Recreated empty by startScanning.
     */
    private List<String> uploadAddress;

    /**
     * Background sender that re-advertises the current command until its burst ends, then waits on
     * lock; it exits once broadcastEvent is null.
     */
    class SendThread extends Thread {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void run() {
            super.run();
            //循环广播8次
            while (broadcastEvent != null) {
                // The head and advertise data are rebuilt every round, so a new command or a new
                // sequence number is picked up on the next advert.
                getHead(seq);
                // Sends only while the burst is unfinished and Bluetooth is on; if Bluetooth is
                // off the thread parks and resumes when startAdv notifies it again.
                if (sendCount < 8 && bluetoothAdapter.isEnabled()) {
                    // Builds the advertiser if Bluetooth was switched on after the plugin
                    // attached.
                    initConfig(null);
                    // Stopping first means each round replaces the previous advert instead of
                    // stacking a second one on the same callback.
                    bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
                    bluetoothLeAdvertiser.startAdvertising(advertiseSettings, advertiseData, advertiseCallback);
                    Log.i(TAG, "发送数据" + sendCount);
                    try {
                        // Each advert stays on air for about 200 ms, so a burst of 8 lasts about
                        // 1.6 s.
                        sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // PAIR and SENDADDRESS never count towards the limit, so they keep advertising
                    // until sendCount is raised by "stopScanning" or reset by another command.
                    if (broadcastEvent == BroadcastEvent.PAIR || broadcastEvent == BroadcastEvent.SENDADDRESS) {
                    } else {
                        sendCount++;
                    }
                    // Each repeat gets a new sequence number, so receivers see a new packet every
                    // 200 ms.
                    if (broadcastEvent == BroadcastEvent.PAIR || broadcastEvent == BroadcastEvent.SENDADDRESS) {
                        //持续发送，序号累加
                        seq = generator.getNextSequence();
                    }
                } else {
                    // Ends the last advert of the burst before waiting.
                    if (bluetoothLeAdvertiser != null) bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
                    // Waits unless threadLock finds new work or a null event under the lock.
                    threadLock();//线程等待
                }
            }
        }
    }

    /**
     * byte数组转十六进制string
     */
    public static String bytes2hex(byte[] bytes) {
        // Same result as encodeHexString: two lowercase hex digits per byte, with no separators.
        StringBuilder sb = new StringBuilder();
        String tmp = null;
        for (byte b : bytes) {
            // 将每个字节与0xFF进行与运算，再借助Integer转化为16进制
            tmp = Integer.toHexString(0xFF & b);
            // Values below 0x10 give one digit from toHexString and are padded so every byte takes
            // exactly two characters.
            if (tmp.length() == 1) {// 每个字节占2个16进制位
                tmp = "0" + tmp;
            }
            sb.append(tmp);
        }
        return sb.toString();
    }

    /**
     * 裁剪byte数组
     */
    public static byte[] interceptByteArry(int start, int end, byte[] deData) {

        // Returns bytes from start up to end, not including end; below API 9 it returns an empty
        // array.
        byte[] returnByte = {};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // An end past the array length pads the copy with zeros, while a start past the length
            // throws.
            returnByte = Arrays.copyOfRange(deData, start, end);
        }
        return returnByte;
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Unregisters broadcastReceiver only when an Activity is still attached.
        if(activity != null) {
            activity.unregisterReceiver(broadcastReceiver);
        }
        // Stops Dart calls from reaching onMethodCall after detach.
        channel.setMethodCallHandler(null);
        // Scanning and advertising stop with the engine, and the send thread ends.
        if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(callback);
        }
        if (bluetoothLeAdvertiser != null) bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
        // A null event ends the SendThread loop condition and also stops threadLock from waiting,
        // so the notify below lets the thread exit.
        broadcastEvent = null;
        // Wakes the sender if it is parked so it can see the null event and finish.
        threadNotify();
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // Stores the Activity used by "open" and startScanning.
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Cleared during configuration changes; "open" and startScanning need the Activity set
        // again by onReattachedToActivityForConfigChanges.
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }

    /**
     * Successes need no handling; failures are only logged, and SendThread tries again on its next
     * round regardless.
     */
    class BleAdvertiseCallback extends AdvertiseCallback {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            // errorCode is one of the AdvertiseCallback ADVERTISE_FAILED_* constants.
            Log.i(TAG, "发送广播包失败" + errorCode);
        }
    }

    /**
     * Returns false for every result, including the enable dialog started by "open", so the result
     * is left for other listeners.
     */
    @Override
    public boolean onActivityResult(int i, int i1, Intent intent) {
        return false;
    }
}
