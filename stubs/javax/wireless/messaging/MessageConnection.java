package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for the WMA (JSR 120) MessageConnection type, API only: the host has no handler for
 * sms://, so Connector.open fails with an I/O error and nothing is sent or paid.
 */
public interface MessageConnection extends Connection
{
  /**
   * WMA's MessageConnection also declares receive and a two-argument newMessage.
   */
  Message newMessage(String type);

  void send(Message msg) throws IOException;
}
