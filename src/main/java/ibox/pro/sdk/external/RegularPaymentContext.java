/*
 * Extends the payment data with scheduling fields for recurring payments: repeat and end types,
 * start and end dates, a repeat count, calendar slots, arbitrary dates and receipt contacts. The
 * constructor calls reset so the numeric calendar slots start at -1. Cash is forced off by
 * ignoring setCash and always reporting false.
 */
package ibox.pro.sdk.external;

import java.util.Date;
import java.util.List;

/**
 * Class for regular payments. Stores data for algorithms building scheduling.
 */
public class RegularPaymentContext extends PaymentContext {

    /**
     * One past 31, the highest calendar day, so it never equals a real day of the month.
     */
    public static final int LAST_DAY_OF_MONTH = 32;

    private PaymentController.RegularRepeatType repeatType;
    private PaymentController.RegularEndType endType;
    private Date startDate;
    private Date endDate;
    private int repeatCount;
    private int month;
    private int day;
    private int dayOfWeek;
    private int hour;
    private int minute;
    private List<Date> arbitraryDays;
    private String receiptEmail;
    private String receiptPhone;
    private boolean stepsConfirmed;
    private static final long serialVersionUID = -6201345537380430738L;

    @Override
    public void reset() {
        // Clears the inherited payment fields before the scheduling ones.
        super.reset();
        arbitraryDays = null;
        startDate = null;
        endDate = null;
        repeatCount = 0;
        // -1 is the reset value for month, day, dayOfWeek, hour and minute, while repeatCount
        // resets to 0; repeatType and endType are left as they were.
        month = -1;
        day = -1;
        dayOfWeek = -1;
        hour = -1;
        minute = -1;
        receiptEmail = null;
        receiptPhone = null;
        stepsConfirmed = false;
    }

    public RegularPaymentContext() {
        // Without this call the calendar fields would start at Java's default 0 rather than -1.
        reset();
    }

    public void setRepeatType(PaymentController.RegularRepeatType repeatType) {
        this.repeatType = repeatType;
    }

    public PaymentController.RegularRepeatType getRepeatType() {
        return repeatType;
    }

    public void setEndType(PaymentController.RegularEndType endType) {
        this.endType = endType;
    }

    public PaymentController.RegularEndType getEndType() {
        return endType;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getMonth() {
        return month;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getDay() {
        return day;
    }

    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getHour() {
        return hour;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getMinute() {
        return minute;
    }

    public void setArbitraryDays(List<Date> arbitraryDays) {
        this.arbitraryDays = arbitraryDays;
    }
    public List<Date> getArbitraryDays() {
        return arbitraryDays;
    }

    public void setReceiptEmail(String receiptEmail) {
        this.receiptEmail = receiptEmail;
    }

    public String getReceiptEmail() {
        return receiptEmail;
    }

    public void setReceiptPhone(String receiptPhone) {
        this.receiptPhone = receiptPhone;
    }

    public String getReceiptPhone() {
        return receiptPhone;
    }

    public boolean isStepsConfirmed() {
        return stepsConfirmed;
    }

    public void setStepsConfirmed(boolean stepsConfirmed) {
        this.stepsConfirmed = stepsConfirmed;
    }

    /**
     * Always false whatever setCash received, since that setter below stores nothing.
     */
    @Override
    public boolean isCash() {
        return false;
    }

    /**
     * Ignores the argument, so the inherited cash flag keeps the false value that reset gives it.
     */
    @Override
    public void setCash(boolean cash) {
        /* NOP */
    }
}
