/*
 * Runs one HTTP request at a time on a background thread that polls the url field every 300 ms.
 * request stores the url when nothing is in flight; the thread then connects, through a gateway
 * when useProxy is set, copies a 200 response body into response, and clears url so isBusy turns
 * false. Callers poll takeResponse, which hands the bytes over once and returns null while nothing
 * has arrived.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpClient
  implements Runnable
{
  public static boolean useProxy = true;
  public static boolean proxyConfigured = false;
  public boolean running = false;
  /**
   * Non-null from queueRequest until the worker finishes, so it serves as both the job and the
   * busy flag.
   */
  public volatile String url = null;
  public byte method = 0;
  public byte[] postData = null;
  public volatile byte[] response = null;
  public HttpConnection connection = null;
  public int bufferSize = 10240;
  public byte[] buffer = new byte[this.bufferSize];
  
  public HttpClient(int bufferSize)
  {
    this.bufferSize = bufferSize;
    this.buffer = new byte[bufferSize];
    startThread();
  }
  
  private void startThread()
  {
    this.running = true;
    new Thread(this).start();
  }
  
  public final boolean request(String url)
  {
    this.method = 0;
    this.postData = null;
    return queueRequest(url, false);
  }
  
  private boolean queueRequest(String url, boolean needsProxy)
  {
    if ((needsProxy) && (!proxyConfigured))
    {
      DebugLog.log("HTTP启动异常，代理未配置！请调用configAgent方法进行配置！");
      return false;
    }
    // While a request is in flight this returns false with nothing queued; url is assigned last,
    // so the worker starts only once the checks before it pass.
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
    this.url = url;
    return true;
  }
  
  public final byte[] takeResponse()
  {
    byte[] taken = this.response;
    this.response = null;
    return taken;
  }
  
  public final void run()
  {
    while (this.running) {
      DataOutputStream out = null;
      DataInputStream in = null;
      try
      {
        if (this.url == null)
        {
          // Idle polling interval: a new request can wait up to 300 ms before it starts.
          GameUtil.sleep(300L);
        }
        else
        {
          this.connection = openConnection(this.url, this.method);
          if ((this.method == 1) && (this.postData != null))
          {
            (out = this.connection.openDataOutputStream()).write(this.postData);
          }
          if (this.connection.getResponseCode() == 200)
          {
            in = this.connection.openDataInputStream();
            int total = 0;
            int count = 0;
            // The first read fills from offset 0, later reads append after total. Stopping when
            // total reaches the buffer length also avoids a zero-length read, which would return 0
            // on every pass.
            for (count = in.read(this.buffer); count >= 0; count = in.read(this.buffer, total, this.buffer.length - total))
            {
              total += count;
              if (total >= this.buffer.length)
              {
                DebugLog.log("HTTP响应缓冲区溢出：" + this.url);
                break;
              }
            }
            // A body that fills the buffer exactly counts as overflow: with bufferSize 10240 a
            // 10240-byte body leaves response null, so usable bodies are at most 10239 bytes.
            if (total < this.buffer.length)
            {
              this.response = new byte[total];
              System.arraycopy(this.buffer, 0, this.response, 0, this.response.length);
            }
            in.close();
            this.connection.close();
          }
          else
          {
            // A non-200 answer leaves response null, which a caller cannot tell apart from no
            // reply yet.
            DebugLog.log("HTTP请求得到异常响应码：" + this.connection.getResponseCode() + " | " + this.url);
            this.connection.close();
          }
          if (out != null) {
            out.close();
          }
          // url is cleared after response is set, so once isBusy is false any response is already
          // in place.
          this.url = null;
        }
      }
      catch (Exception e)
      {
        DebugLog.log("HTTP连接异常：" + e.toString() + " | " + this.url);
        try
        {
          if (in != null) {
            in.close();
          }
          if (out != null) {
            out.close();
          }
          if (this.connection != null) {
            this.connection.close();
          }
        }
        catch (Exception ignored) {}
        // On failure url is cleared too, so a request is not retried automatically.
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
  
  public static final HttpConnection openConnection(String url, byte method)
    throws Exception
  {
    HttpConnection connection;
    if (useProxy)
    {
      (connection = (HttpConnection)Connector.open(resolveUrl(url, true))).setRequestProperty("X-Online-Host", resolveUrl(url, false));
    }
    else
    {
      connection = (HttpConnection)Connector.open(url);
    }
    connection.setRequestMethod(method == 0 ? "GET" : "POST");
    return connection;
  }
  
  /**
   * true 返回经网关代理的完整地址，false 返回原地址的主机部分
   */
  public static final String resolveUrl(String url, boolean viaGateway)
  {
    // Host is the text between "//" and the next '/', and the gateway URL keeps the path from that
    // slash on; a port stays in the host part. Without "//" indexOf gives -1 and the search starts
    // at index 1, so "ab/cd" yields host "b".
    int schemeEnd = url.indexOf("//");
    int pathStart;
    String gatewayUrl;
    String host;
    if ((pathStart = url.indexOf('/', schemeEnd + 2)) != -1)
    {
      host = url.substring(schemeEnd + 2, pathStart);
      gatewayUrl = "http://10.0.0.172:80" + url.substring(pathStart);
    }
    else
    {
      host = url.substring(schemeEnd + 2);
      gatewayUrl = "http://10.0.0.172:80";
    }
    DebugLog.log("httpUrl = " + (viaGateway ? gatewayUrl : host));
    if (viaGateway) {
      return gatewayUrl;
    }
    return host;
  }
}
