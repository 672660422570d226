package com.ellevio.lib.dev.rfid.module;

import android.os.SystemClock;

import com.ellevio.lib.dev.rfid.GlobalData;
import com.ellevio.lib.dev.rfid.device.Device;
import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
import com.ellevio.lib.dev.rfid.module.event.IModuleEventListener;
import com.ellevio.lib.dev.rfid.module.i900ma.type.I900MACommand;
import com.ellevio.lib.dev.rfid.module.i900ma.type.I900MAPacketType;
import com.ellevio.lib.dev.rfid.module.i900ma.type.I900MAPropertyCode;
import com.ellevio.lib.dev.rfid.module.i900ma.type.I900MARegionType;
import com.ellevio.lib.dev.rfid.module.i900ma.type.I900MAResultCode;
import com.ellevio.lib.dev.rfid.param.LockParam;
import com.ellevio.lib.dev.rfid.param.RangeValue;
import com.ellevio.lib.dev.rfid.protocol.Protocol900MA;
import com.ellevio.lib.dev.rfid.protocol.packets.ams.AT900MACommand;
import com.ellevio.lib.dev.rfid.type.ActionState;
import com.ellevio.lib.dev.rfid.type.BankType;
import com.ellevio.lib.dev.rfid.type.FreqRegionType;
import com.ellevio.lib.dev.rfid.type.InventorySession;
import com.ellevio.lib.dev.rfid.type.MaskMatchingType;
import com.ellevio.lib.dev.rfid.type.ReaderState;
import com.ellevio.lib.dev.rfid.type.ResultCode;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.util.SysUtil;

public class Module900MA implements Protocol900MA.IProtocolEventListener {

    private static final int LEVEL = 2;

	private static final int MIN_RF_POWER = 100;
	private static final int MAX_RF_POWER_27dBm = 270;
	private static final int MAX_RF_POWER_30dBm = 300;
	private static final int MAX_RF_POWER_24dBm = 240;
	private static final int MAX_RF_POWER_20dBm = 200;
	private static final int MAX_RF_POWER_21dBm = 210;	

	private static final int MAX_WORD_BITS = 16;
	private static final int MAX_MASK_LENGTH = 28;

	private static final String TAG = Module900MA.class.getSimpleName();

	private static final int MAX_XC1003_RF_POWER = 260;

	private IModuleEventListener mListener;
	private Protocol900MA mProtocol;
	private FreqRegionType modelType;
	private RangeValue mPowerRange;
	private String firmwareVersion;
	
	private AT900MACommand mLastCommand;
	private Thread mOperationThread;
	private volatile boolean mIsOperationAlive;
	private long mOperationTick;
	private int mOperationTime;
	private boolean mIsCanceled;
	private String mTagDataForRssi;
	private boolean mIsRssiEnabled;

	/**
	 * Watchdog for a running tag operation. It wakes every 100 ms, and once more than
	 * mOperationTime ms have passed since it started, it sends Stop and exits. The timeout can
	 * therefore fire up to about 100 ms late: with mOperationTime 3000, Stop goes out somewhere
	 * between 3000 and about 3100 ms.
	 */
	private Runnable procOperation = new Runnable() {
		@Override
		public void run() {
			mOperationTick = SystemClock.elapsedRealtime();
			while (mIsOperationAlive) {
				// Timeout인 경우 Stop 커맨드 송신
				int timeout = (int)(SystemClock.elapsedRealtime() - mOperationTick);
				if (mOperationTime < timeout) {
					synchronized (mProtocol) {
						if (GlobalData.isLog(LEVEL)) ATLog.d(TAG, "DEBUG. procOperation() - Timeout [%d, %d]", mOperationTime, timeout);
						mIsCanceled = true;
						// stopOperation() records Stop as the last command, and Stop never starts
						// a watchdog, so stopping from inside the watchdog cannot spawn another
						// one. If no command was ever sent, or Stop was already the last command,
						// nothing is posted.
						if (mLastCommand != AT900MACommand.None && mLastCommand != AT900MACommand.Stop)
							stopOperation();
						mIsOperationAlive = false;
						// The thread clears its own reference before returning, so a later
						// endOperation() returns at once instead of joining a finished thread.
						mOperationThread = null;
						return;
					}
				}
				SysUtil.sleep(100);
			}
		}
	};

    /**
     * Constructor
     * @param device  디바이스
     */
	public Module900MA(Device device) {
		mProtocol = new Protocol900MA(device);
		// Power range is 100 to 300. setPower() does not check values against this range.
		mPowerRange = new RangeValue(MIN_RF_POWER, MAX_RF_POWER_30dBm);
		firmwareVersion = "";	// 펌웨어 버전, init() 함수에서 읽는다.
		
    	mLastCommand = AT900MACommand.None;
    	mOperationThread = null;
    	mIsOperationAlive = false;
    	mOperationTick = 0;
    	mIsCanceled = false;
    	mTagDataForRssi = "";
    	mIsRssiEnabled = false;
	}

    /**
     * 이벤트 시작
     */
	public void start(IModuleEventListener listener) { 
		mListener = listener;
		mProtocol.start(this);
		ATLog.i(TAG, "INFO. start()");
	}

    /**
     * 이벤트 정지
     */
	public void stop() { 
		mProtocol.stop(); 
		ATLog.i(TAG, "INFO. stop()");		
	}

    /**
     * 초기화 동작 수행
     */
	public void init() throws ATRfidReaderException {
		
		if (GlobalData.isLog(LEVEL)) ATLog.i(TAG, "INFO. init()");
			
		// 30 waits of 100 ms give the protocol about 3 s to become ready. If it never does,
		// firmwareVersion stays empty.
		int nRetryCount = 30;

        // 펌웨어 정보 읽기를 3초간 대기한다.
        while (!mProtocol.isReadyToUse() && nRetryCount > 0) {
            ATLog.i(TAG, "INFO. Wait for initializing...");
            nRetryCount--;
            SysUtil.sleep(100);
        }

        if (nRetryCount > 0) {
            // The firmware version is read only here. Before init() completes,
            // getFirmwareVersion() returns an empty string.
            firmwareVersion = getProperty(I900MAPropertyCode.Version);

            // 펌웨어 버전 정보를 읽지 못 한 경우 1초 기다린 후 다시 요청한다.
			if (firmwareVersion.isEmpty()) {
				SysUtil.sleep(1000);
				firmwareVersion = getProperty(I900MAPropertyCode.Version);
			}
		} else {
			ATLog.e(TAG, "ERROR. failed to init.");
		}
	}

    /**
     * 현재 액션 정보 확인
     * @return 현재 액션
     */
	public ActionState getAction() {
		// Commands without an action of their own, such as property access, None and Stop, report
		// Stop.
		switch (mLastCommand) {
		case Inventory6bMulti:      return ActionState.Inventory6bMulti;
		case Inventory6bSingle:     return ActionState.Inventory6bSingle;
		case Inventory6cMulti:      return ActionState.Inventory6cMulti;
		case Inventory6cSingle:     return ActionState.Inventory6cSingle;
		case InventoryRailMulti:    return ActionState.InventoryRailMulti;
		case InventoryAnyMulti:     return ActionState.InventoryAnyMulti;
		case InventoryAnyExSingle:  return ActionState.InventoryAnyExSingle;
		case ReadMemory6c:          return ActionState.ReadMemory6c;
		case ReadMemory6b:          return ActionState.ReadMemory6b;
		case WriteMemory:           return ActionState.WriteMemory6c;
		case WriteMemory6b:         return ActionState.WriteMemory6b;
		case Lock:                  return ActionState.Lock;
		default:                    return ActionState.Stop;
		}
	}

    /**
     * UHF 획득 동작 수행
     * @return 수행 여부
     */
	public boolean inventory6cMulti() {
		setLastCommand(AT900MACommand.Inventory6cMulti);
		String strData = String.format("%c", I900MACommand.Inventory6cMulti.getCode());		
		if (!mProtocol.postPacket(I900MAPacketType.Normal, strData)) {
			ATLog.e(TAG, "ERROR. Failed to inventory 6C Type Multi");
			return false;
		}
		ATLog.i(TAG, "INFO. Inventory 6C Type Multi");
		return true;
	}

    /**
     * UHF 획득 동작 수행
     * @param mask 마스크
     * @return 수행 여부
     */
	public boolean inventory6cMulti(String mask) {
		setLastCommand(AT900MACommand.Inventory6cMulti);
		String strData = String.format("%c %s", I900MACommand.Inventory6cMulti.getCode(), getMask(mask));		
		if (!mProtocol.postPacket(I900MAPacketType.Normal, strData)) {
			ATLog.e(TAG, "ERROR. Failed to inventory 6C Type Multi (" + mask + ")");
			return false;
		}
    	ATLog.i(TAG, "INFO. Inventory 6C Type Multi (" + mask + ")");	
    	return true;
	}

    /**
     * UHF 획득 동작 수행
     * @return 수행 여부
     */
	public boolean inventory6cSingle() {
		setLastCommand(AT900MACommand.Inventory6cSingle);
		String strData = String.format("%c", I900MACommand.Inventory6cSingle.getCode());		
		if (!mProtocol.postPacket(I900MAPacketType.Normal, strData)) {
			ATLog.e(TAG, "ERROR. Failed to inventory 6C Type Single");
			return false;
		}
		ATLog.i(TAG, "INFO. Inventory 6C Type Single");	
		return true;
	}

    /**
     * UHF 획득 동작 수행
     * @param mask 마스크
     * @return 수행 여부
     */
	public boolean inventory6cSingle(String mask) {
		setLastCommand(AT900MACommand.Inventory6cSingle);
		String strData = String.format("%c %s", I900MACommand.Inventory6cSingle.getCode(), getMask(mask));		
		if (!mProtocol.postPacket(I900MAPacketType.Normal, strData)) {
			ATLog.e(TAG, "ERROR. Failed to inventory 6C Type Single (" + mask + ")");
			return false;
		}
		ATLog.i(TAG, "INFO. Inventory 6C Type Single (" + mask + ")");	
		return true;
	}

    /**
     * HF 획득 동작 수행
     * @return 수행 여부
     */
	public boolean inventory6bMulti() {
		setLastCommand(AT900MACommand.Inventory6bMulti);
		String strData = String.format("%c", I900MACommand.Inventory6bMulti.getCode());		
		if (!mProtocol.postPacket(I900MAPacketType.Normal, strData)) {
			ATLog.e(TAG, "ERROR. Failed to inventory 6B Type Multi");
			return false;
		}
    	ATLog.i(TAG, "INFO. Inventory 6B Type Multi");	
    	return true;
	}

    /**
     * HF 획득 동작 수행
     * @param mask 마스크
     * @return 수행 여부
     */
	public boolean inventory6bMulti(String mask) {
		setLastCommand(AT900MACommand.Inventory6bMulti);
		String strData = String.format("%c %s", I900MACommand.Inventory6bMulti.getCode(), getMask(mask));		
		if (!mProtocol.postPacket(I900MAPacketType.Normal, strData)) {
			ATLog.e(TAG, "ERROR. Failed to inventory 6B Type Multi (" + mask + ")");
			return false;
		}
    	ATLog.i(TAG, "INFO. Inventory 6B Type Multi (" + mask + ")");	
    	return true;
	}

    /**
     * HF 획득 동작 수행
     * @return 수행 여부
     */
	public boolean inventory6bSingle() {
		setLastCommand(AT900MACommand.Inventory6bSingle);
		String strData = String.format("%c", I900MACommand.Inventory6bSingle.getCode());		
		if (!mProtocol.postPacket(I900MAPacketType.Normal, strData)) {
			ATLog.e(TAG, "ERROR. Failed to inventory 6B Type Single");
			return false;
		}
		ATLog.i(TAG, "INFO. Inventory 6B Type Single");	
		return true;
	}

    /**
     * HF 획득 동작 수행
     * @param mask 마스크
     * @return 수행 여부
     */
	public boolean inventory6bSingle(String mask) {
		setLastCommand(AT900MACommand.Inventory6bSingle);
		String strData = String.format("%c %s", I900MACommand.Inventory6bSingle.getCode(), getMask(mask));		
		if (!mProtocol.postPacket(I900MAPacketType.Normal, strData)) {
			ATLog.e(TAG, "ERROR. Failed to inventory 6B Type Single (" + mask + ")");
			return false;
		}
		ATLog.i(TAG, "INFO. Inventory 6B Type Single (" + mask + ")");	
		return true;
	}

    /**
     * RAIL 획득 동작 수행
     * @return 수행 여부
     */
	public boolean inventoryRailMulti() {
		setLastCommand(AT900MACommand.InventoryRailMulti);
		String strData = String.format("%c", I900MACommand.InventoryRailMulti.getCode());		
		if (!mProtocol.postPacket(I900MAPacketType.Normal, strData)) {
			ATLog.e(TAG, "ERROR. Failed to inventory Rail Type Multi");
			return false;
		}
		ATLog.i(TAG, "INFO. Inventory Rail Type Multi");	
    	return true;
	}

    /**
     * ANY 획득 동작 수행
     * @return 수행 여부
     */
	public boolean inventoryAnyMulti() {
		setLastCommand(AT900MACommand.InventoryAnyMulti);
		String strData = String.format("%c", I900MACommand.InventoryAnyMulti.getCode());		
		if (!mProtocol.postPacket(I900MAPacketType.Normal, strData)) {
			ATLog.e(TAG, "ERROR. Failed to inventory Any Type Multi");
			return false;
		}
		ATLog.i(TAG, "INFO. Inventory Any Type Multi");	
    	return true;
	}

    /**
     * ANY 획득 동작 수행
     * @param mask 마스크
     * @return 수행 여부
     */
	public boolean inventoryAnyMulti(String mask) {
		setLastCommand(AT900MACommand.InventoryAnyMulti);
		String strData = String.format("%c %s", I900MACommand.InventoryAnyMulti.getCode(), getMask(mask));		
		if (!mProtocol.postPacket(I900MAPacketType.Normal, strData)) {
			ATLog.e(TAG, "ERROR. Failed to inventory Any Type Multi (" + mask + ")");
			return false;
		}
		ATLog.i(TAG, "INFO. Inventory Any Type Multi (" + mask + ")");	
		return true;
	}

    /**
     * EPC 태그 읽기 수행
     * @param type   {@link BankType}
     * @param offset 오프셋
     * @param length 길이
     * @return 수행 여부
     */    
	public boolean readMemory6c(BankType type, int offset, int length) {
		setLastCommand(AT900MACommand.ReadMemory6c);
		String strData = String.format("%c %d %d %d", I900MACommand.ReadMemory6c.getCode(), type.getValue(), offset, length);
		if (!mProtocol.postPacket(I900MAPacketType.Normal, strData)) {
			ATLog.e(TAG, "ERROR. Failed to read memory 6C (" + strData + ")");
			return false;
		}
		ATLog.i(TAG, "INFO. Read Memory 6C (" + strData + ")");	
		return true;
	}

    /**
     * EPC 태그 읽기 수행
     * @param type   {@link BankType}
     * @param offset 오프셋
     * @param length 길이
     * @param mask 마스크
     * @return 수행 여부
     */
    public boolean readMemory6c(BankType type, int offset, int length, String mask) {
		setLastCommand(AT900MACommand.ReadMemory6c);
		String strData = String.format("%c %d %d %d %s", I900MACommand.ReadMemory6c.getCode(), type.getValue(), offset, length, getMask(mask));
		if (!mProtocol.postPacket(I900MAPacketType.Normal, strData)) {
			ATLog.e(TAG, "ERROR. Failed to read memory 6C (" + strData + ")");
			return false;
		}
		ATLog.i(TAG, "INFO. Read Memory 6C (" + strData + ")");	
		return true;
	}

    /**
     * HF 태그 읽기 수행
     * @param offset 오프셋
     * @param length 길이
     * @return 수행 여부
     */
    public boolean readMemory6b(int offset, int length) {
		setLastCommand(AT900MACommand.ReadMemory6b);
		String strData = String.format("%c %d %d", I900MACommand.ReadMemory6b.getCode(), offset, length);
		if (!mProtocol.postPacket(I900MAPacketType.Normal, strData)) {
			ATLog.e(TAG, "ERROR. Failed to read memory 6B (" + strData + ")");
			return false;
		}
		ATLog.i(TAG, "INFO. Read Memory 6B (" + strData + ")");	
		return true;
	}

    /**
     * HF 태그 읽기 수행
     * @param offset 오프셋
     * @param length 길이
     * @param mask 마스크
     * @return 수행 여부
     */
    public boolean readMemory6b(int offset, int length, String mask) {
		setLastCommand(AT900MACommand.ReadMemory6b);
		String strData = String.format("%c %d %d %s", I900MACommand.ReadMemory6b.getCode(), offset, length, getMask(mask));
		if (!mProtocol.postPacket(I900MAPacketType.Normal, strData)) {
			ATLog.e(TAG, "ERROR. Failed to read memory 6B (" + strData + ")");
			return false;
		}
		ATLog.i(TAG, "INFO. Read Memory 6B (" + strData + ")");	
		return true;
	}

    /**
     * EPC 태그 쓰기 수행
     * @param type   {@link BankType}
     * @param offset 오프셋
     * @param data 쓸 데이터
     * @return 수행 여부
     */
	public boolean writeMemory(BankType type, int offset, String data) {
		setLastCommand(AT900MACommand.WriteMemory);
		String strData = String.format("%c %d %d %s", I900MACommand.WriteMemory.getCode(), type.getValue(), offset, data);
		if (!mProtocol.postPacket(I900MAPacketType.Normal, strData)) {
			ATLog.e(TAG, "ERROR. Failed to write memory (" + strData + ")");
			return false;
		}
		ATLog.i(TAG, "INFO. Write Memory (" + strData + ")");	
		return true;
	}

    /**
     * EPC 태그 쓰기 수행
     * @param type   {@link BankType}
     * @param offset 오프셋
     * @param data 쓸 데이터
     * @param mask 마스크
     * @return 수행 여부
     */
    public boolean writeMemory(BankType type, int offset, String data, String mask) {
    	setLastCommand(AT900MACommand.WriteMemory);
    	String strData = String.format("%c %d %d %s %s", I900MACommand.WriteMemory.getCode(), type.getValue(), offset, data, getMask(mask));
		if (!mProtocol.postPacket(I900MAPacketType.Normal, strData)) {
			ATLog.e(TAG, "ERROR. Failed to write memory (" + strData + ")");
			return false;
		}
    	ATLog.i(TAG, "INFO. Write Memory (" + strData + ")");	
    	return true;
    }

    /**
     * HF 태그 쓰기 수행
     * @param offset 오프셋
     * @param data 쓸 데이터
     * @return 수행 여부
     */
	public boolean writeMemory6b(int offset, String data) {
		setLastCommand(AT900MACommand.WriteMemory6b);
		String strData = String.format("%c %d %s", I900MACommand.WriteMemory6b.getCode(), offset, data);
		if (!mProtocol.postPacket(I900MAPacketType.Normal, strData)) {
			ATLog.e(TAG, "ERROR. Failed to write memory (" + strData + ")");
			return false;
		}
		ATLog.i(TAG, "INFO. Write Memory (" + strData + ")");	
		return true;
	}

    /**
     * HF 태그 쓰기 수행
     * @param offset 오프셋
     * @param data 쓸 데이터
     * @param mask 마스크
     * @return 수행 여부
     */
    public boolean writeMemory6b(int offset, String data, String mask) {
    	setLastCommand(AT900MACommand.WriteMemory6b);
    	String strData = String.format("%c %d %s %s", I900MACommand.WriteMemory6b.getCode(), offset, data, getMask(mask));
		if (!mProtocol.postPacket(I900MAPacketType.Normal, strData)) {
			ATLog.e(TAG, "ERROR. Failed to write memory (" + strData + ")");
			return false;
		}
    	ATLog.i(TAG, "INFO. Write Memory (" + strData + ")");	
    	return true;
    }

    /**
     * 태그 락 수행
     */
	public boolean lock(LockParam param) {
		setLastCommand(AT900MACommand.Lock);
		String strData = String.format("%c %s %s", I900MACommand.Lock.getCode(), param.getAction(), param.getMask());
		if (!mProtocol.postPacket(I900MAPacketType.Normal, strData)) {
			ATLog.e(TAG, "ERROR. Failed to lock memory (" + strData + ")");
			return false;
		}
		ATLog.i(TAG, "INFO. Lock Memory (" + strData + ")");	
		return true;
	}

    /**
     * 태그 락 수행
     * @param mask 마스크
     * @return 수행 여부
     */
	public boolean lock(LockParam param, String mask) {
    	setLastCommand(AT900MACommand.Lock);
    	String strData = String.format("%c %s %s %s", I900MACommand.Lock.getCode(), param.getAction(), param.getMask(), getMask(mask));
		if (!mProtocol.postPacket(I900MAPacketType.Normal, strData)) {
			ATLog.e(TAG, "ERROR. Failed to lock memory (" + strData + ")");
			return false;
		}
    	ATLog.i(TAG, "INFO. Lock Memory (" + strData + ")");	
    	return true;	
	}

    /**
     * 동작 수행 취소
     */
    public void stopOperation() {
    	setLastCommand(AT900MACommand.Stop);
		String strData = String.format("%c", I900MACommand.Stop.getCode());	
		// Stop is posted without a packet type, unlike the other commands.
		if (!mProtocol.postPacket(strData)) {
			ATLog.e(TAG, "ERROR. Failed to stop operation (" + strData + ")");
			return;
		}
    }

    /**
     * 속성 값 저장
     */
	public void saveProperties() {
		setProperty(I900MAPropertyCode.Save);
	}

    /**
     * 속성 값 복원
     */
	public void defaultProperties() {
		setProperty(I900MAPropertyCode.Default);
		// 복원 커맨드 송신 후 400ms 대기한다.
		SysUtil.sleep(400);		
	}

    /**
     * 모델 역 정보
     * @return {@link FreqRegionType}
     */
	public FreqRegionType getModelType() {
		return modelType;
	}

    /**
     * 최대 출력 파워 값 범위
     * @return 최대 출력 파워
     */
	public RangeValue getPowerRange() {
		return mPowerRange;
	}

    /**
     * 타임아웃
     * @return 타임아웃 시간
     */
	public int getTimeout() {
		return mOperationTime;
	}

    /**
     * 타임아웃 변경
     * @param value 타임아웃 시간
     */
	public void setTimeout(int value) {
		// Value is in milliseconds, because the watchdog compares it with elapsedRealtime()
		// differences. It takes effect for the next command that starts a watchdog.
		mOperationTime = value;
	}

    /**
     * 펌웨어 버전
     * @return 버전 문자열
     */
	public String getFirmwareVersion() {
		return firmwareVersion;
	}

    /**
     * 출력 파워
     * @return 출력 파워
     */
	public int getPower() {
		String strData = getProperty(I900MAPropertyCode.PowerGain);
		int nPower = 0;
		try {
			nPower = Integer.parseInt(strData);
		} catch (Exception e) {
			ATLog.e(TAG, "ERROR. Failed to get power gain", e);
		}
		return nPower;
	}

    /**
     * 파워 값 변경
     * @param value 출력 파워
     */
	public void setPower(int value) {
		// Sent as a plain decimal string.
		String strData = "" + value;
		setProperty(I900MAPropertyCode.PowerGain, strData);
	}

    /**
     * 암호
     * @return 암호
     */
	public String getPassword() {
		String strData = getProperty(I900MAPropertyCode.AccessPassword);
		if (strData == null) {
			strData = "";
		}
		return strData;
	}

    /**
     * 암호 설정
     * @param value 암호 문자열
     */
	public void setPassword(String value) {
		setProperty(I900MAPropertyCode.AccessPassword, value);
	}

    /**
     * 주파수 대역 정보
     * @return {@link I900MARegionType}
     */
	public I900MARegionType getRegion() {
		String strData = getProperty(I900MAPropertyCode.GlobalBand);
		try {
			// Unparsable or unmapped replies fall back to Korea rather than failing.
			return I900MARegionType.valueOf(Integer.parseInt(strData));
		} catch (Exception e) {
			ATLog.e(TAG, "ERROR. Failed to get region", e);
			return I900MARegionType.Korea;
		}
	}

    /**
     * 주파수 대역 변경
     */
	public void setRegion(I900MARegionType region) {
		String strData = String.format("%d", region.getValue());
		setProperty(I900MAPropertyCode.GlobalBand, strData);
	}

    /**
     * LBT 채널 확인
     * @param count 채널 수
     * @return LBT 채널
     */
	public boolean[] getLbtChannel(int count) {
		// Parsing failure returns null here, while the other numeric getters return 0.
		String strData = getProperty(I900MAPropertyCode.LbtChannel);
		int nChannel;
		try {
			nChannel = Integer.parseInt(strData);
		} catch (Exception e) {
			ATLog.e(TAG, "ERROR. Failed to get LBT channel", e);
			return null;
		}
		// Bit i of the LBT word is channel i, and at most 16 channels are read. For a value of 5
		// with count 4 the result is [true, false, true, false]. An unparsable reply returns null
		// rather than an array.
		int nLoopCount = count > MAX_WORD_BITS ? MAX_WORD_BITS : count;
		boolean[] arrayChannel = new boolean[nLoopCount];
		for (int i = 0; i < nLoopCount; i++) {
			arrayChannel[i] = (nChannel >> i & 0x01) > 0;
		}
		return arrayChannel;
	}

    /**
     * LBT 채널 설정
     * @param array LBT 채널
     */
	public void setLbtChannel(boolean[] array) {
		// Inverse of getLbtChannel(): [true, false, true] is sent as 5. Entries past index 15 are
		// ignored.
		int nLoopCount = array.length > MAX_WORD_BITS ? MAX_WORD_BITS : array.length;
		int nData = 0;
		for (int i = 0; i < nLoopCount; i++) {
			nData += (array[i] ? 1 : 0) << i;
		}
		String strData = "" + nData;
		setProperty(I900MAPropertyCode.LbtChannel, strData);
	}

    /**
     * 연속 모드 확인
     * @return 연속 모드
     */
	public boolean getContinuousMode() {
		String strData = getProperty(I900MAPropertyCode.ContinuousMode);
		// Only the exact reply "1" means on. An empty reply from a failed read reads as off.
		return strData.equals("1");
	}

    /**
     * 연속 모드 설정
     * @param on 연속 모드 활성화 여부
     */
	public void setContinuousMode(boolean on) {		
		setProperty(I900MAPropertyCode.ContinuousMode, on ? "1" : "0");
	}

    /**
     * 획득 횟수 확인
     * @return 획득 횟수
     */
	public int getInventoryCount() {
		String strData = getProperty(I900MAPropertyCode.AntennaSwitchingCount);
		int nCount = 0;
		try {
			nCount = Integer.parseInt(strData);
		} catch (Exception e) {
			ATLog.e(TAG, "ERROR. Failed to get inventory count", e);
		}
		return nCount;
	}

    /**
     * 획득 횟수 설정
     * @param value 획득 횟수
     */
	public void setInventoryCount(int value) {
		String strData = "" + value;
		setProperty(I900MAPropertyCode.AntennaSwitchingCount, strData);
	}

    /**
     * 획득 시간
     * @return 획득 시간
     */
	public int getInventoryTime() {
		String strData = getProperty(I900MAPropertyCode.AntennaSwitchingTime);
		int nTime = 0;
		try {
			nTime = Integer.parseInt(strData);
		} catch (Exception e) {
			ATLog.e(TAG, "ERROR. Failed to get inventory time", e);
		}
		return nTime;
	}

    /**
     * 획득 시간 설정
     * @param value 획득 시간
     */
	public void setInventoryTime(int value) { 
		String strData = "" + value;
		setProperty(I900MAPropertyCode.AntennaSwitchingTime, strData);
	}

    /**
     * 절전 모드 전환 시간
     * @return 절전 모드 전환 시간
     */
	public int getIdleTime() {
		String strData = getProperty(I900MAPropertyCode.PowerIdleTime);
		int nTime = 0;
		try {
			nTime = Integer.parseInt(strData);
		} catch (Exception e) {
			ATLog.e(TAG, "ERROR. Failed to get power idle time", e);
		}
		return nTime;
	}

    /**
     * 대기 상태 전환 시간 설정
     * @param value 대기 상태 전환 시간
     */
	public void setIdleTime(int value) {
		String strData = "" + value;
		setProperty(I900MAPropertyCode.PowerIdleTime, strData);
	}

    /**
     * 패킷 옵션에서 RSSI 리포트 여부를 확인한다.
     * @return RSSI 유무
     */
	public boolean getReportRssi() {
		String strData = getProperty(I900MAPropertyCode.PacketOption);
		boolean isValue = false;
		try {
			int nValue = Integer.parseInt(strData);
			// RSSI reporting is bit 0x02 of the packet option. For example, 3 gives true and 1
			// gives false.
			isValue = (nValue & 0x02) > 0;
		} catch (Exception e) {
			ATLog.e(TAG, "ERROR. Failed to get packet option", e);
		}
		return isValue;
	}

    /**
     * 리포트 RSSI 설정
     * @param on ON/OFF
     */
	public void setReportRssi(boolean on) {
		// Writes the whole option word: 3 sets bits 0 and 1, and 1 sets bit 0 only. Any other bits
		// are replaced. The local flag changes even if the write fails, and it decides how
		// onRead() and onReaderRssiChanged() behave.
		String strData = on ? "3" : "1";
		mIsRssiEnabled = on;
		setProperty(I900MAPropertyCode.PacketOption, strData);
	}

    /**
     * 마스크 종류
     * @return 마스크 종류
     */
	public BankType getMaskBank() {
		String strData = getProperty(I900MAPropertyCode.MaskBank);
		try {
			// Unparsable replies fall back to EPC.
			return BankType.valueOf(Integer.parseInt(strData));
		} catch (Exception e) {
			ATLog.e(TAG, "ERROR. Failed to get mask bank", e);
			return BankType.EPC;
		}
	}

    /**
     * 마스크 종류 설정
     * @param type {@link BankType}
     */
	public void setMaskBank(BankType type) {
		String strData = String.format("%d", type.getValue());
		setProperty(I900MAPropertyCode.MaskBank, strData);
	}

    /**
     * 마스크 오프셋
     * @return 마스크 오프셋
     */
	public int getMaskOffset() {
		String strData = getProperty(I900MAPropertyCode.MaskOffset);
		int nValue = 0;
		try {
			nValue = Integer.parseInt(strData);
		} catch (Exception e) {
			ATLog.e(TAG, "ERROR. Failed to get mask offset", e);
		}
		return nValue;
	}

    /**
     * 마스크 오프셋 설정
     * @param value 마스크 오프셋
     */
	public void setMaskOffset(int value) { 
		String strData = "" + value;
		setProperty(I900MAPropertyCode.MaskOffset, strData);
	}

    /**
     * 마스크 액션
     * @return 마스크 액션
     */
	public MaskMatchingType getMaskAction() {
		String strData = getProperty(I900MAPropertyCode.MaskAction);
		MaskMatchingType type;
		try {
			// Only the first character of the reply is used. An empty reply throws inside the try
			// and falls back to Match.
			type = MaskMatchingType.valueOf(strData.charAt(0));
		} catch (Exception e) {
			ATLog.e(TAG, "ERROR. Failed to get mask action", e);
			type = MaskMatchingType.Match;
		}
		return type;
	}

    /**
     * 마스크 액션 설정
     * @param type 마스크 액션
     */
	public void setMaskAction(MaskMatchingType type) {
		String strData = "" + type.getCode();
		setProperty(I900MAPropertyCode.MaskAction, strData);
	}

    /**
     * 세션 종류
     * @return 세션 종류{@link InventorySession}
     */
	public InventorySession getSession() {
		String strData = getProperty(I900MAPropertyCode.MaskTarget);
		InventorySession type;
		try {
			// The session is read from the MaskTarget property. Unparsable replies fall back to
			// S1.
			type = InventorySession.valueOf(Integer.parseInt(strData));
		} catch (Exception e) {
			ATLog.e(TAG, "ERROR. Failed to get mask action", e);
			type = InventorySession.S1;
		}
		return type;
	}

    /**
     * 세션 종류 설정
     * @param type {@link InventorySession}
     */
	public void setSession(InventorySession type) {
		String strData = String.format("%d", type.getValue());
		setProperty(I900MAPropertyCode.MaskTarget, strData);
	}

    /**
     * 속성값 획득
     * @param code {@link I900MAPropertyCode} 속성값 코드
     * @return 획득한 속성값
     */
	private String getProperty(I900MAPropertyCode code) {
		setLastCommand(AT900MACommand.GetProperty);
		// On failure this returns an empty string, never null. Callers that parse the value
		// therefore fall back to their defaults or 0, which cannot be told apart from a real 0
		// reply.
		String strResultData = mProtocol.sendPacket(I900MAPacketType.Normal, I900MACommand.GetProperty, code);		
		if (strResultData == null) {
			ATLog.e(TAG, "ERROR. Failed to get property (" + code + ")");
			return "";
		}
		// 다음 명령과의 간격을 둔다.
		SysUtil.sleep(100);
		return strResultData;
	}

    /**
     * 속성값 설정
     * @param code {@link I900MAPropertyCode} 속성값 코드
     */
	private void setProperty(I900MAPropertyCode code) {
		setLastCommand(AT900MACommand.SetProperty);
		String strData = String.format("%c %c", I900MACommand.SetProperty.getCode(), code.getCode());
		if (!mProtocol.postPacket(I900MAPacketType.Normal, strData)) {
			ATLog.e(TAG, "ERROR. Failed to set property (" + code + ")");
			return ;
		}
		// Same 100 ms spacing after a property write; it is skipped when posting fails.
		SysUtil.sleep(100);
	}

    /**
     * 속성값 설정
     * @param code {@link I900MAPropertyCode} 속성값 코드
     * @param value 속성값
     */
	private void setProperty(I900MAPropertyCode code, String value) {
		setLastCommand(AT900MACommand.SetProperty);
		String strData = String.format("%c %c %s", I900MACommand.SetProperty.getCode(), code.getCode(), value);
		if (!mProtocol.postPacket(I900MAPacketType.Normal, strData)) {
			ATLog.e(TAG, "ERROR. Failed to set property (" + code + ", " + value + ")");
			return ;
		}
		SysUtil.sleep(100);
	}

    /**
     * 차단 값
     * @param mask 차단 값
     * @return 사용 가능한 차단 값
     */
	private String getMask(String mask) {
		String strData;
		// Masks longer than 28 characters are cut to their first 28. A 32-character mask loses its
		// last 4. A null mask throws NullPointerException.
		if (mask.length() > MAX_MASK_LENGTH) {
			strData = mask.substring(0, MAX_MASK_LENGTH);
		} else {
			strData = mask;
		}
		return strData;
	}

    /**
     * 마지막 커맨드
     * @param command AT900MACommand 커맨드
     */
	private void setLastCommand(AT900MACommand command) {
		// Every tag command starts a timeout watchdog through beginOperation(). Property reads and
		// writes, None and Stop do not. Because property calls also overwrite mLastCommand,
		// reading or writing a property during an inventory makes getAction() report Stop. That
		// changes how onRead() routes incoming data and whether a reply counts as a single
		// operation.
		mLastCommand = command;
		if (mLastCommand != AT900MACommand.SetProperty &&
				mLastCommand != AT900MACommand.GetProperty && 
				mLastCommand != AT900MACommand.None && 
				mLastCommand != AT900MACommand.Stop) {
			beginOperation();
		}
	}

    /**
     * 리더 상태를 액션 상태로 매핑
     * @param state 리더 상태
     * @return 액션 상태
     */
	private ActionState ReaderStateToActionState(ReaderState state) {
		// Reader states not listed below leave the result as Stop.
		ActionState result = ActionState.Stop;
		switch (state) {
		case Unknown:       result = ActionState.Unknown;           break;
		case Inventory6bSingle: result = ActionState.Inventory6bSingle; break;
		case Inventory6bMulti:  result = ActionState.Inventory6bMulti;  break;
		case Inventory6cSingle: result = ActionState.Inventory6cSingle; break;
		case Inventory6cMulti:  result = ActionState.Inventory6cMulti;  break;
		case Inventory6cSelect: result = ActionState.Inventory6cSelect; break;
		case InventoryAnyMulti: result = ActionState.InventoryAnyMulti; break;
		case ReadMemory6b:      result = ActionState.ReadMemory6b;      break;
		case ReadMemory6c:      result = ActionState.ReadMemory6c;      break;
		case WriteMemory:       result = ActionState.WriteMemory6c;     break;
		case Lock:              result = ActionState.Lock;              break;
		case Kill:              result = ActionState.Kill;              break;
		case BlockErase:        result = ActionState.BlockErase;        break;
		case BlockWrite:        result = ActionState.BlockWrite;        break;
		case Stop:              result = ActionState.Stop;              break;
		case InventoryRailMulti: result = ActionState.InventoryRailMulti; break;

		}
		return result;
	}

    /**
     * 모듈 결과 코드를 수신한 코드 클래스로 변환
     * @param result 모듈 결과 코드
     * @return 결과 코드
     */
	private ResultCode I900MAResultCodeToResultCode(I900MAResultCode result) {
		ResultCode code = ResultCode.NoError;
		switch (result) {
		case Success:           code = ResultCode.NoError; break;
		case Timeout:           code = ResultCode.Timeout; break;
		case InsufficientPower: code = ResultCode.InsufficientPower; break;
		case MemoryOverrun:     code = ResultCode.MemoryOverrun; break;
		case MemoryLocked:      code = ResultCode.MemoryLocked; break;
		case NonSpecificError:  code = ResultCode.NonSpecificError; break;
		case OtherError:        code = ResultCode.OtherError; break;
		// Any code not listed maps to Undefined.
		case Undefined: 
		default:
			code = ResultCode.Undefined; 
			break;
		}
		return code;
	}	

    /**
     * 프로토콜로부터 트리거되는 리더 상태 이벤트 처리
     */
	@Override
	public void onReaderStateChanged(ReaderState state) { 
		// start() must have set mListener before the protocol raises events. Otherwise this throws
		// NullPointerException.
		mListener.onActionChanged(ReaderStateToActionState(state));
	}

    /**
     * 프로토콜로부터 트리거되는 리더 RSSI 이벤트
     */
	@Override
	public void onReaderRssiChanged(int rssi) {
		// 옵션을 사용하지 않는 경우, RSSI 값 수신을 무시한다.
		if (!mIsRssiEnabled) {
			// With the option off, RSSI events are dropped and tag data is delivered directly by
			// onRead().
			return;
		}
		ActionState action = getAction();
		switch (action) {
		case Inventory6cMulti:
		case Inventory6cSingle:
		case Inventory6cSelect:
		case InventoryAnyMulti:
			// The raw value is scaled by -10, so an RSSI of 65 is reported as -650.
			mListener.onReadTag(mTagDataForRssi, rssi * -10, 0);	// -dBm 형식으로 만든다.
			break;
		case InventoryAnyExSingle:
			// -dBm 형식으로 만든다.
			mListener.onReadTag(mTagDataForRssi, (rssi * -10), 0);
			break;
		default:
			break;
		}

		// In RSSI mode this, not onRead(), is where a single operation such as Inventory6cSingle
		// finishes and its watchdog is joined.
		if (isSingleOperation()) {
			endOperation();
		}
	}

    /**
     * 프로토콜로부터 트리거되는 리더 태그 데이터를 처리하고 커맨드 상태가 Single 커맨드인 경우
     * 해당 동작 결과 이벤트를 트리거한다.
     */
	@Override
	public void onRead(String data) {
		// 최근 획득된 UHF 리더 상태를 확인합니다.
		// & 동작 성공/실패에 따른 결과를 전달합니다.
		ActionState action = getAction();

		// With RSSI reporting on, 6C and Any-type inventory data is only stored here. It reaches
		// the listener when the matching RSSI event arrives, paired with the most recent data. This
		// branch never ends a single operation; onReaderRssiChanged() does that instead.
		if (mIsRssiEnabled) {
			mTagDataForRssi = data;
			switch (action) {
			case Inventory6cMulti:
			case Inventory6cSingle:
			case Inventory6cSelect:
			case InventoryAnyMulti:
			case InventoryAnyExSingle:
				// RSSI 이벤트 수신 시 전달한다.
				break;
			case Inventory6bMulti:
			case Inventory6bSingle:
				mListener.onReadTag(data, 0, 0);
				break;
			case ReadMemory6c:
			case ReadMemory6b:
				mListener.onAccessResult(ResultCode.NoError, action, null, data, 0, 0);
				break;
			case InventoryRailMulti:
				mListener.onReadTag(data, 0, 0);
				break;
			case ReadMemoryRail:
				mListener.onAccessResult(ResultCode.NoError, action, null, data, 0, 0);
				break;
			default:
				break;
			}
		} else {
			switch (action) {
			case Inventory6cSingle:
			case Inventory6cMulti:
			case Inventory6cSelect:
			case InventoryAnyMulti:
				mListener.onReadTag(data, 0, 0);
				break;
			case Inventory6bSingle:
			case Inventory6bMulti:
				mListener.onReadTag(data, 0, 0);
				break;	
			case ReadMemory6c:
			case ReadMemory6b:
				mListener.onAccessResult(ResultCode.NoError, action, null, data, 0, 0);
				break;
			case InventoryRailMulti:
			case InventoryAnyExSingle:
				mListener.onReadTag(data, 0, 0);
				break;
			case ReadMemoryRail:
				mListener.onAccessResult(ResultCode.NoError, action, null, data, 0, 0);
				break;

			}

			// Single-shot commands end their watchdog as soon as their data arrives. Multi
			// commands keep it running until a result, a Stop or the timeout.
			if (isSingleOperation()) {
				endOperation();
			}
		}
	}

    /**
     * 프로토콜 이벤트로부터 트리거되는 결과 이벤트
     */
	@Override
	public void onReaderResult(I900MAResultCode result) {
		ResultCode code = I900MAResultCodeToResultCode(result);
		mListener.onAccessResult(code, getAction(), null, null, 0, 0);

		// Result events also close single operations. Multi inventories keep their watchdog until
		// Stop or the timeout.
		if (isSingleOperation()) {
			endOperation();
		}
	}

    /**
     * 프로토콜 이벤트로부터 트리거되는 결과 이벤트
     */
	@Override
	public void onReaderResult(I900MAResultCode result, String data) { 
		ResultCode code = I900MAResultCodeToResultCode(result);
		mListener.onAccessResult(code, getAction(), null, data, 0, 0);

		if (isSingleOperation()) {
			endOperation();
		}
	}

    /**
     * 1회 수행 커맨드 확인
     * @return 1회 수행 커맨드 여부
     */
	private boolean isSingleOperation() {
		// Stop counts as single, so the reply to a Stop also ends any watchdog still running.
		switch (mLastCommand) {
		case Inventory6bSingle:
		case Inventory6cSingle:
		case InventoryAnyExSingle:
		case ReadMemory6c:
		case ReadMemory6b:
		case WriteMemory:
		case WriteMemory6b:
		case Lock:
		case Stop:
			return true;

		default:
			break;
		}
		return false;
	}

    /**
     * 연속 동작 실행 함수
     */
    private void beginOperation() {
    	// Timeout이 0 이하일 때는 타임아웃 없이 커맨드를 수행한다.
    	if (mOperationTime <= 0) {
    		return;
    	}
    	// Ends any previous watchdog first so that at most one runs at a time. The join can block
    	// the caller for up to one 100 ms sleep of the old thread.
    	endOperation();
    	mIsOperationAlive = true;
    	mOperationThread = new Thread(procOperation);
    	mOperationThread.start();
		if (GlobalData.isLog(LEVEL)) ATLog.i(TAG, "INFO. beginOperation()");
   }

    /**
     * 1회 동작 수행 후 정리 함수
     */
    private void endOperation() {
    	Thread thread = mOperationThread;
    	if (thread == null) return;
    	mIsOperationAlive = false;
    	try {
    		// Blocks until the watchdog sees mIsOperationAlive as false, which takes up to one 100
    		// ms sleep. This runs on whichever thread delivers the protocol event.
    		thread.join();
    	} catch (InterruptedException e) {
    		ATLog.e(TAG, "ERROR. endOperation() - Failed to end thread", e);
    	}
    	mOperationThread = null;
		if (GlobalData.isLog(LEVEL)) ATLog.i(TAG, "INFO. endOperation()");
    }

    public int getMaxPower() {
	    // Always 300, whatever the module model. This is the same as the upper bound of
	    // getPowerRange().
	    return MAX_RF_POWER_30dBm;
    }	
}
