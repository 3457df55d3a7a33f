/*
 * Fetches resources over the shared SocketClient channel and keeps them in cache until they are
 * taken. requestResource sends a request packet and stores an empty-string placeholder;
 * takeResource drains incoming packets, parses resource packets into Resources under their ids,
 * and hands a finished Resource out once by removing it. lastSeq carries the seed of the latest
 * received packet into outgoing packets.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

public final class ResourceCache2
{
  public Hashtable cache = new Hashtable();
  public static long lastSeq = 0L;
  public static SocketClient channel = null;
  public static int maxCacheSize = 20;
  
  public final void requestResource(int resId)
  {
    Integer key = new Integer(resId);
    // A pending placeholder and a loaded resource both block a second request; evict clears
    // either.
    if (this.cache.containsKey(key)) {
      return;
    }
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      GameUtil.writeString(resId + ".dat", out);
      Packet packet;
      (packet = new Packet((short)256, bytes.toByteArray())).seed = lastSeq;
      channel.sendPacket(packet);
      out.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // The placeholder is stored even when sending failed, so the id is not requested again until
    // evicted.
    this.cache.put(key, "");
    DebugLog.log("socket请求资源：" + resId + "共：" + this.cache.size());
  }
  
  public final Resource takeResource(int resId)
  {
    // The first packet comes from pollPacket and the rest from removePacket for id 4352, so one
    // call handles every waiting resource packet.
    for (Packet packet = channel.pollPacket(); packet != null; packet = 
      channel.removePacket((short)4352, true))
    {
      lastSeq = packet.seed;
      try
      {
        ByteArrayInputStream bytes = new ByteArrayInputStream(packet.data);
        DataInputStream in = new DataInputStream(bytes);
        if (packet.id == 4352) {
          loadResource(in);
        }
        in.close();
      }
      catch (Exception e)
      {
        DebugLog.log("解资源包时出错：" + e.toString());
      }
    }
    Integer key = new Integer(resId);
    // A pending placeholder is a String rather than a Resource, so it yields null and stays in
    // place.
    if (!(this.cache.get(key) instanceof Resource)) {
      return null;
    }
    Resource resource;
    if ((resource = (Resource)this.cache.get(key)) != null) {
      this.cache.remove(key);
    }
    DebugLog.log("socket资源获取成功：" + resId + "剩：" + this.cache.size());
    return resource;
  }
  
  public final void evict(int resId)
  {
    Integer key = new Integer(resId);
    this.cache.remove(key);
  }
  
  public final void loadResource(DataInputStream in)
  {
    try
    {
      String idText = GameUtil.readString(in).trim();
      in.readInt();
      int id = 0;
      try
      {
        id = Integer.parseInt(idText);
      }
      catch (Exception e)
      {
        return;
      }
      Resource resource;
      (resource = Resource.readResource(in)).resId = ((short)id);
      // Going over maxCacheSize is only logged; the entry is still added.
      if (this.cache.size() > maxCacheSize) {
        DebugLog.log("通道资源缓冲溢出！" + this.cache.size());
      }
      // The key is the short-cast id, so ids must fit in a short to match the Integer used by
      // requestResource: 40000 would be stored as -25536.
      Integer key = new Integer(resource.resId);
      this.cache.put(key, resource);
      DebugLog.log("socket下载资源完成：" + id);
    }
    catch (Exception e)
    {
      DebugLog.log("下载资源出错：" + e.toString());
    }
  }
  
  public final void sendTerminator()
  {
    Packet packet;
    (packet = new Packet((short)0, new byte[] { 0 })).seed = lastSeq;
    channel.sendPacket(packet);
  }
}
