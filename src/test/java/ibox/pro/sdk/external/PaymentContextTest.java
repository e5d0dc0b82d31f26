/*
 * Checks two payment context classes. PaymentContext cuts the amount to the currency's number of
 * fraction digits, and RegularPaymentContext resets its schedule fields to unset markers and
 * refuses the cash flag.
 */
package ibox.pro.sdk.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;

public class PaymentContextTest {

	@Test
	public void amountIsTruncatedToCurrencyDigitsWhicheverSetterComesFirst() {
		PaymentContext before = new PaymentContext();
		before.setCurrency(PaymentController.Currency.RUB);
		// RUB keeps two digits and extra digits are cut, not rounded: 12.3456 becomes 12.34,
		// 12345678.915 becomes 12345678.91 and 0.0001 becomes 0.0.
		before.setAmount(12.3456);
		assertEquals(12.34, before.getAmount(), 0);

		PaymentContext after = new PaymentContext();
		after.setAmount(12.3456);
		// Without a currency the amount is kept as given. Setting JPY afterwards truncates the
		// stored 12.3456 to 12.0.
		assertEquals(12.3456, after.getAmount(), 0);
		after.setCurrency(PaymentController.Currency.JPY);
		assertEquals(12.0, after.getAmount(), 0);

		after.setAmount(15000000);
		assertEquals(15000000.0, after.getAmount(), 0);
		before.setAmount(12345678.915);
		assertEquals(12345678.91, before.getAmount(), 0);
		before.setAmount(0.0001);
		assertEquals(0.0, before.getAmount(), 0);
	}

	@Test
	public void regularPaymentResetMarksFieldsUnsetAndKeepsTypes() {
		RegularPaymentContext context = new RegularPaymentContext();
		// -1 marks day and hour as unset, both on a new context and after reset.
		assertEquals(-1, context.getDay());
		context.setRepeatType(PaymentController.RegularRepeatType.MONTHLY);
		context.setEndType(PaymentController.RegularEndType.BY_DATE);
		context.setDay(5);
		context.setHour(0);
		context.setEndDate(new Date());
		context.setAmount(10);
		// reset clears day, hour, end date and amount but leaves the repeat type and end type as
		// they were.
		context.reset();
		assertEquals(-1, context.getDay());
		assertEquals(-1, context.getHour());
		assertNull(context.getEndDate());
		assertEquals(0.0, context.getAmount(), 0);
		assertEquals(PaymentController.RegularRepeatType.MONTHLY, context.getRepeatType());
		assertEquals(PaymentController.RegularEndType.BY_DATE, context.getEndType());
	}

	@Test
	public void regularPaymentIsNeverCash() {
		RegularPaymentContext context = new RegularPaymentContext();
		context.setCash(true);
		assertFalse(context.isCash());
	}
}
