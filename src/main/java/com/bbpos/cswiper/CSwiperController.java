package com.bbpos.cswiper;

import android.content.Context;

import java.util.HashMap;

/**
 * This class is the main controller for all CSwiper settings and functionality. To get start, call {@link #createInstance(Context, CSwiperStateChangedListener)} to create an instance of CSwiperController. After that, you can call {@link #getCSwiperState()} to get the current state of the controller.
 */
public final class CSwiperController {

    /**
     * Callbacks for common device events and functions.
     */
    public static interface CommonCallback {
        /**
         * This method is called when the device is plugged.
         */
        void onDevicePlugged();

        /**
         * This method is called when the device is unplugged.
         */
        void onDeviceUnplugged();

        /**
         * This method is called when expecting a device.
         */
        void onWaitingForDevice();

        /**
         * This method is called when the operation times out.
         */
        void onTimeout();

        /**
         * This method is called when there is an error.
         * @param errorState An error state of {@link CSwiperController}. @see {@link CSwiperController}
         * @param errorMessage The description for the corresponding error state.
         */
        void onError(int errorState, String errorMessage);

        /**
         * This method is called when the operation is interrupted.
         */
        void onInterrupted();

        /**
         *This method is called when there is no device detected.
         */
        void onNoDeviceDetected();
    }

    /**
     * Callbacks for card swipe events.
     */
    public static interface CardSwipeCallback {
        /**
         * This method is called when the swiper is waiting for a card swipe.
         */
        void onWaitingForCardSwipe();

        /**
         * This method is called when the card is detected.
         */
        void onCardSwipeDetected();

        /**
         * This method is called when decoding the swipe fails.
         * @param result The decoding result.
         */
        void onDecodeError(DecodeResult result);

        /**
         * This method is called when the swipe completes successfully and card data decoding completes successfully.
         * @param decodeData Returns the decoding data for MSR swiper
         */
        void onDecodeCompleted(HashMap<String, String> decodeData);
    }

    /**
     * Callbacks for PIN entry events.
     */
    public static interface CPinCallback {
        /**
         * This method is called when the device is waiting for PIN entry.
         */
        void onWaitingForPinEntry();

        /**
         * This method is called when a PIN key press is detected.
         * @param key The detected PIN key.
         */
        void onPinEntryDetected(PINKey key);

        /**
         * This method is called when the EPB is detected.
         */
        void onEPBDetected();
    }

    /**
     * Callbacks for KSN.
     */
    public static interface GetKsnCallback {
        /**
         * This method is called when KSN (Key Serial Number) is returned from MSR swiper device.
         * @param ksn Returns the KSN value in hex string format.
         */
        void onGetKsnCompleted(String ksn);
    }

    /**
     * This joins the four callback groups so that one listener object receives every event.
     */
    static interface AllCallbacks extends CommonCallback, CardSwipeCallback, CPinCallback, GetKsnCallback {
    }

    /**
     * Callbacks called during auto configuration.
     */
    public static interface CSwiperAutoConfigCallback {
        /**
         * This method is called to indicate the completion of the auto config.
         * @param isKsnValid True indicates that KSN is valid.
         * @param data The auto config data.
         */
        void onAutoConfigCompleted(boolean isKsnValid, String data);

        /**
         * This method is called to indicate that there is an error during auto configuration process.
         * @param errorState An error state of {@link CSwiperController}. @see {@link CSwiperController}
         */
        void onAutoConfigError(int errorState);
    }

    /**
     * This interface is used when calling {@link #setMasterKey(int, int, String[], String[], SetMasterKeyCallback)}.
     */
    public static interface SetMasterKeyCallback {
        /**
         * This method is called when the master key injection is completed successfully or failed.
         * @param success Returns true if the operation completes successfully.
         */
        void onSetMasterKeyCompleted(boolean success);
    }

    /**
     * This interface is used when calling {@link #exchangeData(byte[])}.
     */
    public static interface ExchangeDataCallback {
        /**
         * This method is called when receiving the data from {@link #exchangeData(byte[])}.
         * @param data The response for the command.
         */
        void onExchangeDataReceived(byte[] data);
    }

    /**
     * Each source carries the numeric id returned by getId. The ids run 0x01 to 0x06 in
     * declaration order.
     */
    public static enum EncryptionKeySource {
        BY_DEVICE_16_BYTES_RANDOM_NUMBER (0x01),
        BY_DEVICE_8_BYTES_RANDOM_NUMBER (0x02),
        BY_DEVICE_AND_SERVER (0x03),
        BY_SERVER_16_BYTES_WORKING_KEY (0x04),
        BY_SERVER_8_BYTES_WORKING_KEY (0x05),
        STORED_IN_DEVICE_16_BYTES_KEY (0x06);

        private final int id;
        EncryptionKeySource(int id) {
            this.id = id;
        }

        final int getId() { return id; }
    }

    public static enum EncryptionKeyUsage {
        TEK, TAK, TPK
    }


    /**
     * The ids run 0x01 to 0x08. The MAC methods hold the top four, which encryptDataWithSettings
     * uses to decide when macLength is required.
     */
    public static enum EncryptionMethod {
        /** TDES Encryption ECB **/
        TDES_ECB (0x01),
        /** TDES Encryption CBC **/
        TDES_CBC (0x02),
        /** AES Encryption ECB **/
        AES_ECB (0x03),
        /** AES Encryption CBC **/
        AES_CBC (0x04),
        MAC_ANSI_X9_9 (0x05),
        MAC_ANSI_X9_19 (0x06),
        MAC_METHOD_1 (0x07),
        MAC_METHOD_2 (0x08);

        private final int id;
        EncryptionMethod(int id) {
            this.id = id;
        }

        final int getId() { return id; }
    }

    /**
     * The ids are 0x01 for zero padding and 0x02 for PKCS7.
     */
    public static enum EncryptionPaddingMethod {
        ZERO_PADDING (0x01),
        PKCS7(0x02);

        private final int id;
        EncryptionPaddingMethod(int id) {
            this.id = id;
        }

        final int getId() { return id; }
    }

    public static interface EncryptDataCallback {
        /**
         * This method is called when data is encrypted.
         * @param encryptedData Stores results from {@link #encryptData(String, EncryptDataCallback)},{@link #encryptData(String, String, EncryptDataCallback)}, or {@link #encryptDataWithSettings(HashMap, EncryptDataCallback)}.
         */
        void onEncryptDataCompleted(HashMap<String, String> encryptedData);
    }

    public static interface ExchangeApduCallback {
        /**
         * This method is called when one APDU command is responded.
         * @param response The response of the APDU command.
         */
        void onApduResponseReceived(String response);

        /**
         * This method is called when batch APDU commands are responded.
         * @param batch The responses of the batch APDU commands.
         */
        void onBatchApduResponseReceived(HashMap<Integer, String> batch);

    }

    public static enum DecodeResult {
        DECODE_SUCCESS,
        DECODE_SWIPE_FAIL,
        DECODE_CRC_ERROR,
        DECODE_COMM_ERROR,
        DECODE_TRACK1_ERROR,
        DECODE_TRACK2_ERROR,
        DECODE_TRACK3_ERROR,
        DECODE_UNKNOWN_ERROR
    }

    /**
     * The listener to listen all CSwiper events.
     */
    public static interface CSwiperStateChangedListener extends AllCallbacks {
    }

    public static enum PINKey {
        KEY_PIN, KEY_BACK, KEY_CANCEL, KEY_CLEAR, KEY_ENTER, KEY_ENTER_WITHOUT_PIN, KEY_ENTER_INVALID_PIN_LENGTH, KEY_UNKNOWN
    }

    public static enum PINKeyLocation {
        LOCATION_1, LOCATION_2, LOCATION_3, LOCATION_4, LOCATION_5, LOCATION_6, LOCATION_7, LOCATION_8, LOCATION_9, LOCATION_C, LOCATION_0, LOCATION_E
    }

    public static enum PINMode {
        PIN_CODE,
        ZIP_CODE,
        OTP_CODE
    }

    /**
     * Most operations are accepted only in STATE_IDLE; any other state makes checkIdle throw.
     */
    public static enum CSwiperControllerState {
        STATE_IDLE,
        STATE_WAITING_FOR_DEVICE,
        STATE_RECORDING,
        STATE_DECODING,
        STATE_AUTO_CONFIGURING
    }

    
    /**
     * Error codes are negative and are passed to onError and onAutoConfigError.
     */
    public static final int ERROR = -1;
    public static final int ERROR_FAIL_TO_START = -2;
    public static final int ERROR_FAIL_TO_GET_KSN = -3;
    public static final int ERROR_FAIL_TO_GET_FIRMWARE_VERSION = -4;
    public static final int ERROR_FAIL_TO_GET_BATTERY_VOLTAGE = -5;
    public static final int ERROR_INVALID_INPUT_DATA = -6;
    public static final int ERROR_INVALID_WORKING_KEYS = -6;
    public static final int ERROR_WORKING_KEYS_RECEIVE_FAILED = -7;
    public static final int ERROR_FAIL_TO_START_CARD_SWIPE = -7;
    public static final int ERROR_FAIL_TO_START_PIN_ENTRY = -8;
    public static final int ERROR_FAIL_TO_SET_MASTER_KEY = -9;
    public static final int ERROR_FAIL_TO_RECEIVE_APDU_RESPONSE = -10;
    public static final int ERROR_FAIL_TO_ENCRYPT_DATA = -11;
    public static final int ERROR_PHONE_NOT_SUPPORTED = -12;

    private CSwiperDriver driver;
    private static CSwiperController instance;

    private CSwiperController(Context context, CSwiperStateChangedListener listener) {
        driver = new CSwiperDriver(context, listener);
    }

    /**
     * Creates an instance of CSwiperController. If there was an existing instance, it will be deleted and a new instance will be created.
     * @param context The Android context.
     * @param listener The CSwiperStateChangedListener to listen all CSwiper events.
     * @return The instance of CSwiperController. You can either use this instance or {@link #getInstance()} later.
     */
    public static synchronized CSwiperController createInstance(Context context, CSwiperStateChangedListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        } else if (listener == null) {
            throw new IllegalArgumentException("CSwiperStateChangedListener is null");
        } else {
            // The previous controller releases its driver before the new one is built, so two
            // drivers never exist at the same time. deleteCSwiper already clears the static field;
            // it is cleared here again for clarity.
            if (instance != null) {
                instance.deleteCSwiper();
                instance = null;
            }
            // A new driver is created with the given listener. All events for this instance are
            // delivered to that listener.
            instance = new CSwiperController(context, listener);
            return instance;
        }
    }

    /**
     * Gets the current instance of CSwiperController if it was already created by {@link #createInstance(Context, CSwiperStateChangedListener)}.
     * @return The instance of CSwiperController.
     */
    public static synchronized CSwiperController getInstance() {
        ensureInstance();
        return instance;
    }

    /**
     * Used by calls that only need an instance, whatever state the driver is in. It throws if
     * createInstance has not been called, or if the instance was deleted since.
     */
    private static void ensureInstance() {
        if (instance != null) {
            // do nothing
        } else {
            throw new IllegalStateException("CSwiperController.createInstance() needs to be called before CSwiperController.getInstance()");
        }
    }

    /**
     * Nearly every device operation requires an IDLE driver, so only one operation runs at a time.
     * The driver is null after deleteCSwiper, and any call on that stale reference then fails
     * here.
     */
    private void checkIdle() {
        if (driver == null) {
            throw new IllegalStateException("CSwiperController initialization error");
        } else if (driver.getState() != CSwiperControllerState.STATE_IDLE) {
            throw new IllegalStateException("CSwiperController is not in IDLE state");
        }
    }

    /**
     * Starts the auto configuration of the MSR swiper device.
     * @param callback The {@link CSwiperAutoConfigCallback} instance.
     */
    public final void startAutoConfig(CSwiperAutoConfigCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("CSwiperAutoConfigCallback is null");
        }

        checkIdle();

        driver.startAutoConfig(callback);
    }

    /**
     * Sets the MSR swiper configuration settings.
     * @param configData The configuration settings.
     */
    public final void setCSwiperConfig(String configData) {
        if (configData == null) {
            throw new IllegalArgumentException("Configuration settings is null");
        }
        driver.setConfig(configData);
    }

    /**
     * Reset MSR swiper configuration to default.
     */
    public final void resetCSwiperConfigToDefault() {
        driver.resetConfigToDefault();
    }

    /**
     * Gets device KSN (Key Serial Number) from the MSR device. It will be returned via {@link GetKsnCallback#onGetKsnCompleted(String)}.
     */
    public final void getCSwiperKsn() {
        checkIdle();
        driver.getKsn(false);
    }

    /**
     * Gets the MSR swiper device's KSN in block mode.
     * @return KSN (Key Serial Number) from the MSR device in hex string format.
     */
    public final String getCSwiperKsnInBlockMode() {
        checkIdle();
        return driver.getKsn(true);
    }

    /**
     * Starts the recognition of card swipe for MSR swiper.
     */
    public final void startCSwiper() {
        checkIdle();
        driver.startSwiper();
    }

    /**
     * Starts the CSwiper with encrypted working keys.
     * @param numOfKeys Number of keys sent, at most 3. Must match the lengths of both arrays.
     * @param encWorkingKeys An array of encrypted working keys with length numOfKeys, 16 bytes each in hex string format.
     * @param kcvOfWorkingKeys An array of Key Check Values (KCV) for each corresponding encWorkingKey, 8 bytes each in hex string format.
     */
    public final void startCSwiper(int numOfKeys, String[] encWorkingKeys, String[] kcvOfWorkingKeys) {
        checkIdle();
        // The accepted range is 0 to 3. The non-empty array checks below then rule out 0 in
        // practice, because the array lengths must equal numOfKeys.
        if (numOfKeys < 0 || numOfKeys > 3) {
            throw new IllegalArgumentException("Number of working keys must be between 1 to 3");
        }
        if (encWorkingKeys == null || encWorkingKeys.length == 0) {
            throw new IllegalArgumentException("encWorkingKeys is null");
        }
        if (kcvOfWorkingKeys == null || kcvOfWorkingKeys.length == 0) {
            throw new IllegalArgumentException("kcvOfWorkingKeys is null");
        }
        // Both arrays must have exactly numOfKeys entries. A key and its check value are paired by
        // index.
        if (encWorkingKeys.length != numOfKeys || kcvOfWorkingKeys.length != numOfKeys || encWorkingKeys.length != kcvOfWorkingKeys.length) {
            throw new IllegalArgumentException("The length of working keys not match (numOfKeys=" + numOfKeys + ", encWorkingKeys.length=" + encWorkingKeys.length + ", kcvOfWorkingKeys.length=" + kcvOfWorkingKeys.length + ")");
        }
        for (int i=0; i < numOfKeys; i++) {
            if (encWorkingKeys[i] == null) {
                throw new IllegalArgumentException("encWorkingKeys[" + i + "] is null");
            }
            if (kcvOfWorkingKeys[i] == null) {
                throw new IllegalArgumentException("kcvOfWorkingKeys[" + i + "] is null");
            }
            // The whitespace-stripped values are written back into the caller's arrays, so the
            // caller sees the cleaned keys after the call.
            encWorkingKeys[i] = encWorkingKeys[i].replaceAll("\\s", "");
            kcvOfWorkingKeys[i] = kcvOfWorkingKeys[i].replaceAll("\\s", "");
            // Two hex characters make one byte, so a 16-byte key is 32 characters after whitespace
            // is removed. The division is integer division, so the length is compared in whole
            // bytes.
            if (encWorkingKeys[i].length()/2 != 16) {
                throw new IllegalArgumentException("Invalid encWorkingKeys[" + i + "], must be 16 bytes");
            }
            // Each check value here must be 8 bytes, that is, 16 hex characters after whitespace
            // is removed.
            if (kcvOfWorkingKeys[i].length()/2 != 8) {
                throw new IllegalArgumentException("Invalid kcvOfWorkingKeys[" + i + "], must be 8 bytes");
            }
        }
        driver.startWithWorkingKeys(numOfKeys, encWorkingKeys, kcvOfWorkingKeys);
    }

    /**
     * Starts the CSwiper with a random number.
     * @param randomNumber Random number in hex string, must be 64 bytes or less. Above 3 bytes it must be a multiple of 8 bytes.
     * <br><br>Hex string: hex string
     */
    public final void startCSwiperWithRandomNumber(String randomNumber) {

        checkIdle();
        if (randomNumber == null || randomNumber.length() == 0) {
            throw new IllegalArgumentException("Random number is null");
        }
        randomNumber = randomNumber.replaceAll("\\s", "");
        if (randomNumber.length()%2 != 0) {
            throw new IllegalArgumentException("Invalid hex string length");
        } else if (randomNumber.length()/2 > 64) {
            throw new IllegalArgumentException("The length must be less then 64 bytes");
        } else if (randomNumber.length()/2 > 3 && randomNumber.length()/2%8 != 0) {
            throw new IllegalArgumentException("Random number is not a multiple of 8");
        }

        driver.startWithRandomNumber(randomNumber);
    }

    /**
     * Starts the CSwiper with a random number followed by clear-text data.
     * @param randomNumber Random number in hex string.
     * <br><br>Hex string: hex string
     * @param dataInHex Clear-text data in hex string.
     * <br><br>Hex string: hex string.
     */
    public final void startCSwiper(String randomNumber, String dataInHex) {
        checkIdle();
        if (randomNumber == null || randomNumber.length() == 0) {
            throw new IllegalArgumentException("Random number is null");
        } else if (dataInHex == null || dataInHex.length() == 0) {
            throw new IllegalArgumentException("Data is null");
        }
        randomNumber = randomNumber.replaceAll("\\s", "");
        dataInHex = dataInHex.replaceAll("\\s", "");
        if (randomNumber.length()%2 != 0) {
            throw new IllegalArgumentException("Invalid hex string length");
        } else if (dataInHex.length()%2 != 0) {
            throw new IllegalArgumentException("Invalid hex string length");
        }
        // The random number is placed first and the clear data follows it, as one hex string. For
        // example, "0102" and "AABB" become the 4 bytes 01 02 AA BB. Both parts were checked for
        // even length above, so each converts to whole bytes.
        byte[] randomBytes = DeviceSettings.hexStringToBytes(randomNumber);
        byte[] dataBytes = DeviceSettings.hexStringToBytes(dataInHex);
        byte[] joined = new byte[randomBytes.length + dataBytes.length];
        System.arraycopy(randomBytes, 0, joined, 0, randomBytes.length);
        System.arraycopy(dataBytes, 0, joined, randomBytes.length, dataBytes.length);

        driver.startWithRandomNumber(DeviceSettings.bytesToHex(joined));
    }
    
    /**
     * This method needs to be called when the user is ready to input PIN. No PIN mode is passed to the device.
     */
    public final void startPinEntry() {
        checkIdle();
        // The cast selects the PINMode overload of the driver call, so that no PIN mode is sent.
        driver.startPinEntry((PINMode)null);
    }

    /**
     * This method needs to be called when the user is ready to input PIN.
     * @param pinMode The pin mode.
     */
    public final void startPinEntry(PINMode pinMode) {
        checkIdle();
        driver.startPinEntry(pinMode);
    }

    /**
     * Starts the CSwiper with an amount and optional encrypted working keys.
     * @param amount Amount as a decimal number, greater than 0 and at most 999999.99.
     * @param numOfKeys Number of keys sent. If greater than 0, both key arrays must have this length.
     * @param keyLength Length of each encrypted working key in bytes, 8, 16 or 24.
     * @param encWorkingKeys An array of encrypted working keys with length numOfKeys. Must be in hex string format.
     * @param kcvOfWorkingKeys An array of Key Check Values (KCV) for each corresponding encWorkingKey. Must be in hex string format.
     */
    public final void startCSwiper(String amount, int numOfKeys, int keyLength, String[] encWorkingKeys, String[] kcvOfWorkingKeys) {
        checkIdle();
        if (amount == null || amount.length() == 0) {
            throw new IllegalArgumentException("Invalid amount");
        }
        try {
            double value = Double.parseDouble(amount);
            // Zero and negative amounts are rejected, and so is anything above 999999.99.
            // Double.parseDouble also accepts forms such as "1e3", which pass when they fall in
            // range.
            if (value <= 0 || value > 999999.99) {
                throw new IllegalArgumentException("Invalid amount");
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid amount");
        }
        // When numOfKeys is 0 or less, the key checks are skipped entirely and the arrays may be
        // null. They are passed on to the driver unchanged.
        if (numOfKeys > 0) {
            if (encWorkingKeys == null || kcvOfWorkingKeys == null) {
                throw new IllegalArgumentException("Missing working keys");
            } else if (encWorkingKeys.length != numOfKeys || kcvOfWorkingKeys.length != numOfKeys || encWorkingKeys.length != kcvOfWorkingKeys.length) {
                throw new IllegalArgumentException("The length of working keys not match (numOfKeys=" + numOfKeys + ", encWorkingKeys.length=" + encWorkingKeys.length + ", kcvOfWorkingKeys.length=" + kcvOfWorkingKeys.length + ")");
            }
            for (String key : encWorkingKeys) {
                // Key lengths are counted in hex characters here: keyLength << 1 doubles the byte
                // count, so keyLength 16 needs a 32-character key. Unlike the other overloads,
                // these keys are not stripped of whitespace before the check.
                if (key.length() != keyLength<<1) {
                    throw new IllegalArgumentException("The key length is not equal to " + keyLength +"bytes");
                } else if (key.length() != 16 && key.length() != 32 && key.length() != 48) {
                    throw new IllegalArgumentException("The key length should be 8 bytes, 16 bytes or 24 bytes");
                }
            }
        }

        driver.startWithAmount(amount, numOfKeys, keyLength, encWorkingKeys, kcvOfWorkingKeys);
    }

    /**
     * Sends a PIN key location to the device.
     * @param pinKeyLocationChar Enums of {@link PINKeyLocation}
     */
    public final void sendPINKeyLocation(PINKeyLocation pinKeyLocationChar) {
        checkIdle();
        driver.sendPinKeyLocation(pinKeyLocationChar);
    }

    /**
     * Sets encrypted master keys.
     * @param numOfKeys The number of the encrypted keys, at most 3. Must match the lengths of both arrays.
     * @param keyLength Length of each encrypted key in bytes, 8, 16 or 24.
     * @param encKey The encrypted keys in hex string format.
     * @param kcvOfKey The Key Check Values for each corresponding encKey, at least 3 bytes each in hex string format.
     * @param setMasterKeyCallback The {@link SetMasterKeyCallback} instance.
     */
    public final void setMasterKey(int numOfKeys, int keyLength, String[] encKey, String[] kcvOfKey, SetMasterKeyCallback setMasterKeyCallback) {
        checkIdle();
        // The accepted range is 0 to 3. The non-empty array checks below then rule out 0, because
        // the lengths must equal numOfKeys.
        if (numOfKeys < 0 || numOfKeys > 3) {
            throw new IllegalArgumentException("Number of working keys must be between 1 to 3");
        }
        if (encKey == null || encKey.length == 0) {
            throw new IllegalArgumentException("encWorkingKeys is null");
        }
        if (kcvOfKey == null || kcvOfKey.length == 0) {
            throw new IllegalArgumentException("kcvOfWorkingKeys is null");
        }
        if (encKey.length != numOfKeys || kcvOfKey.length != numOfKeys || encKey.length != kcvOfKey.length) {
            throw new IllegalArgumentException("The length of working keys not match (numOfKeys=" + numOfKeys + ", encWorkingKeys.length=" + encKey.length + ", kcvOfWorkingKeys.length=" + kcvOfKey.length + ")");
        }
        for (int i=0; i < numOfKeys; i++) {
            if (encKey[i] == null) {
                throw new IllegalArgumentException("encWorkingKeys[" + i + "] is null");
            }
            if (kcvOfKey[i] == null) {
                throw new IllegalArgumentException("kcvOfWorkingKeys[" + i + "] is null");
            }
            // The stripped values replace the entries in the caller's arrays before they go to the
            // driver.
            encKey[i] = encKey[i].replaceAll("\\s", "");
            kcvOfKey[i] = kcvOfKey[i].replaceAll("\\s", "");
            int l = encKey[i].length()/2;
            if (l != keyLength) {
                throw new IllegalArgumentException("The length of encWorkingKeys[" + i + "] not match keyLength=" + keyLength);
            } else if (l != 8 && l != 16 && l != 24) {
                throw new IllegalArgumentException("Invalid encWorkingKeys[" + i + "], must be 8/16/24 bytes");
            }

            // A check value may be longer than 3 bytes, but never shorter.
            if (kcvOfKey[i].length()/2 < 3) {
                throw new IllegalArgumentException("Invalid kcvOfWorkingKeys[" + i + "], must be at least 3 bytes");
            }
        }
        // The callback is checked only after the keys are validated, so key errors are reported
        // first.
        if (setMasterKeyCallback == null) {
            throw new IllegalArgumentException("setMasterKeyCallback is null");
        }
        driver.setMasterKeys(numOfKeys, keyLength, encKey, kcvOfKey, setMasterKeyCallback);
    }

    /**
     * Sets the master key.
     * @param masterKey The master key in hex string.
     * <br><br>Hex string: hex string
     * @param keyLength The master key length in bytes.
     * @param callback The {@link SetMasterKeyCallback} instance.
     */
    public final void setMasterKey(String masterKey, int keyLength, SetMasterKeyCallback callback) {
        checkIdle();
        if (masterKey == null || masterKey.length() == 0) {
            throw new IllegalArgumentException("Master key cannot be null");
        } else if (masterKey.replaceAll("\\s", "").length() != keyLength<<1) {
            throw new IllegalArgumentException("The key length is not equal to " + keyLength + "bytes");
        }
        if (callback == null) {
            throw new IllegalArgumentException("setMasterKeyCallback is null");
        }
        driver.setMasterKey(masterKey.replaceAll("\\s", ""), callback);
    }

    /**
     * Sends an APDU command.
     * @param apduInHex The APDU command in hex string format.
     * <br><br>Hex string: hex string
     */
    public final void exchangeAPDU(String apduInHex) {
        checkIdle();
        if (apduInHex == null || apduInHex.length() == 0) {
            throw new IllegalArgumentException("Invalid input");
        }
        apduInHex = apduInHex.replaceAll("\\s", "");
        // Whitespace is stripped before the parity check, so spaced hex such as "00 A4" is
        // accepted.
        if (apduInHex.length()%2 != 0) {
            throw new IllegalArgumentException("Invalid input length");
        }
        driver.exchangeApdu(apduInHex);
    }

    /**
     * Sends a batch of APDU commands.
     * @param commands Map of command id to three non-empty strings; the second must have 14 characters and the third an even length.
     */
    public final void batchExchangeAPDU(HashMap<Integer, String[]> commands) {
        checkIdle();
        if (commands == null || commands.size() == 0) {
            throw new IllegalArgumentException("Invalid input: commands is empty");
        } else {
            // The keys are copied to an array first, then each entry is looked up and validated.
            // Every command must pass before any is sent.
            for (Object id : commands.keySet().toArray()) {
                String[] command = commands.get(id);
                // Each command must hold exactly three non-empty strings.
                if (command == null || command.length != 3) {
                    throw new IllegalArgumentException("Invalid input: missing APDU commands");
                } else {
                    for (String apdu : command) {
                        if (apdu == null || apdu.length() == 0) {
                            throw new IllegalArgumentException("Invalid input: missing APDU commands");
                        }
                    }
                    // The second string must be exactly 14 characters, and the third must have an
                    // even length. Only these two are checked; the first string just needs to be
                    // non-empty.
                    if (command[1].length() != 14) {
                        throw new IllegalArgumentException("Invalid input: " + command[1]);
                    }
                    if (command[2].length()%2 != 0) {
                        throw new IllegalArgumentException("Invalid input: " + command[2]);
                    }
                }
            }
        }

        driver.batchExchangeApdu(commands);
    }

    /**
     * Handles the transmission to and receiving responses from CSwiper.
     * @param data The data being transmitted.
     */
    public final void exchangeData(byte[] data) {
        checkIdle();
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException("Data cannot be null");
        }
        driver.exchangeData(data);
    }

    /**
     * Handles the transmission to and receiving responses from CSwiper.
     * @param data Data input in hex string.
     */
    public final void exchangeData(String data) {
        checkIdle();
        if (data == null || data.length() == 0) {
            throw new IllegalArgumentException("Data cannot be null");
        } else if (data.length()%2 != 0) {
            throw new IllegalArgumentException("The data length should be multiple of 2");
        }
        driver.exchangeDataHex(data);
    }

    /**
     * Sets the key used by the device.
     * @param key 0 or 1.
     */
    public final void setKey(int key) {
        checkIdle();
        // Only 0 and 1 are accepted.
        if (key < 0 || key > 0x01) {
            throw new IllegalArgumentException("Invalid key");
        }
        driver.setKey(key);
    }

    /**
     * Encrypts the data with the device.
     * @param dataInHex Clear-text data in hex string.
     * <br><br>Hex string: hex string
     * @param callback The {@link EncryptDataCallback} instance.
     */
    public final void encryptData(String dataInHex, EncryptDataCallback callback) {
        checkIdle();
        // An empty string is rejected before stripping. A string of only whitespace therefore
        // passes this check, becomes empty, and has even length.
        if (dataInHex == null || dataInHex.length() == 0) {
            throw new IllegalArgumentException("Data cannot be null");
        }
        dataInHex = dataInHex.replaceAll("\\s", "");
        if (dataInHex.length()%2 != 0) {
            throw new IllegalArgumentException("Invalid hex string length");
        }
        if (callback == null) {
            throw new IllegalArgumentException("encryptDataCallback is null");
        }
        driver.encryptData(dataInHex, callback);
    }

    /**
     * Encrypts the data with the device using a random number.
     * @param randomNumInHex Random number in hex string.
     * <br><br>Hex string: hex string
     * @param dataInHex Clear-text data in hex string to be encrypted.
     * <br><br>Hex string: hex string
     * @param callback The {@link EncryptDataCallback} instance.
     */
    public final void encryptData(String randomNumInHex, String dataInHex, EncryptDataCallback callback) {
        checkIdle();
        // Both inputs are checked before stripping, in the same way as the single-argument
        // overload.
        if (randomNumInHex == null || randomNumInHex.length() == 0) {
            throw new IllegalArgumentException("Random number cannot be null");
        } else if (dataInHex == null || dataInHex.length() == 0) {
            throw new IllegalArgumentException("Data cannot be null");
        }
        randomNumInHex = randomNumInHex.replaceAll("\\s", "");
        dataInHex = dataInHex.replaceAll("\\s", "");

        if (randomNumInHex.length()%2 != 0) {
            throw new IllegalArgumentException("Invalid hex string length");
        } else if (dataInHex.length()%2 != 0) {
            throw new IllegalArgumentException("Invalid hex string length");
        }
        if (callback == null) {
            throw new IllegalArgumentException("encryptDataCallback is null");
        }
        driver.encryptWithRandomNumber(randomNumInHex, dataInHex, callback);
    }

    /**
     * Encrypts data with the given settings.
     * <br><br>Settings:
     * <br>&nbsp;&nbsp;&nbsp;- encryptionMethod ({@link EncryptionMethod}), required
     * <br>&nbsp;&nbsp;&nbsp;- encryptionKeySource ({@link EncryptionKeySource}), required
     * <br>&nbsp;&nbsp;&nbsp;- encryptionPaddingMethod, required
     * <br>&nbsp;&nbsp;&nbsp;- macLength (Integer, 3/4/8), required for MAC methods
     * <br>&nbsp;&nbsp;&nbsp;- initialVector (16 bytes in hex string), optional for AES methods
     * <br>&nbsp;&nbsp;&nbsp;- randomNumber (4 bytes in hex string), required for BY_DEVICE_AND_SERVER
     * <br>&nbsp;&nbsp;&nbsp;- encWorkingKey and kcvOfWorkingKey (hex strings), required for BY_SERVER_16_BYTES_WORKING_KEY and BY_SERVER_8_BYTES_WORKING_KEY
     * <br>&nbsp;&nbsp;&nbsp;- encryptionKeyUsage, required for STORED_IN_DEVICE_16_BYTES_KEY
     * <br>&nbsp;&nbsp;&nbsp;- data (hex string), required
     * @param encryptionSettings The encryption settings.
     * @param encryptDataCallback The {@link EncryptDataCallback} instance.
     */

    public final void encryptDataWithSettings(HashMap<String, Object> encryptionSettings, EncryptDataCallback encryptDataCallback) {
        checkIdle();
        if (encryptionSettings == null || encryptionSettings.size() == 0) {
            throw new IllegalArgumentException("Invalid encryption settings");
        } else {
            if (!encryptionSettings.containsKey("encryptionMethod")) {
                throw new IllegalArgumentException("encryptionMethod is null");
            } else if (!encryptionSettings.containsKey("encryptionKeySource")) {
                throw new IllegalArgumentException("encryptionKeySource is null");
            } else if (!encryptionSettings.containsKey("encryptionPaddingMethod")) {
                throw new IllegalArgumentException("encryptionPaddingMethod is null");
            } else {
                // Each setting is cast to its expected type. A key that is present but holds
                // another type fails here with ClassCastException.
                EncryptionMethod encryption_method = (EncryptionMethod)encryptionSettings.get("encryptionMethod");
                // MAC methods are detected by id range 0x05 to 0x08. This relies on the MAC
                // constants keeping the highest, contiguous ids in EncryptionMethod. Adding or
                // renumbering a method changes which methods need macLength.
                if(encryption_method.getId()>= EncryptionMethod.MAC_ANSI_X9_9.getId()&&
                        encryption_method.getId()<=EncryptionMethod.MAC_METHOD_2.getId()){
                    if(!encryptionSettings.containsKey("macLength")){
                        throw new IllegalArgumentException("macLength is null");
                    }else{
                        // The value is unboxed from Integer. A value stored under another type
                        // throws ClassCastException instead of IllegalArgumentException.
                        int macLength =(Integer)encryptionSettings.get("macLength");
                        if(macLength!=3 &&macLength!=4 &&macLength!=8){
                            throw new IllegalArgumentException("Invalid macLength, must be 3, 4 or 8 bytes");
                        }
                    }
                }else{
                    // For AES the initial vector is optional. When present it must be 16 bytes,
                    // that is, 32 hex characters.
                    if(encryption_method==EncryptionMethod.AES_CBC||encryption_method==EncryptionMethod.AES_ECB){
                        if(encryptionSettings.containsKey("initialVector")){
                            String initialVector=(String)encryptionSettings.get("initialVector");
                            if(initialVector.length()/2!=16){
                                throw new IllegalArgumentException("Invalid encWorkingKey length, must be 16 bytes");
                            }
                        }
                    }
                }
                EncryptionKeySource key_source=(EncryptionKeySource)encryptionSettings.get("encryptionKeySource");
                // Only BY_DEVICE_AND_SERVER needs a random number, and it must be exactly 4 bytes
                // (8 hex characters).
                if(key_source==EncryptionKeySource.BY_DEVICE_AND_SERVER){
                    if(!encryptionSettings.containsKey("randomNumber")){
                        throw new IllegalArgumentException("randomNumber is null");
                    }else{
                        String randomNumber=(String)encryptionSettings.get("randomNumber");
                        if(randomNumber.length()/2!=4){
                            throw new IllegalArgumentException("Invalid randomNumber length, must be 4 bytes");
                        }
                    }
                }
                // Server-supplied working keys need both the key and its check value. The key's
                // length must match the source: 16 bytes for the 16-byte source and 8 bytes for
                // the 8-byte source.
                if(key_source==EncryptionKeySource.BY_SERVER_16_BYTES_WORKING_KEY||
                        key_source==EncryptionKeySource.BY_SERVER_8_BYTES_WORKING_KEY){
                    if(!encryptionSettings.containsKey("encWorkingKey")){
                        throw new IllegalArgumentException("encWorkingKey is null");
                    }else if(!encryptionSettings.containsKey("kcvOfWorkingKey")){
                        throw new IllegalArgumentException("kcvOfWorkingKey is null");
                    }
                    String encWorkingKey=(String)encryptionSettings.get("encWorkingKey");
                    if(key_source==EncryptionKeySource.BY_SERVER_16_BYTES_WORKING_KEY){
                        if(encWorkingKey.length()/2!=16) {
                            throw new IllegalArgumentException("Invalid encWorkingKey length, must be 16 bytes");
                        }
                    }
                    if(key_source==EncryptionKeySource.BY_SERVER_8_BYTES_WORKING_KEY){
                        if(encWorkingKey.length()/2!=8) {
                            throw new IllegalArgumentException("Invalid encWorkingKey length, must be 8 bytes");
                        }
                    }
                    String kcvOfWorkingKey=(String)encryptionSettings.get("kcvOfWorkingKey");
                    // The check value must be at least 3 bytes, so 6 hex characters or more.
                    // Longer values are accepted.
                    if(kcvOfWorkingKey.length()/2<3) {
                        throw new IllegalArgumentException("Invalid kcvOfWorkingKey length, must be at least 3 bytes");
                    }
                }
                // A key stored in the device only needs encryptionKeyUsage to be present. Its
                // value is not checked here.
                if(key_source==EncryptionKeySource.STORED_IN_DEVICE_16_BYTES_KEY){
                    if(!encryptionSettings.containsKey("encryptionKeyUsage")){
                        throw new IllegalArgumentException("encryptionKeyUsage is null");
                    }
                }
                // Data is required for every method and key source. It must have an even length so
                // that it forms whole bytes.
                if(!encryptionSettings.containsKey("data")){
                    throw new IllegalArgumentException("data is null");
                }else{
                    String data=(String)encryptionSettings.get("data");
                    if(data.length()%2!=0){
                        throw new IllegalArgumentException("data is not a valid hex string");
                    }
                }

                // The callback is checked last, so a faulty setting is reported before a missing
                // callback.
                if(encryptDataCallback == null) {
                    throw new IllegalArgumentException("encryptDataCallback is null");
                } else {
                    driver.encryptWithSettings(encryptionSettings, encryptDataCallback);
                }
            }
        }
    }

    /**
     * Stops the current CSwiper operation.
     */
    public final void stopCSwiper() {
        // Stop checks only that an instance exists, not that the driver is idle, because it is
        // used to end an operation that is running.
        ensureInstance();
        driver.stop();
    }

    /**
     *  Releases the CSwiper driver and deletes the current instance.
     */
    public final void deleteCSwiper() {
        // The release runs only once. A second call finds driver null and just clears the static
        // instance.
        if (driver != null) {
            driver.release();
            driver = null;
        }
        // Only the current instance is unregistered; a replaced one leaves its successor in place.
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Gets the CSwiperController state.
     */
    public final CSwiperControllerState getCSwiperState() {
        // State queries need an instance but not an idle driver, so they can be polled while an
        // operation runs.
        ensureInstance();
        return driver.getState();
    }

    /**
     * Checks if the MSR swiper device is present.
     * @return Returns true if the device is present.
     */
    public final boolean isDevicePresent() {
        ensureInstance();
        return driver.isDevicePresent();
    }

    /**
     * Checks the device connection state manually.
     * @return True if the device connection has changed.
     */
    public final boolean detectDeviceChange() {
        ensureInstance();
        return driver.detectDeviceChange();
    }

    /**
     * Enables or disables the device change detection.
     * @param detect Enable or disable the swiper connection detection.
     */
    public final void setDetectDeviceChange(boolean detect) {
        ensureInstance();
        driver.setDetectDeviceChange(detect);
    }

    /**
     * Gets the API version.
     * @return API version String.
     */
    public final static String getAPIVersion() {
        // The version is a fixed string inside this class and does not depend on the connected
        // device.
        return "3.3.0";
    }


    /**
     * Gets device connection state
     * @return true if the device is connected.
     */
    public final boolean isDeviceHere() {
        // This call requires an idle driver, unlike isDevicePresent, which only needs an instance.
        checkIdle();
        return driver.isDeviceHere();
    }
    public final String getFirmwareVersion() {
        checkIdle();
        return driver.getFirmwareVersion();
    }

    /**
     * Gets battery voltage
     * @return The battery voltage string.
     */
    public final String getBatteryVoltage() {
        checkIdle();
        return driver.getBatteryVoltage();
    }
}
