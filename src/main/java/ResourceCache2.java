import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

/**
 * Tracks resources requested over the socket channel; a key maps to an empty string while a
 * request is pending and to a Resource once it has arrived.
 */
public final class ResourceCache2
{
  public Hashtable cache = new Hashtable();
  public static long lastSeq = 0L;
  public static SocketClient channel = null;
  public static int maxCacheSize = 20;
  
  public final void requestResource(int paramInt)
  {
    Integer localInteger = new Integer(paramInt);
    // A pending or already received id is never requested a second time.
    if (this.cache.containsKey(localInteger)) {
      return;
    }
    try
    {
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
      GameUtil.writeString(paramInt + ".dat", localDataOutputStream);
      Packet localPacket;
      (localPacket = new Packet((short)256, localByteArrayOutputStream.toByteArray())).seed = lastSeq;
      channel.sendPacket(localPacket);
      localDataOutputStream.close();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    // Marked pending even if sending failed, so a failed request is not retried until evict is
    // called.
    this.cache.put(localInteger, "");
    DebugLog.log("socket请求资源：" + paramInt + "共：" + this.cache.size());
  }
  
  public final Resource takeResource(int paramInt)
  {
    // Drains incoming packets before looking up the id; only packets with id 4352 are parsed as
    // resources.
    for (Packet localPacket = channel.pollPacket(); localPacket != null; localPacket = 
      channel.removePacket((short)4352, true))
    {
      lastSeq = localPacket.seed;
      try
      {
        ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(localPacket.data);
        DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);
        if (localPacket.id == 4352) {
          loadResource(localDataInputStream);
        }
        localDataInputStream.close();
      }
      catch (Exception localException)
      {
        DebugLog.log("解资源包时出错：" + localException.toString());
      }
    }
    Integer localInteger = new Integer(paramInt);
    // Returns null while the entry is still pending or absent; a delivered resource is removed
    // when taken, so it can be taken only once.
    if (!(this.cache.get(localInteger) instanceof Resource)) {
      return null;
    }
    Resource localResource;
    if ((localResource = (Resource)this.cache.get(localInteger)) != null) {
      this.cache.remove(localInteger);
    }
    DebugLog.log("socket资源获取成功：" + paramInt + "剩：" + this.cache.size());
    return localResource;
  }
  
  public final void evict(int paramInt)
  {
    Integer localInteger = new Integer(paramInt);
    this.cache.remove(localInteger);
  }
  
  public final void loadResource(DataInputStream paramDataInputStream)
  {
    try
    {
      // Reply format is the resource id as text, an int that is read and ignored, and then the
      // resource body.
      String str = GameUtil.readString(paramDataInputStream).trim();
      int i = 0;
      i = paramDataInputStream.readInt();
      int j = 0;
      try
      {
        j = Integer.parseInt(str);
      }
      catch (Exception localException1)
      {
        return;
      }
      Resource localResource;
      (localResource = Resource.readResource(paramDataInputStream)).resId = ((short)j);
      // Overflow is only logged; the entry is still stored.
      if (this.cache.size() > maxCacheSize) {
        DebugLog.log("通道资源缓冲溢出！" + this.cache.size());
      }
      Integer localInteger = new Integer(localResource.resId);
      this.cache.put(localInteger, localResource);
      DebugLog.log("socket下载资源完成：" + j);
    }
    catch (Exception localException2)
    {
      DebugLog.log("下载资源出错：" + localException2.toString());
    }
  }
  
  /**
   * Sends packet 0 with a single zero byte, tagged with the last sequence value.
   */
  public final void sendTerminator()
  {
    Packet localPacket;
    (localPacket = new Packet((short)0, new byte[] { 0 })).seed = lastSeq;
    channel.sendPacket(localPacket);
  }
}
