/*
 * Stand-in for the device SDK (com.draralia.ClientCore), the native client core through which the
 * app reaches the access server and its devices. No published SDK was used: the members are those
 * the project calls, in the forms it calls them, and they drive a plain simulator (DeviceSim)
 * whose devices come from the replacement server. Calls return at once; their results come back
 * as events, from the simulator's thread, to the GlobalObserver given to Initialize or to the
 * ChannelObserver of the handle. The platform argument is 0 for the new platform, 1 for the old.
 */
package com.draralia;

public final class ClientCore {

    private static final DeviceSim SIM = DeviceSim.INSTANCE;

    private ClientCore() {
    }

    // ---- the core and the server session ----

    /**
     * @param settings the client settings as JSON
     */
    public static int Initialize(int platform, GlobalObserver observer, String installId, String settings) {
        SIM.initialize(platform, observer, installId, settings);
        return 0;
    }

    public static int UnInitialize(int platform) {
        SIM.uninitialize(platform);
        return 0;
    }

    /**
     * @param output 2 asks for ARGB frames (OnRGBData), anything else for I420 (OnVideoData)
     */
    public static int SetDecodeMode(int mode, int output) {
        SIM.setDecodeMode(mode, output);
        return 0;
    }

    /**
     * @param params {acc_srv_ip, acc_srv_port, token_id, client_id, encrypt_key, encrypt_key_id,
     *               client_version, client_type, data_type}; answered by Z_CONN_ACC_SRV_OK,
     *               Z_CONN_ACC_SRV_FAILED or Z_CONN_ACC_TOKEN_INVALID
     */
    public static int ConnectServer(int platform, String params) {
        SIM.connect(platform, params);
        return 0;
    }

    public static int DisConnectServer(int platform) {
        SIM.disconnect(platform);
        return 0;
    }

    public static int NetworkChanged(int platform) {
        SIM.networkChanged(platform);
        return 0;
    }

    public static String GetVersion() {
        return DeviceSim.VERSION;
    }

    /**
     * Where a failure of the core's own threads is written.
     */
    public static int InitBreakpad(String dir) {
        SIM.initBreakpad(dir);
        return 0;
    }

    // ---- LAN search and Wi-Fi setup ----

    public static int ScanLanDevices() {
        SIM.scanLan();
        return 0;
    }

    public static int StartEzLinkListen(int timeout) {
        SIM.startEzLink(timeout);
        return 0;
    }

    public static int StopEzLinkListen() {
        SIM.stopEzLink();
        return 0;
    }

    // ---- files ----

    public static int GetVideoInfo(String path) {
        SIM.videoInfo(path);
        return 0;
    }

    public static int H264ToMP4(String path, String mp4Path) {
        SIM.toMp4(path, mp4Path, ZEventCode.Z_H264_TO_MP4_OK, ZEventCode.Z_H264_TO_MP4_FAILED);
        return 0;
    }

    /**
     * Converts to the same path with ".mp4" as extension, answered by Z_GET_MP4_NAME_OK.
     */
    public static int H264toMP4(String path) {
        SIM.toMp4(path, DeviceSim.mp4Name(path), ZEventCode.Z_GET_MP4_NAME_OK, ZEventCode.Z_GET_MP4_NAME_FAILED);
        return 0;
    }

    /**
     * Decodes G.711 A-law to 16-bit PCM, one sample a byte, here and now.
     */
    public static int G7112PCM(byte[] g711, byte[] pcm) {
        return G711.decode(g711, pcm);
    }

    public static int PCM2G711(byte[] pcm, byte[] g711) {
        return G711.encode(pcm, g711);
    }

    // ---- handles ----

    /**
     * @param playType 0 live, 1 SD card, 2 cloud, 3 settings, 4 app cloud, 5 fast cloud
     * @return the handle, or -1 without a device id
     */
    public static int CreateDeviceHandle(int platform, String physicalId, int channel, ChannelObserver observer,
                                         int playType, int decodeType) {
        return SIM.createHandle(SimHandle.DEVICE, platform, physicalId, channel, playType, null, observer);
    }

    public static int CreateLocalPlayHandle(int platform, String path, ChannelObserver observer, int decodeType) {
        return SIM.createHandle(SimHandle.LOCAL, platform, null, 0, 0, path, observer);
    }

    public static int CreateAlertPlayHandle(int platform, String path, ChannelObserver observer, int decodeType) {
        return SIM.createHandle(SimHandle.ALERT, platform, null, 0, 0, path, observer);
    }

    /**
     * @param path where the stream is saved when flash_back is set
     */
    public static int CreateFastCloudPlayHandle(int platform, String path, ChannelObserver observer, int decodeType) {
        return SIM.createHandle(SimHandle.FAST_CLOUD, platform, null, 0, 0, path, observer);
    }

    public static int DestroyHandle(int handle) {
        SIM.destroyHandle(handle);
        return 0;
    }

    /**
     * @param params a JSON object whose keys (aes_key, flash_back, audio_encrypt) are kept on the handle
     */
    public static int SetParams(int handle, String params) {
        SIM.setParams(handle, params);
        return 0;
    }

    // ---- play ----

    public static int StartRealPlay(int handle, int timeout, int streamType, String ip, int port, int connectType) {
        SIM.startReal(handle, streamType, ip, port, connectType);
        return 0;
    }

    /**
     * @param startTime "yyyy-MM-dd HH:mm:ss", UTC
     */
    public static int StartPlayBack(int handle, int timeout, String startTime, String ip, int port, int streamType,
                                    int remote) {
        SIM.startPlayBack(handle, startTime, ip, port, streamType);
        return 0;
    }

    /**
     * @param uri the recording's address, then ";start_time=yyyy-MM-dd HH:mm:ss" (UTC) and other options
     */
    public static int StartCloudPlay(int handle, int timeout, String uri) {
        SIM.startCloud(handle, uri);
        return 0;
    }

    /**
     * @param startSeconds seconds since 1970, as text
     */
    public static int StartAppCloudPlay(int handle, int timeout, String startSeconds, int offsetSeconds) {
        SIM.startAppCloud(handle, startSeconds);
        return 0;
    }

    /**
     * @param startTime the time of day to start at, "HH:mm:ss"
     */
    public static int StartLocalPlay(int handle, String startTime) {
        SIM.startFile(handle, null, startTime);
        return 0;
    }

    public static int StartAlertPlay(int handle, String path, String startTime) {
        SIM.startFile(handle, path, startTime);
        return 0;
    }

    /**
     * @param params {server_url, start_time, end_time (UTC text), encrypt, speed}
     */
    public static int StartFastCloudPlay(int handle, int timeout, String params) {
        SIM.startFastCloud(handle, params, false);
        return 0;
    }

    /**
     * @param params {file_path, start_time, end_time (seconds since 1970, as text), timezone}
     */
    public static int StartFastCloudPlay2(int handle, int timeout, String params) {
        SIM.startFastCloud(handle, params, true);
        return 0;
    }

    public static int PausePlay(int handle) {
        SIM.pause(handle);
        return 0;
    }

    public static int ResumePlay(int handle) {
        SIM.resume(handle);
        return 0;
    }

    public static int StopPlay(int handle) {
        SIM.stop(handle);
        return 0;
    }

    public static int OpenSound(int handle) {
        SIM.sound(handle, true);
        return 0;
    }

    public static int CloseSound(int handle) {
        SIM.sound(handle, false);
        return 0;
    }

    public static int StartRecord(int handle, String path, int flags) {
        SIM.startRecord(handle, path);
        return 0;
    }

    public static int StopRecord(int handle) {
        SIM.stopRecord(handle);
        return 0;
    }

    public static int ChangeStream(int handle, int streamType) {
        SIM.changeStream(handle, streamType);
        return 0;
    }

    // ---- talk ----

    public static int StartTalk(int handle) {
        SIM.talk(handle, true);
        return 0;
    }

    public static int StopTalk(int handle) {
        SIM.talk(handle, false);
        return 0;
    }

    /**
     * @param pcm 16-bit PCM, 8 kHz mono
     */
    public static int TalkSendData(int handle, byte[] pcm, int length) {
        SIM.talkData(handle, pcm, length);
        return 0;
    }

    public static int StartDVRTalk(int handle) {
        SIM.talk(handle, true);
        return 0;
    }

    public static int StopDVRTalk(int handle) {
        SIM.talk(handle, false);
        return 0;
    }

    public static int DVRTalkSendData(int handle, byte[] pcm, int length) {
        SIM.talkData(handle, pcm, length);
        return 0;
    }

    // ---- SD card recordings ----

    /**
     * @param startDate "yyyy-MM-dd"
     * @param endDate   "yyyy-MM-dd"
     */
    public static int GetRecordDate(int handle, String ip, int port, String startDate, String endDate, int flags) {
        SIM.recordDates(handle, startDate, endDate);
        return 0;
    }

    /**
     * @param date "yyyy-MM-dd"; the slices come in seconds since that day's midnight
     */
    public static int GetRecordList(int handle, String ip, int port, String date, int flags) {
        SIM.recordList(handle, date);
        return 0;
    }

    // ---- device commands ----

    /**
     * @param type 0 stops, 1 up, 2 down, 3 left, 4 right
     */
    public static int PtzConfig(int handle, int type, int horizon, int vertical) {
        SIM.ptz(handle, type);
        return 0;
    }

    /**
     * @param operation 0 SD query, 1 SD operation, 2 reset or reboot, 3 add preset, 4 rename preset,
     *                  5 buzzer, 6 set detection area, 7 get detection area, 8 watering,
     *                  9 door lock, 10 curtain status, 11 curtain operation
     * @param params    the operation's JSON, or null
     */
    public static int RemoteOperation(int operation, int handle, String params) {
        SIM.remoteOperation(operation, handle, params);
        return 0;
    }

    public static int CommonSetDevice(int handle, String params) {
        SIM.common(handle, params, true);
        return 0;
    }

    public static int CommonGetDevice(int handle, String params) {
        SIM.common(handle, params, false);
        return 0;
    }

    public static int DoorLightContrl(int handle, int light, int white, int breathe, int red, int green, int blue,
                                      String number, int color) {
        SIM.doorLight(handle, light, white, breathe, red, green, blue, number, color);
        return 0;
    }

    /**
     * @param params {name, bindDevice}
     */
    public static int AddPresetPoint(int handle, String params) {
        SIM.preset(handle, params, true);
        return 0;
    }

    /**
     * @param params {name, new_name, bindDevice}
     */
    public static int ModifyPresetPoint(int handle, String params) {
        SIM.preset(handle, params, false);
        return 0;
    }

    public static int BluetoothPairing(int handle) {
        SIM.bluetoothPairing(handle);
        return 0;
    }

    // ---- doorbell calls ----

    /**
     * Makes the ringing device play a stored voice message; there is no answer.
     */
    public static int PlayVoice(int handle, String messageId) {
        SIM.playVoice(handle, messageId);
        return 0;
    }

    public static int AnswerCall(int handle) {
        SIM.call(handle, 1);
        return 0;
    }

    public static int RefuseCall(int handle) {
        SIM.call(handle, 2);
        return 0;
    }

    public static int HangUp(int handle) {
        SIM.call(handle, 3);
        return 0;
    }
}
