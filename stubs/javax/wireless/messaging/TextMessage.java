package javax.wireless.messaging;

/**
 * Stand-in for the WMA (JSR 120) TextMessage type, API only (see Message).
 */
public interface TextMessage extends Message
{
  /**
   * WMA's TextMessage also declares getPayloadText, which is absent here.
   */
  void setPayloadText(String data);
}
