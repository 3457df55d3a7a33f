import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Runs one request at a time on its own thread; a non-null url means a request is in progress.
 */
public final class HttpClient
  implements Runnable
{
  public static boolean useProxy = true;
  public static boolean proxyConfigured = false;
  public boolean running = false;
  public volatile String url = null;
  public byte method = 0;
  public byte[] postData = null;
  public volatile byte[] response = null;
  public HttpConnection connection = null;
  public int bufferSize = 10240;
  public byte[] buffer = new byte[this.bufferSize];
  
  public HttpClient(int paramInt)
  {
    this.bufferSize = paramInt;
    this.buffer = new byte[paramInt];
    startThread();
  }
  
  private void startThread()
  {
    this.running = true;
    new Thread(this).start();
  }
  
  public final boolean request(String paramString)
  {
    this.method = 0;
    this.postData = null;
    return queueRequest(paramString, false);
  }
  
  private boolean queueRequest(String paramString, boolean paramBoolean)
  {
    // Only a call with the flag set needs the proxy to be configured; request always passes false.
    if ((paramBoolean) && (!proxyConfigured))
    {
      DebugLog.log("HTTP启动异常，代理未配置！请调用configAgent方法进行配置！");
      return false;
    }
    if (isBusy()) {
      return false;
    }
    // An unread response is dropped when the next request starts.
    if (this.response != null) {
      DebugLog.log("缓冲数据非空，强制启动新请求！上一次响应数据丢失");
      this.response = null;
    }
    if (!this.running) {
      startThread();
    }
    this.url = paramString;
    return true;
  }
  
  public final byte[] takeResponse()
  {
    byte[] arrayOfByte = this.response;
    this.response = null;
    return arrayOfByte;
  }
  
  public final void run()
  {
    while (this.running) {
      DataOutputStream localDataOutputStream = null;
      DataInputStream localDataInputStream = null;
      try
      {
        if (this.url == null)
        {
          GameUtil.sleep(300L);
        }
        else
        {
          this.connection = openConnection(this.url, this.method);
          if ((this.method == 1) && (this.postData != null))
          {
            (localDataOutputStream = this.connection.openDataOutputStream()).write(this.postData);
          }
          if (this.connection.getResponseCode() == 200)
          {
            localDataInputStream = this.connection.openDataInputStream();
            int i = 0;
            int j = 0;
            // Reads into the fixed buffer; a body that fills the whole buffer is treated as
            // overflow and no response is kept.
            for (j = localDataInputStream.read(this.buffer); j >= 0; j = localDataInputStream.read(this.buffer, i, this.buffer.length - i))
            {
              i += j;
              if (i >= this.buffer.length)
              {
                DebugLog.log("HTTP响应缓冲区溢出：" + this.url);
                break;
              }
            }
            if (i < this.buffer.length)
            {
              this.response = new byte[i];
              System.arraycopy(this.buffer, 0, this.response, 0, this.response.length);
            }
            localDataInputStream.close();
            this.connection.close();
          }
          else
          {
            DebugLog.log("HTTP请求得到异常响应码：" + this.connection.getResponseCode() + " | " + this.url);
            this.connection.close();
          }
          if (localDataOutputStream != null) {
            localDataOutputStream.close();
          }
          this.url = null;
        }
      }
      catch (Exception localException)
      {
        DebugLog.log("HTTP连接异常：" + localException.toString() + " | " + this.url);
        try
        {
          if (localDataInputStream != null) {
            localDataInputStream.close();
          }
          if (localDataOutputStream != null) {
            localDataOutputStream.close();
          }
          if (this.connection != null) {
            this.connection.close();
          }
        }
        catch (Exception localException1) {}
        this.url = null;
      }
    }
  }
  
  public final boolean isBusy()
  {
    if (this.url != null) {
      return true;
    }
    return false;
  }
  
  public static final HttpConnection openConnection(String paramString, byte paramByte)
    throws Exception
  {
    HttpConnection localHttpConnection;
    // Through the proxy, the path goes to a fixed gateway and the real host is sent in the
    // X-Online-Host header.
    if (useProxy)
    {
      (localHttpConnection = (HttpConnection)Connector.open(resolveUrl(paramString, true))).setRequestProperty("X-Online-Host", resolveUrl(paramString, false));
    }
    else
    {
      localHttpConnection = (HttpConnection)Connector.open(paramString);
    }
    localHttpConnection.setRequestMethod(paramByte == 0 ? "GET" : "POST");
    return localHttpConnection;
  }
  
  /**
   * true 返回经网关代理的完整地址，false 返回原地址的主机部分
   */
  public static final String resolveUrl(String paramString, boolean paramBoolean)
  {
    int i = paramString.indexOf("//");
    int j;
    String str1;
    String str2;
    if ((j = paramString.indexOf('/', i + 2)) != -1)
    {
      str2 = paramString.substring(i + 2, j);
      str1 = "http://10.0.0.172:80" + paramString.substring(j);
    }
    else
    {
      str2 = paramString.substring(i + 2);
      str1 = "http://10.0.0.172:80";
    }
    DebugLog.log("httpUrl = " + (paramBoolean ? str1 : str2));
    if (paramBoolean) {
      return str1;
    }
    return str2;
  }
}
