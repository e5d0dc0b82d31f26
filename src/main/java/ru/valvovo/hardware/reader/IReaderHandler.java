/*
 * Defines the contract every card-reader handler implements: lifecycle control (start, stop,
 * pause, resume), capability queries, autoconfiguration, card and PIN requests, EMV transaction
 * setup, and a ReaderListener that receives the reader's events.
 */
package ru.valvovo.hardware.reader;

public interface IReaderHandler {
    void stop();
    void start();
    void pause();
    void resume();

    boolean isConnected();
    boolean isWireless();
    boolean canDetectChip();
    boolean isPinInputSupported();

    void startAutoConfig();

    void requestInsertCard();
    void requestPin();
    void cancelRequestPin();
    boolean requestSignForSwipe();
    boolean requestSignForEMV();
    void finalizeTransaction();

    void setAcceptEMV(boolean acceptEMV);
    void setCurrencyName(String currencyName);
    void setListener(ReaderListener readerListener);
    void startEMVTransaction(double amount, String currency, int decimalsCount);

    boolean isEMVSupported();

    /**
     * Shared constants; DEF_DECIMALS_COUNT is a default of 2 decimal places for the decimalsCount
     * argument of startEMVTransaction.
     */
    class Consts {
        public static final int DEF_DECIMALS_COUNT = 2;
    }
}
