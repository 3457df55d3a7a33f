/*
 * Sends one text message to one address a set number of times on its own thread and stores the
 * last attempt's code in result. start2 does nothing when the count is not positive; otherwise
 * sending stays true until the thread finishes.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender
  implements Runnable
{
  private String address;
  private String message;
  public byte result;
  private int phase = 0;
  private boolean retrying = false;
  private int remaining = 0;
  private int failCount = 0;
  public boolean sending = false;
  
  public SmsSender(String message, String address, int count)
  {
    this.message = message;
    this.address = address;
    this.remaining = count;
  }
  
  public final void start2()
  {
    if (this.remaining > 0)
    {
      this.sending = true;
      new Thread(this).start();
    }
  }
  
  public final void run()
  {
    this.result = sendSms(this.address, this.message);
    this.sending = false;
  }
  
  private byte sendSms(String address, String message)
  {
    // 0：发送成功，1：无权限，2：IO错误
    int code = 2;
    // Each success lowers remaining and loops again while messages remain. An IOException retries,
    // but two failures in a row end the loop; a SecurityException ends it at once, since retrying
    // is reset at the top of each pass. With count 3 and the second send failing twice, result is
    // 2 and remaining stays 2.
    do
    {
      MessageConnection connection = null;
      String url = "";
      this.retrying = false;
      try
      {
        url = "sms://" + address;
        connection = (MessageConnection)Connector.open(url);
        TextMessage text = (TextMessage)connection.newMessage("text");
        text.setAddress(url);
        text.setPayloadText(message);
        connection.send(text);
        code = 0;
        this.failCount = 0;
        this.remaining -= 1;
        if (this.remaining > 0) {
          this.retrying = true;
        } else {
          this.retrying = false;
        }
      }
      catch (SecurityException e)
      {
        code = 1;
      }
      catch (IOException e)
      {
        code = 2;
        if (this.phase == 0)
        {
          this.phase = 1;
          this.retrying = true;
          this.failCount += 1;
        }
        else if (this.phase == 1)
        {
          this.phase = 0;
          this.retrying = true;
          this.failCount += 1;
        }
        e.printStackTrace();
      }
      finally
      {
        try
        {
          if (connection != null) {
            connection.close();
          }
        }
        catch (IOException ignored) {}
      }
      // failCount is reset on success, so only consecutive failures are counted.
      if (this.failCount >= 2)
      {
        this.retrying = false;
        this.failCount = 0;
      }
    } while (this.retrying);
    return (byte)code;
  }
}
