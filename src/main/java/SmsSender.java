import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one text message to an address the given number of times on a background thread; result
 * holds 0 for sent, 1 for refused by security and 2 for an I/O error.
 */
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
  
  public SmsSender(String paramString1, String paramString2, int paramInt)
  {
    this.message = paramString1;
    this.address = paramString2;
    this.remaining = paramInt;
  }
  
  /**
   * Does nothing when the count is zero or less, so sending stays false.
   */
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
  
  /**
   * Loops until every copy is sent or an error stops it; a security refusal ends the loop at once.
   */
  private byte sendSms(String paramString1, String paramString2)
  {
    // 0：发送成功，1：无权限，2：IO错误
    int i = 2;
    do
    {
      MessageConnection localMessageConnection = null;
      String str = "";
      this.retrying = false;
      try
      {
        str = "sms://" + paramString1;
        localMessageConnection = (MessageConnection)Connector.open(str);
        TextMessage localTextMessage = (TextMessage)localMessageConnection.newMessage("text");
        localTextMessage.setAddress(str);
        localTextMessage.setPayloadText(paramString2);
        localMessageConnection.send(localTextMessage);
        i = 0;
        // A success resets the failure count, so the limit of two applies to consecutive failures.
        this.failCount = 0;
        this.remaining -= 1;
        if (this.remaining > 0) {
          this.retrying = true;
        } else {
          this.retrying = false;
        }
      }
      catch (SecurityException localSecurityException)
      {
        i = 1;
      }
      catch (IOException localIOException)
      {
        i = 2;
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
        localIOException.printStackTrace();
      }
      finally
      {
        try
        {
          if (localMessageConnection != null) {
            localMessageConnection.close();
          }
        }
        catch (IOException localIOException1) {}
      }
      if (this.failCount >= 2)
      {
        this.retrying = false;
        this.failCount = 0;
      }
    } while (this.retrying);
    return (byte)i;
  }
}
