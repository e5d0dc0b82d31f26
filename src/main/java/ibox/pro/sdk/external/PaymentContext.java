package ibox.pro.sdk.external;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;

/**
 * PaymentContext holds amount, currency, description and other data of a payment.
 */
public class PaymentContext implements Serializable {

	/**
	 * Serial version
	 */
	private static final long serialVersionUID = 332304831714079392L;
	
	/** Current amount */
	private double amount;
	/** Currency of current amount */
	private PaymentController.Currency currency;
	/** Description of current payment */
	private String description;
	/** User transaction Id of current payment */
	private String transactionID;
	/** Order image data*/
	private byte[] image;
	/** Flag for cash payment*/
	private boolean cash;
	/** Payment product code */
	private String paymentProductCode;
	/** Data for filling of payment step data, that have type Text */
	private HashMap<String, String> paymentProductTextData;
	/** Data for filling of payment step data, that have type Image */
	private HashMap<String, byte[]> paymentProductImageData;
	
	/**
	 * Resets data to initial values.
	 */
	public void reset() {
		amount = 0.0;
		currency = null;
		description = null;
		transactionID = null;
		image = null;
		cash = false;
		paymentProductCode = null;
		// Null, not empty, maps after reset; callers have to check before reading.
		paymentProductTextData = null;
		paymentProductImageData = null;
	}

	/**
	 * Truncates the amount, without rounding, to the currency's number of decimal digits, e.g.
	 * 12.3456 with E = 2 becomes 12.34. The amount is read in plain decimal form, so very large or
	 * small values are not in exponent notation.
	 */
	private void trimAmountToCurrencyE() {
		if (currency == null)
			return;
		String text = BigDecimal.valueOf(amount).toPlainString();
		String integer = text.split("\\.")[0];
		// A whole amount's plain text has no decimal point.
		String decimals = text.split("\\.").length > 1 ? text.split("\\.")[1] : "0";
		decimals = decimals.substring(0, Math.min(currency.getE(), decimals.length()));
		// If E is 0 the decimals are empty and "12." parses as 12.0.
		amount = Double.parseDouble(integer + "." + decimals);
	}

	/**
	 * Sets amount
	 * @param amount Current amount
	 */
	public void setAmount(double amount) {
		this.amount = amount;
		// Trims right away when a currency is already set; otherwise trimming waits until
		// setCurrency.
		if (currency != null)
			trimAmountToCurrencyE();
	}

	/**
	 * Gets amount
	 * @return Current amount
	 */
	public double getAmount() {
		return this.amount;
	}
	
	/**
	 * Sets description
	 * @param description Description of current payment
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Gets description
	 * @return Description of current payment
	 */
	public String getDescription() {
		return this.description;
	}

	/**
	 * Sets transaction Id
	 * @param transactionID User transaction Id of current payment
	 */
	public void setTransactionID(String transactionID) {
		this.transactionID = transactionID;
	}
	
	/**
	 * Gets transaction Id
	 * @return User transaction Id of current payment
	 */
	public String getTransactionID() {
		return this.transactionID;
	}

	/**
	 * Sets image data of order
	 */
	public void setImage(byte[] image) {
		this.image = image;
	}

	/**
	 * Gets image data of order
	 */
	public byte[] getImage() {
		return image;
	}

	/**
	 * Sets payment product code
	 */
	public void setPaymentProductCode(String paymentProductCode) {
		this.paymentProductCode = paymentProductCode;
	}

	/**
	 * Gets payment product code
	 */
	public String getPaymentProductCode() {
		return paymentProductCode;
	}

	/**
	 * Sets data for filling of payment step data, that have type Image
	 */
	public void setPaymentProductImageData(HashMap<String, byte[]> paymentProductImageData) {
		this.paymentProductImageData = paymentProductImageData;
	}

	/**
	 * Gets data for filling of payment step data, that have type Image
	 */
	public HashMap<String, byte[]> getPaymentProductImageData() {
		return paymentProductImageData;
	}

	/**
	 * Sets data for filling of payment step data, that have type Text
	 */
	public void setPaymentProductTextData(HashMap<String, String> paymentProductTextData) {
		this.paymentProductTextData = paymentProductTextData;
	}

	/**
	 * Gets data for filling of payment step data, that have type Text
	 */
	public HashMap<String, String> getPaymentProductTextData() {
		return paymentProductTextData;
	}

	/**
	 * Gets current currency
	 */
	public PaymentController.Currency getCurrency() {
		return currency;
	}

	/**
	 * Sets payment currency
	 */
	public void setCurrency(PaymentController.Currency currency) {
		// Setting the currency after the amount trims the stored amount too, so the order of the
		// two setters does not change the result.
		this.currency = currency;
		if (currency != null)
			trimAmountToCurrencyE();
	}

	/**
	 * Is current operation cash
	 */
	public boolean isCash() {
		return cash;
	}

	/**
	 * Sets operation as cash or not
	 */
	public void setCash(boolean cash) {
		this.cash = cash;
	}

}
