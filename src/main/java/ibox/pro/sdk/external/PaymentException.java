/*
 * Checked exception for SDK failures; each of its four constructors passes an optional message and
 * cause straight to Exception and adds no state.
 */
package ibox.pro.sdk.external;

/**
 * Common SDK exception class
 */
public class PaymentException extends Exception
{

	/**
	 * Serial version
	 */
	private static final long serialVersionUID = 2749030833626120095L;

	public PaymentException()
	{
		super();
	}

	public PaymentException(String detailMessage)
	{
		super(detailMessage);
	}

	public PaymentException(Throwable throwable)
	{
		super(throwable);
	}

	public PaymentException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

}
