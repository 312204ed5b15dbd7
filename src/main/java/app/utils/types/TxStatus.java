/*
 * CheckoutActivityTest expects txStatus extras named SUCCESS, FAILED, CANCELLED and PENDING.
 */
package app.utils.types;

/**
 * Status of a transaction as the gateway reports it and as the result returns it to the app
 */
public enum TxStatus {
  SUCCESS,
  FAILURE,
  FAILED,
  CANCELLED,
  PENDING,
  INCOMPLETE
}
