package ibox.pro.sdk.external.entities;

import java.io.Serializable;

/**
 * A transaction as the payment result reports it; nothing reads its members yet.
 */
public class TransactionItem implements Serializable {
	/**
	 * A fixed serialVersionUID keeps stored forms readable when compatible members are added.
	 */
	private static final long serialVersionUID = 1L;
}
