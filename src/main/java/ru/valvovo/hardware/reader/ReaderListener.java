package ru.valvovo.hardware.reader;

import java.util.List;

/**
 * Слушатель событий устройства читающего кредитные карты
 */
public interface ReaderListener {

    /**
     * смена подключения устройства: подключилось/отключилось
     * @param isConnected: признак, что устройство подключилось/отключилось (true - подключилось; false - отключилось)
     */
    public void onConnectionChanged(boolean isConnected);

    /**
     * Пользователь провел карточкой
     * @param data данные о транзакции
     */
    public void onCardSwiped(String data);

    /**
     * В устройство вставлена карта
     */
    public void onEMVInserted();

    /**
     * Пользователь выбирает платежное приложение на дисплее POS-терминала
     * @param applicationNames названия приложений
     */
    public int onSelectApplication(List<String> applicationNames);

    /**
     * Событие, когда полученные от карты данные передаются на процессинг для проведения авторизации
     * при проведении транзакции
     * @param tlv данные от карты
     */
    public String onProcessOnline(String tlv);

    /**
     * событие транзакции: транзакция завершена
     * @param transactionResult результат транзакция(см. TransactionResult)
     * @param tlv данные от карты
     */
    public void onEMVFinished(TransactionResult transactionResult, String tlv);

    /**
     * событие, возникающее при получении значения заряда батареи устройства
     * @param batteryLevel заряд батареи в процентах
     */
    public void onBatteryStatus(int batteryLevel);

    /**
     * событие устройства считывания карт
     * @param readerEvent тип события устройства
     */
    public void onEvent(ReaderEvent readerEvent);

    /**
     * Reader failure with no details. The CSwiper handler sends it for controller errors except
     * the one it retries during PIN entry.
     */
    public void onError();

    /*************************************************************************************************
     *
     *
     *          ФОСС, ПИН-код
     *
     *
     *************************************************************************************************/

    /**
     * событие, возникающее при получении устройством запроса на ввод ПИН-кода
     */
    public void onPinRequest();

    /**
     * ввод ПИН-кода завершен по таймату
     */
    public void onPinTimeout();

    /**
     * ввод ПИН-кода пользователем завершен при использовании выносной клавиатуры
     * @param pin пин-код
     */
    public void onPinEntered(String pin);

    /**
     * событие нажатия кнопки клавиатуры в режиме ввода с пин-пада
     * @param keyCode код нажатой кнопки
     */
    public void onPinPadPressed(PinPadKeyCode keyCode);

    /**
     * устройство готово к проведению транзакции
     */
    public void onWaitingForCard();
    /**
     * отмена ожидания ввода карты
     */
    public void onWaitingForCardCanceled();

    /****************************************************************************************
     * Автоматическая настройка
     ****************************************************************************************/
    /**
     * Ход работы автоматической настройки
     * @param progress процент завершения
     */
    public void onAutoConfigProgress(double progress);

    /**
     * The CSwiper handler reports auto-config outcomes through onStopInit instead of these
     * callbacks.
     */
    public void onAutoConfigError();

    /**
     * Carries the config data and whether auto-configuration succeeded.
     */
    public void onAutoConfigFinished(String data, boolean success);
    /**
     * Brackets reader initialisation; successful tells whether the init or config step succeeded.
     */
    public void onStartInit();
    public void onStopInit(boolean successful);

    /**
     * события устройства, читающего карты
     */
    public enum ReaderEvent {
        /**
         * A swipe that could not be read.
         */
        BAD_SWIPE,
        /**
         * The reader's battery is low.
         */
        LOW_BATTERY
    }

    /**
     * KEY_NUM stands for any digit press, so the digit itself is never passed on.
     */
    public enum PinPadKeyCode {
        KEY_NUM,
        KEY_CANCEL,
        KEY_OK
    }

    /**
     * The numeric codes are what getValue reports. Only EMV_NOT_ALLOWED is negative, and APPROVED
     * is the only success code.
     */
    public enum TransactionResult {
        /* Transaction Result */
        EMV_NOT_ALLOWED(-1),
        ERROR(20),
        APPROVED(1),
        TERMINATED(30),
        DECLINED(31),
        CONDITION_NOT_SATISFIED(32),
        CANCEL(33),
        CAPK_FAIL(34),
        NOT_ICC(35),
        MISSING_MANDATORY_DATA(36),
        INVALID_ICC_DATA(37),
        NO_EMV_APPS(38),
        CARD_BLOCKED(39),
        APPLICATION_BLOCKED(40),
        DEVICE_ERROR(41),
        CARD_NOT_SUPPORTED(42),
        SELECT_APP_FAIL(43),
        CMD_NOT_AVAILABLE(2001),
        TIMEOUT(2002),
        DEVICE_RESET(2003),
        DEVICE_BUSY(2004),
        INPUT_OUT_OF_RANGE(2005),
        INPUT_INVALID_FORMAT(2006),
        INPUT_ZERO_VALUES(2007),
        INPUT_INVALID(2008),
        CASHBACK_NOT_SUPPORTED(2009),
        CRC_ERROR(2010),
        COMM_ERROR(2011),
        ZERO_TRAN_EMV(2012),
        CARD_SCHEME_NOT_MATCHED(2013),
        ICC_CARD_REMOVED(2014)
       ;

        public int getValue() {
            return this.mValue;
        }

        private TransactionResult(int value) {
            this.mValue = value;
        }
        private int mValue;
    }
}
