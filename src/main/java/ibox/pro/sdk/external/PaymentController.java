package ibox.pro.sdk.external;

/**
 * Holds the types that the payment data classes and their listener use.
 */
public class PaymentController {

	/**
	 * Payment currency; E is the number of digits after the decimal point.
	 */
	public enum Currency {
		/**
		 * Each constant must pass its digit count: with e = 2, 12.34 keeps two digits after the
		 * point, while JPY amounts keep none.
		 */
		RUB(2),
		USD(2),
		EUR(2),
		JPY(0);

		private final int e;

		Currency(int e) {
			this.e = e;
		}

		/**
		 * Callers read the digit count here rather than assuming two, since JPY gives 0.
		 */
		public int getE() {
			return e;
		}
	}

	/**
	 * Error codes reported by PaymentControllerListener.onError and onScheduleCreationFailed.
	 */
	public enum PaymentError {
		SERVER_ERROR,
		CONNECTION_ERROR,
		EMV_ERROR,
		EMV_CANCEL,
		EMV_DECLINED,
		EMV_CARD_REMOVED,
		INVALID_INPUT,
		TRANSACTION_NULL_OR_EMPTY,
		SCHEDULE_ERROR
	}

	/**
	 * Reader states reported by PaymentControllerListener.onReaderEvent.
	 */
	public enum ReaderEvent {
		CONNECTED,
		DISCONNECTED,
		INIT_SUCCESSFULLY,
		INIT_FAILED,
		START_INIT,
		SWIPE_CARD,
		EMV_TRANSACTION_STARTED,
		PAYMENT_CANCELED,
		BAD_SWIPE,
		LOW_BATTERY
	}

	/**
	 * How a regular payment repeats; the fields of RegularPaymentContext that each one reads are
	 * named beside it.
	 */
	public enum RegularRepeatType {
		/** once, at startDate */
		ONCE,
		/** every week on dayOfWeek, at hour:minute */
		WEEKLY,
		/** every month on day, at hour:minute */
		MONTHLY,
		/** every year on month and day, at hour:minute */
		ANNUAL,
		/** on each of arbitraryDays */
		ARBITRARY_DATES
	}

	/**
	 * When a regular payment stops.
	 */
	public enum RegularEndType {
		/** never */
		NEVER,
		/** after repeatCount payments */
		BY_QUANTITY,
		/** at endDate */
		BY_DATE
	}
}
