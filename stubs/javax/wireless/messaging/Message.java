package javax.wireless.messaging;

/**
 * Stand-in for the WMA (JSR 120) Message type, API only: no registry serves it and the host has no
 * sms:// protocol, so no message is ever sent.
 */
public interface Message
{
  /**
   * Declares only setAddress; the WMA Message also declares getAddress and getTimestamp.
   */
  void setAddress(String address);
}
