/*
 * Keeps one TCP connection to a device open on its own thread and drives a command state machine
 * over it. run() polls a non-blocking selector every 200 ms. It asks for write readiness only
 * while SendCommand is non-negative, and it closes the link on keep-alive, first-packet, upgrade
 * or export timeouts. Public send* methods do not write anything themselves: they set SendCommand
 * to a challenge request and park the real command in nextCmd. processPacket then promotes nextCmd
 * once the challenge or login reply arrives, and processSendPacket builds and writes the packet
 * for the current state. The same loop streams firmware images, sends imported configuration and
 * writes exported configuration to a temp file. On exit the thread unregisters from DeviceStore
 * and stops the matching UDP thread.
 */
package com.peldara.iw.dsci;

import com.peldara.iw.utility.LazyLog;
import com.peldara.iw.OcmConfig;
import com.peldara.iw.dsci.header.tcp.GetChallenge;
import com.peldara.iw.dsci.header.tcp.GetChallengeRet;
import com.peldara.iw.dsci.header.tcp.GetMacRet;
import com.peldara.iw.dsci.header.tcp.IWPacketHeader;
import com.peldara.iw.dsci.header.tcp.Login;
import com.peldara.iw.dsci.header.tcp.ReceiveKeepAlive;
import com.peldara.iw.dsci.header.tcp.RetHeader;
import com.peldara.iw.dsci.header.tcp.SendSetImportHeader;
import com.peldara.iw.dsci.header.tcp.UpgradeFwReport;
import com.peldara.iw.dsci.packet.OPCodeTCP;
import com.peldara.iw.dsci.packet.PacketUtil;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.DeviceCtrl;
import com.peldara.iw.model.UpgradeFwProc;
import com.peldara.iw.service.UpgradeFwMonitor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * The class ProcessThreadTCP keeps the DSCI TCP connection with a device
 * and runs the state machine that sends various commands to it.
 */
public class ProcessThreadTCP extends Thread {

	/**
	 * Any negative SendCommand, including this one and IdleSendCommnad, keeps the channel
	 * read-only, because run() only adds OP_WRITE when SendCommand >= 0. processSendPacket falls
	 * back to WAIT after each write unless an import or firmware data phase is still pending.
	 */
	private static final int WAIT = -2;
	public static final int IdleSendCommnad = -99;

	/**
	 * State values held in SendCommand and nextCmd. Values above 100 are second phases of a lower
	 * command: 105 streams the image after 5 has sent its header, 108 sends the import bytes after
	 * 8 has sent theirs, and 111 is the disabling form of 11.
	 */
	public static final int SendGetChallengeID = 0;
	public static final int SendLogin = 1;
	public static final int SendSaveNRestart = 2;
	public static final int SendGetMac = 3;
	public static final int SendStartUpgradeFirmware = 5;
	public static final int SendFirmwareImageFile = 105;

	public static final int SendConfExport = 6;
	public static final int ReadConfExport = 106;
	public static final int ReadExportFile = 7;
	public static final int SendConfImport = 8;
	public static final int SendConfImportStart = 108;
	public static final int SendEnableProxyTelnet = 9;
	public static final int SendRestartSystem = 10;

	public static final int SendTCPServerProxy = 11;
	public static final int SendTCPServerProxyDisable = 111;
	public static final int SendRealCOMProxy = 12;
	public static final int SendRFC2217Proxy = 13;

	public static final int SendAliveCheck = 14;
	public static final int SendLoginTest = 15;
	public static final int SendGetCap = 16;
	public static final int SendResetConnection = 17;
	public static final int SendCap = 18;

	/**
	 * 0x13 to 0x18 equal 19 to 24, so they sit above the highest send state (18) and share
	 * StateCodeMap without key collisions. dsc_IW_GetRssiValue is also matched as an IW sub-header
	 * code in selfDefinedHeader.
	 */
	public static final int dsc_IW_GetRssiValue = 0x13;
	public static final int dsc_IW_GetCurrentMode = 0x14;
	public static final int dsc_IW_RedirectOcmIp = 0x15;
	public static final int dsc_IW_SetOcmIp = 0x16;
	public static final int dsc_IW_GetGpsCoordinates = 0x17;
	public static final int dsc_IW_SendRemoteProtocol = 0x18;

	public static final boolean RD_TCP_DEBUG_TRACE = true;

	/**
	 * Static counter shared by every connection thread. It is incremented under
	 * lock_rd_device_size, and only when TCP debug is enabled and a first packet arrives.
	 */
	public static int RD_DEVICE_SIZE = 0;
	public static Object lock_rd_device_size = new Object();

	/**
	 * Names used for logging in processSendPacket. States without an entry, such as 105, 108 and
	 * 111, return null there and are not logged.
	 */
	public static final HashMap<Integer, String> StateCodeMap = new HashMap<Integer, String>();

	/**
	 * SUCCESS is stored in importResult when an import reply reports status 1. TIMEOUT is stored
	 * in configStatus when an export runs past exportTimeOutSec.
	 */
	private static final int SUCCESS = 1;
	private static final int FORMAT_ERROR = -1;
	private static final int LENGTH_ERROR = -2;
	private static final int TIMEOUT = -3;
	private static final int FILE_ERROR = -4;
	private static final int PARAMETER = -5;

	static {
		StateCodeMap.put(SendGetChallengeID, "SendGetChallengeID");
		StateCodeMap.put(SendLogin, "SendLogin");
		StateCodeMap.put(SendSaveNRestart, "SendSaveNRestart");
		StateCodeMap.put(SendGetMac, "SendGetMac");
		StateCodeMap.put(SendStartUpgradeFirmware, "SendUpgradeFirmware");
		StateCodeMap.put(SendConfExport, "SendConfExport");
		StateCodeMap.put(ReadExportFile, "ReadExportFile");
		StateCodeMap.put(SendConfImport, "SendConfImport");
		StateCodeMap.put(SendEnableProxyTelnet, "SendEnableProxyTelnet");
		StateCodeMap.put(SendTCPServerProxy, "SendTCPServerProxy");
		StateCodeMap.put(SendRealCOMProxy, "SendRealCOMProxy");
		StateCodeMap.put(SendRFC2217Proxy, "SendRFC2217Proxy");
		StateCodeMap.put(SendAliveCheck, "SendAliveCheck");
		StateCodeMap.put(SendLoginTest, "SendLoginTest");
		StateCodeMap.put(SendGetCap, "SendGetCap");
		StateCodeMap.put(SendResetConnection, "SendResetConnection");

		StateCodeMap.put(dsc_IW_GetRssiValue, "dsc_IW_GetRssiValue");
		StateCodeMap.put(dsc_IW_GetCurrentMode, "dsc_IW_GetCurrentMode");
		StateCodeMap.put(dsc_IW_RedirectOcmIp, "dsc_IW_RedirectOcmIp");
		StateCodeMap.put(dsc_IW_SetOcmIp, "dsc_IW_SetOcmIp");
		StateCodeMap.put(dsc_IW_GetGpsCoordinates, "dsc_IW_GetGpsCoordinates");
		StateCodeMap.put(dsc_IW_SendRemoteProtocol, "dsc_IW_SendRemoteProtocol");

	}

	public boolean isDataProxyEnable() {
		return dataProxyEnable;
	}

	public void setDataProxyEnable(boolean dataProxyEnable) {
		this.dataProxyEnable = dataProxyEnable;
	}

	public boolean isCmdProxyEnable() {
		return cmdProxyEnable;
	}

	public void setCmdProxyEnable(boolean cmdProxyEnable) {
		this.cmdProxyEnable = cmdProxyEnable;
	}

	public boolean isTelnetEnable() {
		return telnetEnable;
	}

	public int getUpgradeFWOnCellStatus() {
		return upgradeFWOnCellStatus;
	}

	public void setUpgradeFWOnCellStatus(int upgradeFWOnCellStatus) {
		this.upgradeFWOnCellStatus = upgradeFWOnCellStatus;
	}

	public int getImportResult() {
		return importResult;
	}

	public void setImportResult(int stat) {
		importResult = stat;
	}

	/**
	 * Filled from the RetHeader status of a plain 4-byte upgrade reply in getUpgradeFirmware.
	 */
	private int upgradeFWStatus = -1;
	/**
	 * Current state. It starts idle, so the thread only reads until the first packet names the
	 * device and queues the capability query.
	 */
	private int SendCommand = IdleSendCommnad;
	/**
	 * Command to run once the challenge/login exchange finishes. With -1 the reply handlers leave
	 * SendCommand alone, so nothing follows the exchange.
	 */
	private int nextCmd = -1;
	/**
	 * Last operation queued by a public method. selfDefinedHeader reads a short reply as an import
	 * result only while this equals SendConfImport.
	 */
	private int preState = 0;

	/**
	 * Key for this device in the DeviceStore maps. It keeps the "empty" placeholder until the
	 * first packet supplies the 6-byte address.
	 */
	private String mac = "empty";
	/**
	 * Digest built by getChallengeID and sent by sendLogin. While it is null, sendLogin returns
	 * null and the login state writes nothing.
	 */
	private byte[] loginMD5 = null;
	private SocketChannel sc = null;

	public boolean loginSuccess = false;
	public boolean sendChallenge = false;
	public boolean sendLogin = false;
	public boolean sendfw = false;

	/**
	 * Export size announced by the device. Raw export reads stop once totalReadExportLen reaches
	 * it.
	 */
	private int configFileLen = -1;
	/**
	 * Export progress: 2 while receiving, 0 on success, -1 on a malformed reply or file error,
	 * TIMEOUT when the export timer expires.
	 */
	private int configStatus = 0;
	/**
	 * Running count of export bytes received, including the bytes of the chunk currently being
	 * written.
	 */
	int totalReadExportLen = 0;
	int readExportTry = 0;
	String exportConfigFilePath = "";
	FileOutputStream exportFileOutputStream = null;
	byte[] exportFile = null;
	int exportFileIndex = 0;
	int test = 0;

	/**
	 * While true, processPacket treats every read as raw export file data instead of parsing a
	 * header.
	 */
	private boolean startRecvConfFlag = false;
	/**
	 * Set when the whole export file has been written and its stream closed.
	 */
	private boolean readyToDownloadConf = false;
	/**
	 * Set by sendSetImportFile. The tail of processSendPacket then schedules SendConfImportStart,
	 * which writes the raw import bytes.
	 */
	private boolean startSendConfFlag = false;
	byte[] importConfData = null;
	private int importResult = 0;
	private boolean importFileFlag = false;
	private boolean exportFileFlag = false;
	private boolean sendFwFlag = false;

	/**
	 * Value from the GetCap reply. Any positive value marks the device as able to take a firmware
	 * upgrade.
	 */
	private int deviceCability = 0;
	private String fileLocation = null;
	/**
	 * Firmware image size in bytes. It sizes the in-memory image buffer, is compared against the
	 * device's reported length, and marks the end of streaming.
	 */
	private int fileLangth = 0;
	/**
	 * The read and send indexes are both reset to 0 at upgrade start. After each segment the read
	 * index is set equal to the send index.
	 */
	private int fwFileReadIndex = 0;
	private int fwFileSendIndex = 0;
	private int fileUploadLenLimit = 10000;

	private String upgradefilefullPath = "";
	private boolean SendGetCapFlag = false;
	private boolean SendGetMacFlag = false;

	/**
	 * Created once per thread in startUpgradeFirmware and reinitialised for each upgrade. It
	 * parses device progress reports, and several timeout and failure paths write a status into
	 * it.
	 */
	private UpgradeFwReport upFwReporter = null;
	private boolean upgradeFwAbleFlag = false;

	private int upgradeFWOnCellStatus = -1;

	private ByteBuffer upgradeBuffer = null;

	/**
	 * Set for the length of an upgrade. Together with the two upgrade states it makes
	 * isInUpgradeProcess true, which suppresses keep-alives.
	 */
	private boolean upgradingFirmwareFlag = false;
	/**
	 * Time of the last upgrade progress, refreshed by challenge, login and upgrade replies and by
	 * every segment sent. The upgrade fails if it goes stale for getCheckPointTimeOut seconds.
	 */
	private long upGradeFWCheckPoint = 0;
	/**
	 * Start of the current upgrade. run() moves it to "now" on every pass while no upgrade is
	 * running, so the total timer only counts time spent upgrading.
	 */
	private long upGradeFWStartTime = 0;

	/* time of sending iw keep alive */
	private int upgradeTotalTimeOut = 1500;
	/**
	 * Serves both as the per-checkpoint upgrade timeout and as the base of SO_LINGER during
	 * upgrades (30 + 5 = 35 seconds).
	 */
	private int tcpLingerTimeout = 30;
	/**
	 * A keep-alive goes out after 30 idle seconds. The link is dropped if 30 + 10 = 40 seconds
	 * pass without a reply.
	 */
	private int sendIwKeeplifeIntrval = 30;
	private int iwKeeplifeRunTripTime = 10;
	private int iwKeeplifeTimeOut = sendIwKeeplifeIntrval + iwKeeplifeRunTripTime;

	/**
	 * Start of the current keep-alive interval. The other two fields hold the last two receive
	 * times, shifted by updateAliveTime.
	 */
	private long aliveCheck = System.currentTimeMillis();
	private long preReceiveAliveTime = System.currentTimeMillis();
	private long receiveAliveTime = System.currentTimeMillis();

	private long startUpgradeTime = System.currentTimeMillis();

	/**
	 * Refreshed when an export is requested and again on each export header, so the 30-second
	 * timeout counts from the latest export event.
	 */
	private long exportConfigStartTimeStamp = System.currentTimeMillis();
	private long exportTimeOutSec = 30L;

	private boolean isFinishConnection = false;
	private boolean isFinishUpgrade = false;
	/**
	 * The stream is opened in the SendStartUpgradeFirmware state and closed by
	 * prepareFirmwareFileBuffer once the whole image has been copied into firmwareFileBuffer.
	 */
	private FileInputStream inputdata = null;
	private ByteBuffer firmwareFileBuffer = null;
	private boolean telnetEnable = false;
	private boolean dataProxyEnable = false;
	private boolean cmdProxyEnable = false;

	/**
	 * Other threads set stop to end this loop; addSelfToTCPThreads does so on an older thread for
	 * the same MAC. dead is set only as the last step of run(), so waiters can poll isDead until
	 * cleanup is complete.
	 */
	public volatile boolean stop = false;
	private volatile boolean dead = false;
	/**
	 * Set when a keep-alive is sent. Until then run() resets both receive times on every pass, so
	 * the keep-alive timeout cannot fire.
	 */
	private boolean sendAliveFlag = false;

	/**
	 * True until the first read of at least 6 bytes supplies the device MAC. If no such read
	 * arrives within 20 seconds, the connection is closed.
	 */
	private boolean waitfirstPacketArrive = true;

	/**
	 * Filled lazily by processSendPacket from the DeviceCtrl for this MAC and used when building
	 * the login digest.
	 */
	public Device onCellDevice = null;

	public boolean removeSelf = true;
	/**
	 * Set by sendResetConnection. When it is already set as the first packet is handled, the
	 * capability query is skipped.
	 */
	public boolean resetConnection = false;

	/**
	 * Cleared when a challenge is sent and set when its outcome is known, so a caller of
	 * sendTestLogin can tell when loginSuccess is final.
	 */
	private boolean finishCheckLogin = false;

	/**
	 * The thread owns this socket: run() switches it to non-blocking mode, and closeSocketProc
	 * closes it.
	 */
	public ProcessThreadTCP(SocketChannel sc) {
		this.sc = sc;
	}

	/**
	 * Every command follows the same pattern: a challenge is sent first, and the challenge or
	 * login reply copies nextCmd into SendCommand. The return value is always 0.
	 */
	public int sendEnableProxyTelnet() {
		SendCommand = SendGetChallengeID;
		nextCmd = ProcessThreadTCP.SendEnableProxyTelnet;
		return 0;
	}

	public int sendRestartSystem() {

		SendCommand = SendGetChallengeID;
		nextCmd = SendRestartSystem;
		return 0;
	}

	/**
	 * Clears any previous export result and marks an export as running. That suppresses
	 * keep-alives and starts the 30-second export timer.
	 */
	public int sendConfExport() {
		setReadyToDownloadConf(false);
		setStartRecvConfFlag(false);
		this.setInExportProcess(true);
		exportConfigStartTimeStamp = System.currentTimeMillis();
		SendCommand = SendGetChallengeID;
		nextCmd = SendConfExport;
		return 0;
	}

	@Override
	public void run() {

		LazyLog.trace(this, "ProcessThread TCP is accept, Thread is initial");

		// Timers are reset here so that the 20-second first-packet window and the keep-alive
		// interval count from thread start, not from construction.
		aliveCheck = System.currentTimeMillis();
		preReceiveAliveTime = System.currentTimeMillis();
		receiveAliveTime = System.currentTimeMillis();
		this.setUpGradeFWCheckPoint(aliveCheck);
		this.setUpGradeFWStartTime(this.getUpGradeFWCheckPoint());

		Selector selector = null;

		SelectionKey mainKey = null;

		// With no socket there is nothing to register, so the thread returns before any
		// registration or cleanup.
		if (sc == null) {
			LazyLog.warning(this, "[UDP] null socket");
			return;
		}

		try {
			// The channel must be non-blocking before it can be registered with a selector.
			sc.configureBlocking(false);
			sc.socket().setKeepAlive(true);

			// During an upgrade SO_LINGER is 30 + 5 = 35 seconds instead of 20.
			if (this.isInUpgradeProcess()) {
				sc.socket().setSoLinger(true, this.getCheckPointTimeOut() + 5);
			} else {
				sc.socket().setSoLinger(true, 20);
			}

			selector = Selector.open();
			mainKey = sc.register(selector, SelectionKey.OP_READ);

			// while true...
			while (!stop) {

				// Until a keep-alive has been sent, both receive times track "now", which keeps
				// aliveCheckTime and lastReceiveTime at 0.
				if (!sendAliveFlag) {
					receiveAliveTime = System.currentTimeMillis();
					preReceiveAliveTime = receiveAliveTime;
				}

				long currentTime = System.currentTimeMillis();
				// Example: with aliveCheck 31.5 s ago, sec is 31, which passes the 30-second
				// keep-alive threshold. If the last receive was 41 s ago, lastReceiveTime is 41,
				// which is at least 40, so the timeout fires.
				int sec = (int) (((currentTime - aliveCheck) / 1000));
				int aliveCheckTime = (int) ((receiveAliveTime - preReceiveAliveTime) / 1000);
				int lastReceiveTime = (int) ((currentTime - receiveAliveTime) / 1000);

				if (!this.isInUpgradeProcess()) {
					this.setUpGradeFWStartTime(System.currentTimeMillis());
				}

				int upgradeTotalTime = (int) ((currentTime - this.getUpGradeFWStartTime()) / 1000);
				int upFwCheckAliveTime = (int) ((currentTime - this.getUpGradeFWCheckPoint()) / 1000);

				// A device that has sent no MAC packet 20 seconds after start is dropped.
				if (waitfirstPacketArrive && sec >= 20) {
					closeSocketProc(selector, mainKey);
					break;
				} else if (sendAliveFlag && ((aliveCheckTime >= iwKeeplifeTimeOut) || (lastReceiveTime >= iwKeeplifeTimeOut))) {
					if (isAble2SendKeepAlive()) {
						LazyLog.warning(this, "Keep Alive time out. " + "auth == " + SendCommand + ", aliveCheckTime Interval = " + aliveCheckTime
								+ ", lastReceiveTime =" + lastReceiveTime + ",mac=" + mac);
						if (upFwReporter != null)
							upFwReporter.setUpgradeStatus(-5);
						sendAliveFlag = false;
						closeSocketProc(selector, mainKey);
						stop = true;
						break;
					}
				}

				// This overwrites nextCmd with SendGetChallengeID, which replaces any follow-up
				// still pending. It also arms the keep-alive timeout through sendAliveFlag.
				if (sec >= sendIwKeeplifeIntrval && isAble2SendKeepAlive()) {
					// time to send a keep alive
					aliveCheck = System.currentTimeMillis();
					sendAliveFlag = true;
					SendCommand = SendAliveCheck;
					nextCmd = SendGetChallengeID;
				}

				// An upgrade that runs 1500 seconds in total is reported with status -5, finished,
				// and its connection closed.
				if (upgradeTotalTime >= this.getUpgradeTotalTimeOut()) {
					if (this.isInUpgradeProcess()) {
						LazyLog.warning(this, "[upFw][" + mac + "][TCP]total timeout[" + upgradeTotalTime + "]");
						upFwReporter.setUpgradeStatus(-5);
						this.finishUpgradeFirmware();
						closeSocketProc(selector, mainKey);
						stop = true;
						break;
					}
				}

				// While an operation is running, aliveCheck is pushed forward every second, so no
				// keep-alive goes out during the operation or right after it ends.
				if (sec >= 1 && (!isAble2SendKeepAlive()))
					aliveCheck = System.currentTimeMillis(); // count this check point when doing anything.

				// An upgrade with no progress for getCheckPointTimeOut seconds (30 by default)
				// fails the same way as the total timeout.
				if (upFwCheckAliveTime >= this.getCheckPointTimeOut()) {
					if (this.isInUpgradeProcess()) {
						upFwReporter.setUpgradeStatus(-5);
						LazyLog.debug(this, "[upFw][" + mac + "][TCP]timeout[" + upFwCheckAliveTime + "]");
						this.finishUpgradeFirmware();
						stop = true;

						closeSocketProc(selector, mainKey);
						break;
					}
				}

				// The export timer only resets the export flags and sets configStatus; it does not
				// close the connection.
				if (this.isInExportProcess()) { // recv export after sending export cmd
					long timeout = (System.currentTimeMillis() - exportConfigStartTimeStamp) / 1000;

					if (timeout >= exportTimeOutSec) {
						this.setInExportProcess(false);
						setStartRecvConfFlag(false);
						setConfigStatus(TIMEOUT);
					}
				}

				// A socket closed elsewhere ends the loop. An upgrade in progress is reported with
				// status -99 first.
				if (sc == null || (!sc.isOpen())) {
					if (sc == null)
						LazyLog.warning(this, "End tcp thread,socket null;");
					else
						LazyLog.warning(this, "End tcp thread,socket is not open;");

					if (this.isInUpgradeProcess()) {
						upFwReporter.setUpgradeStatus(-99);
						this.finishUpgradeFirmware();
					}
					stop = true;
					break;
				}

				// Write interest is added only when there is something to send. select(200) then
				// returns at least five times a second, so the timers above are checked even on a
				// silent link.
				if (SendCommand >= 0) {
					mainKey.interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ);
				} else {
					mainKey.interestOps(SelectionKey.OP_READ);
				}

				// wait all channels...
				selector.select(200);
				Set<SelectionKey> selectedKeys = selector.selectedKeys();
				Iterator<SelectionKey> it = selectedKeys.iterator();

				// now get the channel.
				while (it.hasNext()) {
					SelectionKey key = it.next();
					// A key is handled for reading or writing, never both, in one pass; reads take
					// precedence, and a pending write waits for the next pass.
					if (key.isValid() && key.isReadable()) {

						SocketChannel sc = (SocketChannel) key.channel();

						// A failed read closes the socket and leaves the key loop. The next pass
						// sees the closed socket and ends the thread.
						if (processPacket(sc)) {
							// success if receive packet.
						} else {
							LazyLog.debug(this, "processPacket(sc)-TCP ... mac: " + mac);
							closeSocketProc(selector, mainKey);
							break;
						}

					} else if (key.isValid() && key.isWritable()) {

						SocketChannel sc = (SocketChannel) key.channel();

						if (!processSendPacket(sc)) {
							LazyLog.debug(this, "processSendPacket(sc)-TCP read error... mac: " + mac);
							closeSocketProc(selector, mainKey);
							break;
						}
					}

				}
				// Selected keys must be cleared by hand, or the selector would report them again
				// on the next select.
				selectedKeys.clear();
			}
		} catch (IOException e1) {
			LazyLog.warning(this, "IOException" + e1.getMessage());
			e1.printStackTrace();
		}

		// A run-queue entry for this MAC that still has a positive status is marked -98. The map
		// entry is removed only if it still points at this thread, because a newer thread for the
		// same MAC may already have replaced it.
		if (mac != null) {
			HashMap<String, UpgradeFwProc> runQ = DeviceStore.upgradeMonitor.getUpgradeFwDeviceRunQueue();
			UpgradeFwProc delTarget = runQ.get(mac);

			if (delTarget != null && delTarget.getStatus() > 0) {
				LazyLog.trace(this, new StringBuilder("[upFw][").append(mac).append("][TCP]disconn stat[")
						.append(-98).append("]").toString());
				delTarget.setStatus(-98);
			}

			if (DeviceStore.getInstance().getTcpThread(mac) == this) {
				DeviceStore.getInstance().removeTcpThread(mac);
			}

		}

		// The UDP thread for this MAC is told to stop. This thread then polls every 100 ms, for up
		// to 10 seconds, until that thread reports dead.
		ProcessThreadUDP dsciUdp = null;

		try {
			dsciUdp = DeviceStore.getInstance().getUDPThread(mac);
			if (dsciUdp != null) {
				DeviceStore.getInstance().getUDPThread(mac).stop = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		long currentTime = System.currentTimeMillis();

		if (dsciUdp != null) {
			while (dsciUdp != null && !dsciUdp.isDead()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (System.currentTimeMillis() - currentTime > 10 * 1000) {
					LazyLog.warning(this, "kill udp thread time out" + mac);
					break;
				}

				if (dsciUdp == null || dsciUdp.isDead()) {
					break;
				}

			}
		}

		// The socket may already be closed by a timeout branch. closeSocketProc checks isOpen
		// before closing, so this second call is harmless.
		closeSocketProc(selector, mainKey);
		closeExportFileStream();

		LazyLog.debug(this, "quit..tcp...thread.." + mac);

		// Set last, so anything polling isDead only proceeds after the socket and export file are
		// closed.
		setDead(true);

	}

	/**
	 * Cancels the key, closes the selector, and closes the socket with SO_LINGER turned off, so
	 * close does not wait on unsent data. Setting the parameters to null only changes local
	 * copies.
	 */
	private void closeSocketProc(Selector selector, SelectionKey mainKey) {

		if (mainKey != null) {
			mainKey.cancel();
			mainKey = null;
		}

		if (selector != null) {
			try {
				selector.close();
				selector = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (sc != null && sc.isOpen()) {
			try {
				sc.socket().setSoLinger(false, 0);
				sc.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A receive sets the older time to the previous latest one, so the gap between them is the
	 * interval between the last two receives.
	 */
	private void updateAliveTime() {
		preReceiveAliveTime = receiveAliveTime;
		receiveAliveTime = System.currentTimeMillis();
	}

	/**
	 * Precondition: totalReadExportLen already includes the bytes in bb. An overshoot is trimmed
	 * off the end of the buffer. Example: configFileLen 5000 and a total of 5200 after this chunk
	 * cuts the limit by 200 and clamps the total to 5000. Returns false on a null stream, buffer
	 * or channel, or on a write error.
	 */
	private boolean applyExportData2File(FileOutputStream fos, ByteBuffer bb) {

		if (fos == null) {
			LazyLog.warning(this, "[TCP][" + mac + "][EXPORT] fos null");
			return false;
		}

		if (bb == null) {
			LazyLog.warning(this, "[TCP][" + mac + "][EXPORT] bb null");
			return false;
		}

		FileChannel fc = fos.getChannel();

		if (fc == null) {
			LazyLog.warning(this, "[TCP][" + mac + "][EXPORT] fc null");
			return false;
		}

		if (totalReadExportLen > configFileLen) {
			LazyLog.warning(this, "[TCP][" + mac + "][EXPORT] recv too more[" + totalReadExportLen + "]");
			bb.limit(bb.limit() - (totalReadExportLen - configFileLen));

			totalReadExportLen = configFileLen;

		} else {
			if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_TCP))
				LazyLog.debug(this, "[TCP][" + mac + "][EXPORT] recv[" + totalReadExportLen + "]");
		}

		try {
			int writeLen = fc.write(bb);

			if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_TCP))
				LazyLog.debug(this, "[TCP][" + mac + "][EXPORT] write len[" + writeLen + "]");

		} catch (IOException e) {
			e.printStackTrace();
			LazyLog.warning(this, "[TCP][" + mac + "] write export file failed: " + e.toString());
			return false;
		}

		updateAliveTime();

		return true;
	}

	/**
	 * Example: with no path set and MAC "aa:bb:cc:dd:ee:ff", the file is TEMP_FILE_PATH +
	 * "aabbccddeeff.txt". An existing file is deleted first; if deletion fails, null is returned.
	 * A stream that is already open is returned unchanged.
	 */
	public FileOutputStream createExportFileStream() {
		totalReadExportLen = 0;

		if (exportConfigFilePath.length() <= 0) {
			exportConfigFilePath = OcmConfig.TEMP_FILE_PATH + mac.replaceAll(":", "") + ".txt";
		}

		File fileConf = new File(exportConfigFilePath);

		if (fileConf.exists()) {
			boolean ret = fileConf.delete();

			if (!ret) {
				LazyLog.warning(this, "[TCP][" + mac + "][EXPORT]del file failed");
				return null;
			}

			fileConf = new File(exportConfigFilePath);
		}

		if (exportFileOutputStream == null) {
			try {
				exportFileOutputStream = new FileOutputStream(fileConf);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				LazyLog.warning(this, "[TCP][" + mac + "][EXPORT]open outStream ex: " + e.toString());
				return null;
			}
		}

		return exportFileOutputStream;
	}

	public FileOutputStream getExportFileStream() {
		return exportFileOutputStream;
	}

	/**
	 * The field is nulled even when closing fails, so a later export always opens a new stream.
	 */
	private boolean closeExportFileStream() {

		if (exportFileOutputStream == null)
			return true;

		try {
			exportFileOutputStream.getChannel().close();
			exportFileOutputStream.close();
		} catch (IOException e1) {
			LazyLog.warning(this, "[TCP][" + mac + "][EXPORT]outStream ex: " + e1.toString());
			e1.printStackTrace();
			exportFileOutputStream = null;
			return false;
		}

		exportFileOutputStream = null;

		return true;
	}

	/**
	 * Reads up to 2048 raw bytes and appends them to the export file. End of stream or a write
	 * failure ends the export and returns false, which closes the connection. An exception, such
	 * as no open file, resets the export but still returns true. The file counts as complete once
	 * the total reaches configFileLen.
	 */
	private boolean receiveConfigFromOnCell(SocketChannel sc) {

		try {
			int len = 0;

			FileOutputStream outstream = getExportFileStream();

			if (outstream == null) {
				throw new Exception("Export file not exisit");
			}

			ByteBuffer bb = ByteBuffer.allocate(2048);

			if ((len = sc.read(bb)) > 0) {

				totalReadExportLen += len;

				bb.flip();

				boolean ret = applyExportData2File(outstream, bb);
				if (!ret) {
					setStartRecvConfFlag(false);
					this.setInExportProcess(false);
					totalReadExportLen = 0;
					return false;
				}

			} else if (len == -1) {
				setStartRecvConfFlag(false);
				this.setInExportProcess(false);
				totalReadExportLen = 0;
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			LazyLog.warning(this, "[TCP][" + mac + "][EXPORT] Access file failed" + e.toString());

			setStartRecvConfFlag(false);
			this.setInExportProcess(false);
			totalReadExportLen = 0;
			closeExportFileStream();
		}

		if (totalReadExportLen >= configFileLen) {
			setStartRecvConfFlag(false);
			this.readyToDownloadConf = true;
			this.setInExportProcess(false);
			totalReadExportLen = 0;

			setConfigStatus(0);
			closeExportFileStream();
			if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_TCP))
				LazyLog.warning(this, "[TCP][" + mac + "][EXPORT] success");
		}

		return true;
	}

	/**
	 * Each read is parsed as one packet beginning with a RetHeader. The first packet is handled
	 * separately, and export data in raw mode never reaches the header parser. Returning false
	 * makes run() close the connection.
	 */
	private boolean processPacket(SocketChannel sc) {

		ByteBuffer bb = ByteBuffer.allocate(1024);

		try {

			if (waitfirstPacketArrive) {

				if (sc == null || (!sc.isOpen())) {
					LazyLog.warning(this, "udp socket is closed or empty");
					return false;
				}

				int len = 0;
				try {
					len = sc.read(bb);
				} catch (Exception e) {
					e.printStackTrace();
					LazyLog.warning(this, "tcp firstPacketArrive len = sc.read(bb); exception =" + e.getLocalizedMessage());
					return false;
				}

				if (len == -1) {
					LazyLog.warning(this, "udp len = -1: " + mac);
					return false;
				}

				// Only the first 6 bytes of the first packet are used. A shorter first read goes
				// on to the normal read path below.
				if (len >= 6) {

					// the first packet starts with the 6-byte MAC address
					byte[] macByte = new byte[6];
					System.arraycopy(bb.array(), 0, macByte, 0, 6);
					mac = PacketUtil.getMac(macByte);
					addSelfToTCPThreads();
					waitfirstPacketArrive = false;

					// If addSelfToTCPThreads found no UDP thread, it has already queued a reset,
					// so no capability query is sent.
					if (!resetConnection)
						sendGetCap();

					if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_TCP)) {
						synchronized (lock_rd_device_size) {
							RD_DEVICE_SIZE++;
							LazyLog.warning(this, "[TCP][" + mac + "], dev_num[" + RD_DEVICE_SIZE + "], ctrl_num["
									+ DeviceStore.getInstance().getDeviceCtrlListSize() + "], th_udp_num"
									+ DeviceStore.getInstance().getThreadMap().size() + "], th_tcp_num"
									+ DeviceStore.getInstance().getThreadMapTcp().size());
						}
					}

					return true;
				}
			}

			// Once an export has started, every read is file data until receiveConfigFromOnCell
			// ends the export.
			if (this.isStartRecvConfFlag()) {
				return receiveConfigFromOnCell(sc);
			}

			int len = 0;
			try {
				if (sc == null || (!sc.isOpen())) {
					return false;
				}
				len = sc.read(bb);
			} catch (Exception e) {
				LazyLog.warning(this, "tcp len = sc.read(bb) exception e=" + e.getLocalizedMessage());
				return false;
			}

			if (len == -1 && len < 4) {
				return false;
			}
			byte[] data = new byte[len];
			System.arraycopy(bb.array(), 0, data, 0, len);
			/**
			 * data is the received payload
			 */
			ByteArrayInputStream bis = new ByteArrayInputStream(data); // wrap the payload into inputStream
			DataInputStream dis = new DataInputStream(bis); // wrap the inputStream into dataInputStream

			RetHeader rh = new RetHeader(); // to get 4 byte return header from DataInputStream
			if (rh.readBytes(dis)) {

				int functionCode = rh.getCode();

				// This first switch only logs. The second switch, below, acts on the code.
				switch (functionCode) {
				case OPCodeTCP.dsc_IW:

					if ((rh.getDataLength() < 8) && OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_TCP))
						LazyLog.trace(this, "keep alive code: 0x" + Integer.toHexString(functionCode) + "[" + mac + "]");

					break;
				default:
					LazyLog.debug(this, "Recv D-TCP code: 0x" + Integer.toHexString(functionCode));
					break;
				}

				// Any parsed packet counts as proof of life: the receive times move and the
				// device's last-connected time is stamped.
				updateAliveTime();

				Device deviceNode = DeviceStore.getInstance().getDeviceNodeFromMemory(mac);
				deviceNode.setLastConnected(new Timestamp(receiveAliveTime));

				switch (functionCode) {
				case OPCodeTCP.GetChallenge_ID: // challenge id reply
					setUpGradeFWCheckPoint(System.currentTimeMillis());
					// A device that needs no login skips the login step: nextCmd runs straight
					// after the challenge reply.
					if (!deviceNode.isNeedLogin()) {
						// no need login, just go to next state
						LazyLog.debug(this, "[rec challenge_id-> un-need login]" + isLoginSuccess());
						setLoginSuccess(true);
						setFinishCheckLogin(true);
						setFinishConnection(true);
						if (nextCmd != -1) {
							SendCommand = nextCmd;
						}
						return true;
					}
					// On a usable challenge the login digest is ready and the login packet goes
					// out next. On failure SendCommand stays at WAIT, set after the challenge was
					// sent, so nextCmd never runs.
					if (getChallengeID(data)) {
						LazyLog.debug(this, "[rec challenge_id-> go to login]");
						SendCommand = SendLogin;
					} else {
						// get challenge fail, should not go to next step
						LazyLog.debug(this, "[rec challenge_id-> fail, login :]" + isLoginSuccess());
						setLoginSuccess(false);
						setFinishCheckLogin(true);
					}
					setFinishConnection(true);
					break;

				case OPCodeTCP.dsc_Login: // login reply
					setUpGradeFWCheckPoint(System.currentTimeMillis());
					// nextCmd is promoted whether or not the login succeeded. The outcome is only
					// recorded in loginSuccess.
					setLoginSuccess(getLogin(data));
					LazyLog.debug(this, "[login :]" + isLoginSuccess());
					setFinishCheckLogin(true);
					if (nextCmd != -1) {
						SendCommand = nextCmd;
					}
					break;

				case OPCodeTCP.dsc_UpgradeFirmware: // upgrade firmware reply
				{
					LazyLog.debug(this, "[dsc_UpgradeFirmware]");
					setUpGradeFWCheckPoint(System.currentTimeMillis());
					getUpgradeFirmware(data);
				}

					break;

				case OPCodeTCP.dsc_IW: // self-defined IW packet, also keep alive
					selfDefinedHeader(data);
					break;

				default:

					break;
				}
			} else {
				LazyLog.warning(this, "[TCP][" + mac + "]read packet failed");
			}

			// A packet whose header cannot be read is only logged; the connection stays open.
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			LazyLog.warning(this, "processPacket error");
		}

		return false;
	}

	private boolean processSendPacket(SocketChannel sc) {
		// Without a DeviceCtrl for this MAC nothing is sent, and returning false closes the
		// connection.
		if (getOnCellDevice() == null) {
			DeviceCtrl devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(mac);
			if (devCtrl == null) {
				return false;
			}
			synchronized (devCtrl) {
				setOnCellDevice(devCtrl.getDeviceData());
			}
		}

		byte[] data = null;
		IWPacketHeader header = new IWPacketHeader();
		if (SendCommand > 0 && StateCodeMap.get(SendCommand) != null && SendCommand != SendAliveCheck)
			LazyLog.debug(this, "Send DSCI TCP : " + StateCodeMap.get(SendCommand));

		try {
			Thread.sleep(1);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}

		switch (SendCommand) {
		// Clearing finishCheckLogin means a waiter sees the result of this exchange, not of an
		// earlier one.
		case SendGetChallengeID:
			GetChallenge get = new GetChallenge();
			data = get.getBytes();
			setFinishCheckLogin(false);
			break;
		case SendLogin:
			data = sendLogin();
			break;
		case SendSaveNRestart:
			data = saveAndRestart();
			break;
		case SendGetMac:
			SendGetMacFlag = true;
			header = new IWPacketHeader();
			// The third value of the outer header follows a pattern: 0 with no IW sub-header, 4
			// with one, 8 with a sub-header plus a 4-byte length field.
			header.getHeader().set(OPCodeTCP.dsc_IW, 1, 4);
			header.getIwHeader().set(OPCodeTCP.dsc_IW_GetMac, 1, 0);
			data = header.get();

			break;

		case SendStartUpgradeFirmware: {

			// Indexes are reset so that a restart requested by getUpgradeFirmware begins the image
			// from offset 0.
			this.setFwFileReadIndex(0);
			this.setFwFileSendIndex(0);

			File fileUpTmp = new File(this.getFileLocation());

			boolean ret = fileUpTmp.exists();
			// With no file, data stays null, so nothing is written and the state falls back to
			// WAIT.
			if (!ret) {
				LazyLog.warning(this, "[upFw][" + mac + "][File] rom file is empty: " + this.getFileLocation());
				break;
			}

			try {
				// If the file cannot be opened, the thread is stopped and the run-queue entry is
				// set to -98 under the run-queue lock. Returning false closes the connection.
				inputdata = new FileInputStream(fileUpTmp);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				LazyLog.warning(this, "[upFw][" + mac + "][send]file not found" + this.getFileLocation());
				// drop the device from the queue, no matter what kind of
				// status
				this.stop = true;
				synchronized (UpgradeFwMonitor.lockUpgradeRunQ) {
					HashMap<String, UpgradeFwProc> upgradeFwDeviceRunQueue = DeviceStore.upgradeMonitor
							.getUpgradeFwDeviceRunQueue();
					UpgradeFwProc upFwProc = upgradeFwDeviceRunQueue.get(this.getMac());

					if (upFwProc == null) {
						LazyLog.debug(this, "[upFw][" + mac + "][send]not in runQ");
					} else {
						upFwProc.setStatus(-98);

					}
				}
				return false;
			}

			LazyLog.trace(this, "[upFw][" + mac + "][send] init --- file path = " + this.getFileLocation() + " next index =" + this.getFwFileReadIndex() + " ---");
			this.setUpGradeFWCheckPoint(System.currentTimeMillis());

			this.setUpGradeFWStartTime(this.getUpGradeFWCheckPoint());

			// The whole image is loaded into memory before the start header goes out. A failure
			// reports -97 and ends the upgrade.
			boolean retPrepare = prepareFirmwareFileBuffer();

			if (retPrepare == false) {
				upFwReporter.setUpgradeStatus(-97);
				this.finishUpgradeFirmware();
				return false;
			}

			// Setting sendFwFlag makes the tail of this method switch to SendFirmwareImageFile, so
			// streaming starts on the next writable event.
			data = prepareStartUpgradeFwCmd();

			this.setSendFwFlag(true);
		}

			break;

		case SendFirmwareImageFile:

			// Each writable event pushes as much of the image as the socket accepts.
			// sendFirmwareSegment returns false once everything is sent or on an error; the stream
			// is then closed and the flag cleared, so the state falls to WAIT.
			if (isSendFwFlag()) {
				boolean ret = sendFirmwareSegment();
				data = null;
				if (ret) {
					setUpGradeFWCheckPoint(System.currentTimeMillis());
					setSendFwFlag(true);
				} else {
					if (inputdata != null) {
						try {
							inputdata.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					inputdata = null;
					nextCmd = WAIT;
					this.setSendFwFlag(false);
				}
			}

			break;

		case SendConfExport:
			// request to export the config

			header = new IWPacketHeader();
			header.getHeader().set(OPCodeTCP.dsc_IW, 1, 4);
			header.getIwHeader().set(OPCodeTCP.dsc_IW_GetExportFile, 1, 0);
			data = header.get();
			break;

		case SendConfImportStart:
			// If the flag stayed set, the tail below would schedule SendConfImportStart again and
			// resend the data on every writable event.
			startSendConfFlag = false; // must be cleared before sending the data
			data = importConfData;
			break;

		case SendConfImport:
			LazyLog.trace(this, "[TCP][" + mac + "][IMPORT] SendConfImport");
			// This is the first import phase: it writes only the header with the data length and
			// sets startSendConfFlag.
			data = sendSetImportFile();
			break;

		case SendEnableProxyTelnet:

			header = new IWPacketHeader();
			header.getHeader().set(OPCodeTCP.dsc_IW, 1, 4);
			header.getIwHeader().set(OPCodeTCP.dsc_IW_EnableProxyTelnet, 1, 0);
			data = header.get();
			break;
		case SendRestartSystem:
			header = new IWPacketHeader();
			header.getHeader().set(OPCodeTCP.dsc_IW, 1, 4);
			header.getIwHeader().set(OPCodeTCP.dsc_IW_SaveAndRestart, 1, 0);
			data = header.get();
			break;
		case SendTCPServerProxy:
			header = new IWPacketHeader();
			header.getHeader().set(OPCodeTCP.dsc_IW, 1, 4);
			header.getIwHeader().set(OPCodeTCP.dsc_IW_TCPServer, 1, 0);
			data = header.get();
			break;

		case SendTCPServerProxyDisable:
			header = new IWPacketHeader();
			header.getHeader().set(OPCodeTCP.dsc_IW, 1, 4);
			// The only difference from the enabling packet is 0 in place of 1 in the sub-header.
			header.getIwHeader().set(OPCodeTCP.dsc_IW_TCPServer, 0, 0);
			data = header.get();
			break;

		case SendRealCOMProxy:
			header = new IWPacketHeader();
			header.getHeader().set(OPCodeTCP.dsc_IW, 1, 4);
			header.getIwHeader().set(OPCodeTCP.dsc_IW_RealCOM, 1, 0);
			data = header.get();
			break;
		case SendRFC2217Proxy:
			header = new IWPacketHeader();
			header.getHeader().set(OPCodeTCP.dsc_IW, 1, 4);
			header.getIwHeader().set(OPCodeTCP.dsc_IW_RFC2217, 1, 0);
			data = header.get();
			break;

		case SendAliveCheck: {
			if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_TCP))
				LazyLog.trace(this, "SendAliveCheck:[" + mac + "]");
			header = new IWPacketHeader();
			// A keep-alive is the bare outer header, with length 0 and no IW sub-header.
			header.getHeader().set(OPCodeTCP.dsc_IW, 1, 0);
			header.setIwHeader(null);

			data = header.get();
		}

			break;
		case SendGetCap:

			header = new IWPacketHeader();
			header.getHeader().set(OPCodeTCP.dsc_IW, 1, 4);
			header.getIwHeader().set(OPCodeTCP.dsc_IW_GetCap, 1, 0);
			data = header.get();

			// Cleared when the capability or MAC reply arrives.
			this.setSendGetCapFlag(true);

			break;

		case SendResetConnection:
			header = new IWPacketHeader();
			header.getHeader().set(OPCodeTCP.dsc_IW, 1, 4);
			header.getIwHeader().set(OPCodeTCP.dsc_IW_ResetConnection, 1, 0);
			data = header.get();

			break;

		}
		// The loop retries partial writes until the buffer is drained. It stops early if stop is
		// set, and the size mismatch is then logged.
		if (data != null) {
			try {
				int writeSize = 0;
				ByteBuffer bb = ByteBuffer.wrap(data);

				while (bb.hasRemaining() && !stop)
					writeSize += sc.write(bb);
				if (writeSize != data.length) {
					LazyLog.warning(this, "[TCP][Send] data size less: " + writeSize + ", [" + data.length + "]");
				}
			} catch (Exception e) {
				e.printStackTrace();
				LazyLog.warning(this, e.toString() + ": " + mac);
				return false;
			}
		}

		// The next state depends on pending data phases: import bytes first, then firmware
		// streaming, otherwise WAIT until a reply or caller sets a new state.
		if (startSendConfFlag) {
			SendCommand = SendConfImportStart;
		} else if (isSendFwFlag()) {
			SendCommand = SendFirmwareImageFile;
		} else {
			SendCommand = WAIT;
		}

		return true;
	}

	/**
	 * Reads getFileLength bytes into a single array with one read call and wraps it for
	 * sendFirmwareSegment. It needs inputdata already opened by the SendStartUpgradeFirmware
	 * state, and it closes that stream on success.
	 */
	private boolean prepareFirmwareFileBuffer() {
		byte[] segmentData = null;
		firmwareFileBuffer = null;

		if (this.getFileLocation() == null)
			return false;

		if (this.getFileLocation().equals("")) {
			LazyLog.warning(this, "[upFw][" + mac + "]file is empty: ");
			return false;
		}
		try {
			if (inputdata == null) {
				LazyLog.warning(this, "[upFw][" + mac + "] file is empty!");
				return false;
			}

			int fileSize = this.getFileLength();
			segmentData = new byte[fileSize];

			inputdata.read(segmentData, 0, fileSize);
			firmwareFileBuffer = ByteBuffer.wrap(segmentData);

			if (inputdata != null) {
				try {
					inputdata.close();
					inputdata = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return true;

		} catch (FileNotFoundException e) {
			LazyLog.warning(this, "Can't open file" + this.getFileLocation() + " form" + this.getMac());
			return false;
		} catch (IOException e) {
			LazyLog.warning(this, "InPutdata.read error" + this.getFileLocation() + " form" + this.getMac());
			try {
				inputdata.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns true after a write and false when nothing remains or on an error. Example: a
	 * 100000-byte image might take 65536 bytes on the first write and 34464 on the second. That
	 * brings the send index to 100000 and releases the buffer, and the next call returns false.
	 */
	private boolean sendFirmwareSegment() {

		if (this.getFileLocation() == null) {
			LazyLog.warning(this, "[upFw][send][" + mac + "]file location is empty: ");
			return false;
		}

		if (this.getFileLocation().equals("")) {
			LazyLog.warning(this, "[upFw][send][" + mac + "]file is empty: ");
			return false;
		}

		if (this.getFileLength() == this.getFwFileSendIndex()) {
			LazyLog.debug(this, "[upFw][send][" + mac + "] finish send");
			return false;
		}

		if (this.getFileLength() < this.getFwFileSendIndex()) {
			LazyLog.debug(this, "[upFw][send][" + mac + "] send index > file length");
			return false;
		}

		if (this.getFwFileSendIndex() > this.getFileLength()) {
			LazyLog.warning(this, "[upFw][send][" + mac + "]wrong File length");
			return false;
		}

		if (firmwareFileBuffer == null) {
			LazyLog.warning(this, "[upFw][send][" + mac + "] file is empty!");
			return false;
		}

		try {

			int writeSize = sc.write(firmwareFileBuffer);
			// setFwFileReadIndex also passes the new index to upFwReporter.
			this.setFwFileSendIndex(this.getFwFileSendIndex() + writeSize);
			this.setFwFileReadIndex(this.getFwFileSendIndex());

			LazyLog.debug(this, "[upFw][" + mac + "][p-send] Segment f_len[" + this.getFileLength() + "] ," + "f_send_idx[" + this.getFwFileSendIndex() + "], s_send["
					+ writeSize + "]");

			if (this.getFwFileSendIndex() >= this.getFileLength() && firmwareFileBuffer != null) {
				firmwareFileBuffer.clear();
				firmwareFileBuffer = null;
			}

			return true;

		} catch (Exception e) {
			e.printStackTrace();
			LazyLog.warning("[fwUP][TCP][" + mac + "]" + this, e.toString());
		}

		return false;

	}

	/**
	 * Builds an IW upgrade header carrying the image length. Any exception yields null, so the
	 * state writes nothing.
	 */
	private byte[] prepareStartUpgradeFwCmd() {

		try {
			SendSetImportHeader header = new SendSetImportHeader();

			header.getHeader().set(OPCodeTCP.dsc_IW, 1, 8);
			header.getIwHeader().set(OPCodeTCP.dsc_IW_UpgradeFW, 1, 4);
			header.setLength(this.getFileLength());
			return header.get();

		} catch (Exception e) {

		}

		return null;
	}

	/**
	 * The data is kept until the SendConfImportStart phase writes it. importResult is reset to 0
	 * until a reply sets it.
	 */
	public void sendImportConf(byte[] data) {
		this.setInImportProcess(true);

		importConfData = data;
		SendCommand = SendGetChallengeID;
		nextCmd = SendConfImport;
		preState = SendConfImport;
		importResult = 0;

	}

	public void sendEnableTcpProxy() {
		SendCommand = SendGetChallengeID;
		nextCmd = SendTCPServerProxy;
	}

	public void sendEnableRealCOM() {
		SendCommand = SendGetChallengeID;
		nextCmd = SendRealCOMProxy;
	}

	public void sendEnableRFC2217() {
		SendCommand = SendGetChallengeID;
		nextCmd = SendRFC2217Proxy;

	}

	public void sendEnableTcpProxyStop() {
		SendCommand = SendGetChallengeID;
		nextCmd = SendTCPServerProxyDisable;
	}

	/**
	 * With nextCmd at -1, only the challenge and, if needed, the login take place. Progress shows
	 * through finishCheckLogin and loginSuccess.
	 */
	public void sendTestLogin() {
		setFinishCheckLogin(false);
		SendCommand = SendGetChallengeID;
		nextCmd = -1;
	}

	public void startUpgradeFirmware(String filePath, int fileSzie) {
		// Clearing sendAliveFlag disarms the keep-alive timeout. The upgrading flag then keeps new
		// keep-alives from being sent until finishUpgradeFirmware.
		sendAliveFlag = false;

		this.setUpGradeFWCheckPoint(System.currentTimeMillis());
		this.setStartUpgradeTime(this.getUpGradeFWCheckPoint());
		this.setFwFileReadIndex(0);
		this.setFwFileSendIndex(0);

		this.setFileLocation(filePath);
		this.setFileLength(fileSzie);
		this.setUpgradingFirmware(true);

		if (upFwReporter == null) {
			upFwReporter = new UpgradeFwReport(mac);
			LazyLog.debug(this, "[upFw][TCP]new upgradeFw repo: " + mac);
		}

		upFwReporter.initUpgradeRepo(filePath);

		SendCommand = SendGetChallengeID;
		nextCmd = SendStartUpgradeFirmware;
		preState = nextCmd;
	}

	/**
	 * Clears the upgrading flag and calls DeviceStore.stopAllConnection for this MAC.
	 */
	public void finishUpgradeFirmware() {
		this.setUpgradingFirmware(false);
		DeviceStore.getInstance().stopAllConnection(mac);
	}

	public void sendResetConnection() {

		resetConnection = true;

		SendCommand = SendGetChallengeID;
		nextCmd = SendResetConnection;
		preState = nextCmd;
	}

	public void sendGetCap() {
		SendCommand = SendGetChallengeID;
		nextCmd = SendGetCap;
		preState = nextCmd;
	}

	/**
	 * Writes the first import phase. A null importConfData throws inside the try, so null is
	 * returned, nothing is sent, and startSendConfFlag stays false.
	 */
	private byte[] sendSetImportFile() {

		try {

			int fLen = importConfData.length;

			SendSetImportHeader header = new SendSetImportHeader();

			header.getHeader().set(OPCodeTCP.dsc_IW, 1, 8);
			header.getIwHeader().set(OPCodeTCP.dsc_IW_SetImportFile, 1, 4);
			header.setLength(fLen);
			byte[] data = header.get();

			startSendConfFlag = true;

			return data;

		} catch (Exception e) {
		}
		return null;
	}

	private byte[] sendUpgradeConfig() {
		return null;
	}

	private byte[] sendReadConfig() {

		return null;
	}

	/**
	 * Returns null, so the SendSaveNRestart state writes nothing and moves straight to WAIT.
	 */
	private byte[] saveAndRestart() {
		return null;
	}

	private byte[] sendLogin() {
		if (loginMD5 == null)
			return null;
		Login login = new Login();
		login.setMd5Hash(loginMD5);
		return login.getBytes();
	}

	/**
	 * Only a reply of exactly 4 bytes is used. It records the status and sets the state back to
	 * SendStartUpgradeFirmware, so the next writable event reopens the file and starts again from
	 * offset 0.
	 */
	private boolean getUpgradeFirmware(byte[] data) {

		if (data.length == 4) {
			RetHeader rh = new RetHeader();
			ByteArrayInputStream bai = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bai);
			rh.readBytes(dis);
			upgradeFWStatus = rh.getStatus();
			SendCommand = SendStartUpgradeFirmware;
		}

		return true;
	}

	private boolean getLogin(byte[] data) {
		// Login succeeds only when the reply has at least 4 bytes and its RetHeader status is 1.
		if (data.length >= 4) {
			RetHeader rh = new RetHeader();
			ByteArrayInputStream bai = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bai);
			rh.readBytes(dis);
			if (rh.getStatus() == 1)
				return true;
		}
		return false;
	}

	private boolean getChallengeID(byte[] data) {

		try {
			// For an 8-byte reply, the next ID is turned into 4 bytes and the digest is MD5 of the
			// password bytes followed by those 4 bytes. A 3-byte password therefore gives a 7-byte
			// input. Without a password, the digest covers the ID alone.
			if (data.length == 8) {
				GetChallengeRet ret = new GetChallengeRet();
				ret.write(data);
				byte[] c_id = PacketUtil.IntToByteArray(ret.getNextID());
				Device dev = this.getOnCellDevice();
				if (dev == null || (!dev.isNeedLogin()) || dev.getWebConsolePwd() == null) {
					LazyLog.debug(this, "[no password MD5]");
					loginMD5 = PacketUtil.getMD5(c_id);
					return true;
				}
				String value = dev.getWebConsolePwd();
				byte[] pwd = value.getBytes();
				byte[] all = new byte[pwd.length + c_id.length];
				System.arraycopy(pwd, 0, all, 0, pwd.length);
				System.arraycopy(c_id, 0, all, pwd.length, c_id.length);
				loginMD5 = PacketUtil.getMD5(all);
			} else if (data.length == 4) {
				Device dev = this.getOnCellDevice();
				if (dev == null || (!dev.isNeedLogin()) || dev.getWebConsolePwd() == null) {
					LazyLog.debug(this, "[no password MD5]");
				} else {
					String value = dev.getWebConsolePwd();
					byte[] pwd = value.getBytes();
					byte[] all = new byte[pwd.length];
					System.arraycopy(pwd, 0, all, 0, pwd.length);
					loginMD5 = PacketUtil.getMD5(all);
				}
			} else {
				return false;
			}
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Parses an upgrade report and moves the upgrade forward. A missing run-queue entry, or a
	 * reported length that differs from getFileLength, sets status 88 and stops the connection. A
	 * received index of 0 starts streaming. A negative status, or 100 percent with status 0, ends
	 * the upgrade.
	 */
	private boolean recv_dsc_IW_UpgradeFW_handler(DataInputStream dis) {
		upFwReporter.readBytes(dis);
		LazyLog.debug(this,
				new StringBuilder().append("[upFw][").append(mac).append("] recv repo len[").append(upFwReporter.getDataLength()).append("], ").append("recv%[")
						.append(upFwReporter.getUpgradeFWPercent()).append("], ").append("next[").append(upFwReporter.getImageFileReadIndex()).append("], ").append("send[")
						.append(upFwReporter.getFwReceivedIndex()).append("], ").append("stat[").append(upFwReporter.getUpgradeStatus()).append("]").toString());

		HashMap<String, UpgradeFwProc> upgradeFwDeviceRunQueue = DeviceStore.upgradeMonitor.getUpgradeFwDeviceRunQueue();

		UpgradeFwProc upFwProc = upgradeFwDeviceRunQueue.get(mac);
		if (upFwProc == null) {
			LazyLog.warning(this, "[upFw][" + mac + "][TCP]upFwProc is null");
			upFwReporter.setUpgradeStatus(88);
			DeviceStore.getInstance().stopAllConnection(mac);
			return false;
		}

		if (upFwReporter.getDataLength() != this.getFileLength()) {
			LazyLog.warning(this, "[upFw][" + mac + "][file]wrong file len");
			SendCommand = IdleSendCommnad;
			upFwReporter.setUpgradeStatus(88);
			DeviceStore.getInstance().stopAllConnection(mac);
			return false;
		}

		if (upFwReporter.getFwReceivedIndex() == 0) {
			this.setSendFwFlag(true);
			SendCommand = SendFirmwareImageFile;
			LazyLog.debug(this, "[upFw][" + mac + "][TCP][send] Start");
		}

		LazyLog.trace(this, "[upFW][" + upFwProc.getMacAddress() + "][TCP][runQ], %[" + upFwProc.getPercent() + "], idx[" + upFwProc.getSendIndex() + "], stat["
				+ upFwProc.getStatus() + "]");

		if (upFwReporter.getUpgradeStatus() < 0) {
			LazyLog.warning(this, "[upFw][" + mac + "][TCP] failed err: " + upFwProc.getStatus());
			this.finishUpgradeFirmware();

			if (inputdata != null) {
				try {
					inputdata.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return false;

		}

		if (upFwReporter.getUpgradeFWPercent100() < 100) {
			return true;
		} else if (upFwReporter.getUpgradeStatus() == 0) {
			this.finishUpgradeFirmware();

			LazyLog.debug(this, "[upFw][" + mac + "][TCP] Success.");

			if (inputdata != null) {
				try {
					inputdata.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return true;
		}

		return true;
	}

	private void selfDefinedHeader(byte[] data) {
		byte[] tmp = null;

		// Packets of at least 8 bytes carry an outer header and an IW sub-header, and the
		// sub-header code chooses the handler. Shorter packets are keep-alives or import results.
		if (data.length >= 8) {
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);
			RetHeader rh = new RetHeader();
			RetHeader iwRh = new RetHeader();
			rh.readBytes(dis);
			iwRh.readBytes(dis);
			LazyLog.debug(this, "Recv IW header: 0x" + Integer.toHexString(iwRh.getCode()));

			DeviceCtrl devCtrl = null;
			Device deviceModel = null;
			switch (iwRh.getCode()) {
			case OPCodeTCP.dsc_IW_EnableProxyTelnet: // telnet enabled
				setTelnetEnable(true);
				break;
			case OPCodeTCP.dsc_IW_GetExportFile: // export config
				// The outer 4 bytes are dropped. getExportFile receives the IW header and payload,
				// and it skips the IW header itself.
				tmp = new byte[data.length - 4];
				System.arraycopy(data, 4, tmp, 0, tmp.length);
				getExportFile(tmp);
				exportConfigStartTimeStamp = System.currentTimeMillis();
				break;

			case OPCodeTCP.dsc_IW_SetImportFile: // import config result

				LazyLog.debug(this, "[TCP][" + mac + "]export status==" + iwRh.getStatus());
				this.setInImportProcess(false);

				if (iwRh.getStatus() == 1) {
					this.setImportResult(SUCCESS);
				} else {
					this.setImportResult(-3);
				}

				break;
			case OPCodeTCP.dsc_IW_RealCOM: // RealCOM proxy enabled
				setDataProxyEnable(true);
				break;
			case OPCodeTCP.dsc_IW_RFC2217: // RFC2217 proxy enabled
				setDataProxyEnable(true);
				break;
			case OPCodeTCP.dsc_IW_TCPServer: // TCP proxy enabled
				setDataProxyEnable(true);
				break;

			case OPCodeTCP.dsc_IW_UpgradeFW: // upgrade firmware report
				this.setAliveCheck(System.currentTimeMillis());
				this.setUpGradeFWCheckPoint(System.currentTimeMillis());
				// The report body follows the 8 header bytes, so at least 9 bytes are needed
				// before the reporter reads from dis.
				if (data.length >= 9) {
					recv_dsc_IW_UpgradeFW_handler(dis);
				}
				break;

			case OPCodeTCP.dsc_IW_GetCap: // capability

				this.setSendGetCapFlag(false);

				// The capability is the 4-byte int right after the 8 header bytes, so replies
				// shorter than 12 bytes give capability 0.
				if (data.length >= 12)
					try {
						deviceCability = dis.readInt();
					} catch (IOException e) {
						deviceCability = 0;
						e.printStackTrace();
					}
				else
					deviceCability = 0;

				this.processCabilityInfo(deviceCability);// to store if this
															// device support
															// upgrade firmware.

				devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(mac);

				// Locks the DeviceCtrl when one exists, or this thread otherwise, while the
				// capability and online flag are written to the device model.
				synchronized (devCtrl != null ? devCtrl : this) {
					if (devCtrl != null) {
						deviceModel = devCtrl.getDeviceData();
					}
					if (deviceModel != null) {
						deviceModel.setCapbility(deviceCability);
					}

					setFinishConnection(true);
					LazyLog.debug(this, "[TCP][" + mac + "]receive cability =" + deviceCability + ",dataLen=" + data.length);
					DeviceStore.executeTime(mac, "[TIME_STAMP][TCP][END]");

					if (deviceModel != null) {
						deviceModel.setOnLine(true);
					}
				}
				// The MAC query is sent next with no challenge in front of it.
				SendCommand = SendGetMac; // goto next state.

				break;

			case OPCodeTCP.dsc_IW_GetMac: // get MAC
				this.setSendGetCapFlag(false);
				this.SendGetMacFlag = false;

				tmp = new byte[data.length - 4];
				System.arraycopy(data, 4, tmp, 0, tmp.length);
				LazyLog.debug(this, "case OPCodeTCP.dsc_IW_GetMac: line 987");
				getMacProcess(tmp);
				devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(mac);
				// With no DeviceCtrl, the handler polls for a UDP thread whose model has a
				// non-zero operation mode. The limit is 101 sleeps of 500 ms, about 50 seconds,
				// and the selector loop is blocked meanwhile.
				int waitTime = 0;

				if (devCtrl == null) {
					ProcessThreadUDP pt = DeviceStore.getInstance().getUDPThread(mac);
					// wait for the UDP thread to learn the operation mode
					while (true) {
						pt = DeviceStore.getInstance().getUDPThread(mac);
						if ((pt != null) && pt.getDeviceModel().getOpmode() != 0) {
							break;
						}
						try {
							if (waitTime++ <= 100) {
								Thread.sleep(500);
								continue;
							}
						} catch (Exception e) {
							continue;
						}
						break;
					}
					if (pt != null) {
						deviceModel = pt.getDeviceModel();
					} else {
						LazyLog.warning(this, "Can't find DSCI UDP Thread of device, Data Base either");
					}
				}
				if (deviceModel != null) {
					// The operation mode selects which proxy is enabled after a fresh challenge: 2
					// for RealCOM, 10 for TCP server, 20 for RFC2217. Other modes queue nothing.
					switch (deviceModel.getOpmode()) {
					case 2:
						SendCommand = SendGetChallengeID;
						nextCmd = SendRealCOMProxy;
						break;
					case 10:
						SendCommand = SendGetChallengeID;
						nextCmd = SendTCPServerProxy;
						break;
					case 20:
						SendCommand = SendGetChallengeID;
						nextCmd = SendRFC2217Proxy;
						break;
					}
				}
				break;

			case dsc_IW_GetRssiValue:

				ReceiveKeepAlive keepAlive = new ReceiveKeepAlive();
				keepAlive.readBytes(dis);
				devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(mac);
				if (devCtrl != null) {
					synchronized (devCtrl) {
						deviceModel = devCtrl.getDeviceData();
						if (deviceModel != null) {
							deviceModel.setRssi(keepAlive.getRssi());
							deviceModel.setCelluarMode(keepAlive.getModeInt());
						}
					}
				}
				break;
			case OPCodeTCP.dsc_IW_ResetConnection: // reset connection
				LazyLog.trace(this, "[TCP][" + mac + "]Reset connection success");
				// The device has confirmed the reset, so the loop ends and run() cleans up.
				this.stop = true;
				break;
			}

		} else {

			int dataLength = data.length;

			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);

			if (dataLength < 4) {
				return;
			}

			RetHeader rh = new RetHeader();
			rh.readBytes(dis);

			if (OPCodeTCP.dsc_IW != rh.getCode()) {
				LazyLog.warning(this, new StringBuilder().append("[D-TCP][proto][").append(mac).append("]").append("wrong code:").append(rh.getCode()).toString());
				return;
			}

			// A 6-byte packet is read as an RSSI and mode keep-alive after the 4-byte header.
			// Lengths 4, 5 and 7 fall to the import-result branch.
			if (dataLength == 6) {
				Device deviceModel = null;
				ReceiveKeepAlive keepAlive = new ReceiveKeepAlive();
				keepAlive.readBytes(dis);
				DeviceCtrl devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(mac);
				if (devCtrl != null) {
					synchronized (devCtrl) {
						deviceModel = devCtrl.getDeviceData();
						if (deviceModel != null) {
							deviceModel.setRssi(keepAlive.getRssi());
							deviceModel.setCelluarMode(keepAlive.getModeInt());
							if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_TCP))
								LazyLog.warning(this, "[D-TCP][" + mac + "] rssi=" + deviceModel.getRssi() + ", mode=" + deviceModel.getCellularMode());
						}
					}
				}

			} else { // import result feedback
				// Status 1 means import success. Anything else stores -4, but only while the last
				// queued operation was an import.
				if (preState == SendConfImport) {
					if (rh.getStatus() == 1) {
						importResult = SUCCESS;
					} else {
						importResult = -4;
					}
				}
			}
		}
	}

	/* get export config file */
	private boolean getExportFile(byte[] data) {

		try {

			// The first int is the IW header. The second is the file length in little-endian
			// order, while DataInputStream reads big-endian, so it is byte-reversed. Example: the
			// bytes 00 10 00 00 read as 0x00100000 and reverse to 0x00001000, which is 4096.
			if (data.length >= 8) {

				ByteArrayInputStream ba = new ByteArrayInputStream(data);

				DataInputStream dis = new DataInputStream(ba);

				dis.readInt(); // skip the first header element

				configFileLen = Integer.reverseBytes(dis.readInt());

				if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_TCP))
					LazyLog.debug(this, "[TCP][" + mac + "][EXPORT] data[" + data.length + "]f_len[" + configFileLen + "]");

				// The stream is created even when no file bytes came with the header, so the raw
				// reads that follow have somewhere to go.
				FileOutputStream fos = createExportFileStream();

				if (data.length > 8) {
					if (fos == null) {
						throw new Exception("Get export target failed");
					}

					byte[] tmp = new byte[data.length - 8];
					int readlen = dis.read(tmp);
					ByteBuffer bb = ByteBuffer.wrap(tmp);

					if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_TCP))
						LazyLog.debug(this, "[TCP][" + mac + "][EXPORT] data[" + data.length + "], read[" + readlen + "]");

					totalReadExportLen += readlen;

					applyExportData2File(fos, bb);
				}

				// From here on processPacket hands every read to receiveConfigFromOnCell.
				setStartRecvConfFlag(true);
				setConfigStatus(2);

				return true;
			} else {

				// A reply shorter than 8 bytes carries no length, so the export is abandoned with
				// configStatus -1.
				if (exportFileOutputStream != null) {
					exportFileOutputStream.close();
					exportFileOutputStream = null;
				}

				if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_TCP))
					LazyLog.debug(this, "[TCP][" + mac + "][EXPORT] recv wrong len[" + data.length + "]");

				setStartRecvConfFlag(false);
				this.setInExportProcess(false);
				setConfigStatus(-1);

				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			LazyLog.warning(this, "[TCP][" + mac + "][EXPORT]file ex: " + e.toString());

			// The export flags are reset here only when a stream was open. Otherwise they keep
			// their earlier values.
			if (exportFileOutputStream != null) {
				try {
					exportFileOutputStream.close();
				} catch (IOException e1) {
					LazyLog.warning(this, "[TCP][" + mac + "][EXPORT]outStream ex: " + e.toString());
					e1.printStackTrace();
				}
				exportFileOutputStream = null;
				setStartRecvConfFlag(false);
				this.setInExportProcess(false);
				setConfigStatus(-1);
			}
		}

		return false;
	}

	/* register this thread in the TCP thread map, replacing an older one for the same MAC */
	private void addSelfToTCPThreads() {
		// With an empty MAC the thread is not registered.
		if (mac.length() <= 0)
			return;

		ProcessThreadTCP pt = DeviceStore.getInstance().getTcpThread(mac);

		ProcessThreadUDP ptUdp = DeviceStore.getInstance().getUDPThread(mac);

		// Waits up to 10 polls of 200 ms, about 2 seconds, for the UDP thread of this MAC. If none
		// appears, or the thread is stopping, a reset is queued instead of the normal capability
		// query.
		if (ptUdp == null) {
			int tryTime = 0;
			while (ptUdp == null && (tryTime++ < 10) && (stop == false)) {
				ptUdp = DeviceStore.getInstance().getUDPThread(mac);
				try {
					Thread.sleep(200);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (ptUdp == null || stop == true) {
				LazyLog.warning(this, "[TCP][" + mac + "] UDP thread is null, prepare reset connection.");
				this.sendResetConnection();
			}
		}

		LazyLog.debug(this, "[TCP] add self to map " + mac);

		// An older thread for the same MAC is told to stop and given up to 20 × 200 ms, 4 seconds,
		// to die before it is removed. This blocks the calling selector loop.
		if (pt != null) {
			LazyLog.trace(this, "[TCP][" + mac + "]Repeat DSCI TCP exist(same MAC), stop the tcp thread");

			pt.stop = true;
			int tryTime = 0;
			while (!pt.isDead() && tryTime++ < 20)
				try {
					Thread.sleep(200);
				} catch (Exception e) {
				}
			DeviceStore.getInstance().removeTcpThread(mac);
		}

		DeviceStore.getInstance().addTcpThread(mac, this);
		DeviceStore.executeTime(mac, "[TIME_STAMP][TCP][START]");

	}

	/* event get mac handler */
	private boolean getMacProcess(byte[] data) {
		LazyLog.info(this, "R DSCI TCP IW GetMAC:");
		try {

			// Replies shorter than 10 bytes are ignored but still count as handled. The local mac
			// shadows the field, which changes only when no thread is yet registered under the
			// reported address.
			if (data.length < 10) {
				return true;
			}

			GetMacRet ret = new GetMacRet();
			ret.write(data);
			String mac = ret.getMacAsString();

			ProcessThreadTCP pt = DeviceStore.getInstance().getTcpThread(mac);
			if (pt == null) {
				this.mac = mac;
				DeviceStore.getInstance().addTcpThread(mac, this);
				LazyLog.trace(this, "DSCI TCP Incoming mac: " + mac);
				return true;
			}

			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Any positive capability marks the device as upgradable. The flag is never cleared here.
	 */
	public void processCabilityInfo(int cap) {
		if (cap > 0) {
			upgradeFwAbleFlag = true;
		}
	}

	public boolean isUpgradeFwAbleFlag() {
		return upgradeFwAbleFlag;
	}

	public void setUpgradeFwAbleFlag(boolean upgradeFwAbleFlag) {
		this.upgradeFwAbleFlag = upgradeFwAbleFlag;
	}

	public ByteBuffer getUpgradeBuffer() {
		return upgradeBuffer;
	}

	/**
	 * Requires setUpgradeBuffer to have been called; a null buffer throws.
	 */
	public int getUpgradeBufferLen() {
		return upgradeBuffer.capacity();
	}

	public void setUpgradeBuffer(ByteBuffer upgradeBuffer) {
		this.upgradeBuffer = upgradeBuffer;
	}

	public long getUpGradeFWCheckPoint() {
		return upGradeFWCheckPoint;
	}

	public void setUpGradeFWCheckPoint(long upGradeFWCheckPoint) {
		this.upGradeFWCheckPoint = upGradeFWCheckPoint;
	}

	/**
	 * Returns the raw state. setState overwrites it directly, skipping the challenge/login
	 * exchange.
	 */
	public int getStatus() {
		return SendCommand;
	}

	public void setState(int state) {
		this.SendCommand = state;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public byte[] getLoginMD5() {
		return loginMD5;
	}

	public void setLoginMD5(byte[] loginMD5) {
		this.loginMD5 = loginMD5;
	}

	public boolean isLoginSuccess() {
		return loginSuccess;
	}

	public void setLoginSuccess(boolean loginSuccess) {
		this.loginSuccess = loginSuccess;
	}

	public String getFileLocation() {
		return fileLocation;
	}

	public void setFileLocation(String fileLocation) {
		this.fileLocation = fileLocation;
	}

	public void setTelnetEnable(boolean telnetEnable) {
		this.telnetEnable = telnetEnable;
	}

	public boolean isReadyToDownloadConf() {
		return readyToDownloadConf;
	}

	public void setReadyToDownloadConf(boolean readyToDownloadConf) {
		this.readyToDownloadConf = readyToDownloadConf;
	}

	public long getUpGradeFWStartTime() {
		return upGradeFWStartTime;
	}

	public void setUpGradeFWStartTime(long upGradeFWStartTime) {
		this.upGradeFWStartTime = upGradeFWStartTime;
	}

	public boolean isInImportProcess() {
		return importFileFlag;
	}

	public void setInImportProcess(boolean stat) {
		importFileFlag = stat;
	}

	/**
	 * Keep-alives wait while an import, upgrade or export is running, because those phases depend
	 * on their own replies and timers.
	 */
	public boolean isAble2SendKeepAlive() {
		if (this.isInImportProcess())
			return false;

		if (this.isInUpgradeProcess())
			return false;

		if (this.isInExportProcess())
			return false;

		return true;
	}

	/**
	 * True in either upgrade send state, or while the upgrading flag is set, even between writes.
	 */
	public boolean isInUpgradeProcess() {
		if (this.SendCommand == SendFirmwareImageFile)
			return true;
		if (this.SendCommand == SendStartUpgradeFirmware)
			return true;

		if (this.isUpgradingFirmware()) {
			return true;
		}

		return false;
	}

	public int getUpgradeTotalTimeOut() {
		return upgradeTotalTimeOut;
	}

	public void setUpgradeTotalTimeOut(int upgradeTotalTimeOut) {
		this.upgradeTotalTimeOut = upgradeTotalTimeOut;
	}

	/**
	 * The same value sets both the per-checkpoint upgrade timeout and, plus 5, the SO_LINGER time
	 * during upgrades.
	 */
	public int getCheckPointTimeOut() {
		return tcpLingerTimeout;
	}

	public void setCheckPointTimeOut(int checkPointTimeOut) {
		this.tcpLingerTimeout = checkPointTimeOut;
	}

	public synchronized UpgradeFwReport getUpFwReporter() {
		return upFwReporter;
	}

	public synchronized void setUpFwReporter(UpgradeFwReport upFwReporter) {
		this.upFwReporter = upFwReporter;
	}

	public boolean isUpgradingFirmware() {
		return upgradingFirmwareFlag;
	}

	public void setUpgradingFirmware(boolean upgradeFwFlag) {
		this.upgradingFirmwareFlag = upgradeFwFlag;
	}

	public long getAliveCheck() {
		return aliveCheck;
	}

	public void setAliveCheck(long aliveCheck) {
		this.aliveCheck = aliveCheck;
	}

	public int getDeviceCability() {
		return deviceCability;
	}

	public void setDeviceCability(int deviceCability) {
		this.deviceCability = deviceCability;
	}

	public String getUpgradefilefullPath() {
		return upgradefilefullPath;
	}

	public void setUpgradefilefullPath(String upgradefilefullPath) {
		this.upgradefilefullPath = upgradefilefullPath;
	}

	// in bytes
	public int getFileLength() {
		return fileLangth;
	}

	public void setFileLength(int fileLangth) {
		this.fileLangth = fileLangth;
	}

	public int getFwFileSendIndex() {

		return fwFileSendIndex;
	}

	public void setFwFileSendIndex(int index) {
		this.fwFileSendIndex = index;
	}

	public int getFwFileReadIndex() {
		return fwFileReadIndex;
	}

	/**
	 * The index is passed to the reporter first, so reports and this thread share the same read
	 * position.
	 */
	public void setFwFileReadIndex(int fileIndex) {

		if (upFwReporter != null)
			upFwReporter.setImageFileReadIndex(fileIndex);

		this.fwFileReadIndex = fileIndex;
	}

	public boolean isSendGetCapFlag() {
		return SendGetCapFlag;
	}

	public void setSendGetCapFlag(boolean sendGetCapFlag) {
		SendGetCapFlag = sendGetCapFlag;
	}

	/**
	 * Only stores the image path and length; no state change or send follows.
	 */
	public void setUpGradeFwFromProc(String dataLocation, int DataLen) {
		this.setFileLength(DataLen);
		this.setFileLocation(dataLocation);
	}

	public int getFileUploadLenLimit() {
		return fileUploadLenLimit;
	}

	public void setFileUploadLenLimit(int fileUploadLenLimit) {
		this.fileUploadLenLimit = fileUploadLenLimit;
	}

	public long getStartUpgradeTime() {
		return startUpgradeTime;
	}

	public void setStartUpgradeTime(long upgradeTime) {
		this.startUpgradeTime = upgradeTime;
	}

	public boolean isFinishConnection() {
		return isFinishConnection;
	}

	public void setFinishConnection(boolean isFinishConnection) {
		this.isFinishConnection = isFinishConnection;
	}

	public int getConfigStatus() {
		return configStatus;
	}

	public void setConfigStatus(int configStatus) {
		this.configStatus = configStatus;
	}

	public Device getOnCellDevice() {
		return onCellDevice;
	}

	public void setOnCellDevice(Device onCellDevice) {
		this.onCellDevice = onCellDevice;
	}

	public boolean isFinishCheckLogin() {
		return finishCheckLogin;
	}

	public void setFinishCheckLogin(boolean finishCheckLogin) {
		this.finishCheckLogin = finishCheckLogin;
	}

	public boolean isSendFwFlag() {
		return sendFwFlag;
	}

	public void setSendFwFlag(boolean sendFwFlag) {
		this.sendFwFlag = sendFwFlag;
	}

	public boolean isDead() {
		return dead;
	}

	public void setDead(boolean dead) {
		this.dead = dead;
	}

	public boolean isInExportProcess() {
		return exportFileFlag;
	}

	public void setInExportProcess(boolean exportFileFlag) {
		this.exportFileFlag = exportFileFlag;
	}

	public boolean isStartRecvConfFlag() {
		return startRecvConfFlag;
	}

	public void setStartRecvConfFlag(boolean startRecvConfFlag) {
		this.startRecvConfFlag = startRecvConfFlag;
	}

}
