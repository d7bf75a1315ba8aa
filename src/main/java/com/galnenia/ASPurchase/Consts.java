package com.galnenia.ASPurchase;

/**
 * Constants of the market billing service (API version 2).
 */
public class Consts {
	/** Request id for a request that gets no later response from the market. */
	public static final long NO_REQUEST_ID = -1L;

	/**
	 * Response codes of the market billing service; the market sends them as ordinals.
	 */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/** An ordinal out of range is read as RESULT_ERROR. */
		public static ResponseCode fromOrdinal(final int ordinal) {
			final ResponseCode[] values = ResponseCode.values();
			if (ordinal < 0 || ordinal >= values.length) {
				return RESULT_ERROR;
			}
			return values[ordinal];
		}
	}
}
