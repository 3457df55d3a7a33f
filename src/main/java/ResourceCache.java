/*
 * Caches decoded resources by integer ID and loads missing ones from jar entries under /data, from
 * an HttpClient download, or from a ResourceCache2 socket loader. getResource checks the cache and
 * can try a jar-only load. It then queues the ID for the single worker thread, whose run loop
 * calls loadResource for each pending ID; blocking callers poll the cache until the entry appears
 * or 60 seconds pass. PngImage entries are charged width times height against pixelBudget and
 * evicted oldest first. header records the ID of the HTTP request in flight, so a finished
 * response is stored for that ID and not the caller's.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/** 
 * 异步资源缓冲队列 
 */ 
public final class ResourceCache implements Runnable {
   // -------- 网络常量与全局状态 -------- 
   public static String baseUrl = "http://192.168.12.205/res/"; 
   /**
    * Null means there is no HTTP source; loadResource then tries socketLoader instead.
    */
   private static HttpClient downloader = null; 
   private static ResourceCache2 socketLoader = null; 
   private static boolean running = true; 

   /**
    * Byte 0 holds a command code and bytes 1 and 2 hold the big-endian ID of the request in
    * flight; see setHeader.
    */
   public static byte[] header = new byte[3]; 
   public static byte commandCode = 0x00; 
   public static byte requestType = 0x02; 

   // -------- 缓存结构 ------------------ 
   public static Hashtable cache = new Hashtable(); 
   /**
    * Cached IDs in insertion order, with the oldest at index 0; eviction removes from the front.
    */
   public static Vector cacheOrder = new Vector(); 
   /**
    * Running sum of width*height over cached PngImage entries; other resource types add nothing.
    */
   public static int cacheSize = 0; 
   /**
    * The pixel budget for cached images, compared against cacheSize.
    */
   public static int pixelBudget = 360000; 

   // -------- 预取队列 ------------------ 
   private static Vector pendingIds = new Vector(); 
   /**
    * The one background thread that runs run(). Code compares it with currentThread so that, on
    * this thread, it sleeps instead of repainting and loads inline instead of waiting on its own
    * queue.
    */
   private static Thread worker = null; 
   /**
    * While this is true, eviction in cacheResource waits; reloadAll sets it for the length of its
    * pass.
    */
   public static boolean suspended = false; 
   /**
    * Serialises the getResourceAsStream lookups in loadResource.
    */
   public static Object lock = new Object(); 
   /**
    * Counts idle worker loops since the last socket request; it is reset in loadResource and after
    * sendTerminator.
    */
   public static long idleTicks = 0; 

   // 启动资源加载线程；url 非空时使用 HttpClient 下载 
   public static final void startLoader(String url, int bufferSize, int pixelBudget) { 
      // This is the only assignment to socketLoader, so it stays null and the socket paths in
      // loadResource are skipped.
      socketLoader = null; 
      if(url != null) { 
         baseUrl = url; 
         downloader = new HttpClient(bufferSize); 
      } else { 
         downloader = null; 
      } 
      ResourceCache.pixelBudget = pixelBudget; 

      running = true; 

      // A later call keeps the running worker but can swap downloader and pixelBudget while it
      // runs.
      if(worker == null) { 
         worker = new Thread(new ResourceCache()); 
         worker.start(); 
      } 
   } 

   // 设置请求头信息：命令字节与资源 ID 
   private static void setHeader(byte command,short id) { 
      header[0] = command; 
      // Example: id 0x0123 gives header[1] = 0x01 and header[2] = 0x23.
      header[1] = (byte)((id &0xff00)>>8); 
      header[2] = (byte)(id &0xff); 
   } 

   // 读取资源，blocking 为 true 时阻塞直到载入或超时 
   public static final Resource getResource(int resId,boolean blocking) { 
      if(resId<0) { 
         return null; 
      } 
      Resource resMeta = getCached(resId); 
      if(resMeta != null) { 
         return resMeta; 
      } 
      if(blocking) { 
         // Blocking callers first try the jar only (localOnly true), so a bundled resource never
         // waits on the worker.
         resMeta = loadResource(resId,blocking,true); 
         if(resMeta != null) { 
            return resMeta; 
         } 
      } 
      // Once the cache is more than 10,000 pixels over budget, non-blocking requests are dropped,
      // not queued; e.g. with a budget of 360000, a cacheSize of 370001 returns null.
      if(!blocking && pixelBudget + 10 * 1000 < cacheSize) { 
         return null; 
      } 
      Integer reqId = new Integer(resId); 
      // Vector.contains compares with equals, so each ID is queued at most once.
      if(!pendingIds.contains(reqId)) { 
         pendingIds.addElement(reqId); 
         DebugLog.log("add reqId" + resId); 
      } 
      if(blocking) { 
         long start = System.currentTimeMillis(); 
         while(getCached(resId) == null) { 
            if(System.currentTimeMillis()-start>60*1000) { 
               DebugLog.log("异常，主线程载入资源超时：" + resId); 
               DebugLog.log("资源下载超时，请退出重登并检查网络!" + resId); 
               return null; 
            } 
            // The worker cannot wait for itself to drain the queue, so on that thread the load
            // runs inline; other threads wait in 50 ms steps with repaint.
            if(Thread.currentThread() == worker) { 
               loadResource(resId,blocking,false); 
            } else { 
               GameUtil.waitWithRepaint(1000 / 20); 
            } 
         } 
         return getCached(resId); 
      } 
      return null; 
   } 

   // 存入缓存 
   private static synchronized void cacheResource(int resId,Resource resMeta) { 
      // The key is resMeta.resId, not the resId argument, so the decoded resource's own ID decides
      // where it is stored.
      cache.put(new Integer(resMeta.resId),resMeta); 
      cacheOrder.addElement(new Integer(resMeta.resId)); 
       
      if(resMeta instanceof PngImage) { 
         PngImage image = (PngImage)resMeta; 
         // Example: a 100x50 image adds 5000 to cacheSize.
         cacheSize += (image.getWidth() * image.getHeight()); 
         // 超出上限时按加入顺序淘汰最早的资源 
         while(cacheSize > pixelBudget) { 
            while(suspended) { 
               GameUtil.sleep(50); 
            } 
             
            // The new entry is last in cacheOrder, so older entries go first; if it alone exceeds
            // the budget, the loop removes it too and the cache ends up empty.
            Integer key = (Integer)cacheOrder.elementAt(0); 
            if(cache.get(key) instanceof PngImage) { 
               PngImage evicted = (PngImage)cache.get(key); 
               cacheSize -= (evicted.getWidth() * evicted.getHeight()); 
            }

            cache.remove(key); 
            cacheOrder.removeElementAt(0); 
         } 
      } 
      // An empty order list after eviction means not even the new image fit; cacheSize is then
      // reset to 0.
      if( 0 < cacheOrder.size() ) { 
         return; 
      } 
      DebugLog.log("资源缓存不足于放下一张单张图片：" + resMeta.resId); 
      cacheSize = 0; 
   }

    
   // 从缓存取资源 
   private static synchronized Resource getCached(int resId) { 
      Integer key = new Integer(resId); 
      // Hashtable matches keys with Integer.equals, so a fresh Integer finds the stored entry.
      return cache.containsKey(key) ? (Resource)cache.get(new Integer(resId)) : null; 
   } 

   // 读取图片 
   public static final PngImage getImage(int resId, boolean blocking) { 
      Resource resource = ResourceCache.getResource(resId,blocking); 
      // The cast assumes the ID holds a PngImage; any other Resource type throws
      // ClassCastException.
      return resource != null ? (PngImage)resource : null; 
   } 

   // 移除单个资源 
   public static final synchronized void removeResource(int resId) { 
      Integer key = new Integer(resId); 
      if(cache.get(key) instanceof PngImage) { 
         PngImage removed = (PngImage)cache.get(key); 
         // The pixels are subtracted while the entry can still be read; an unknown ID leaves
         // cacheSize unchanged.
         cacheSize -= (removed.getWidth() * removed.getHeight()); 
      } 
      cache.remove(key); 
      Integer entry = null; 
      for(int i = 0; i < cacheOrder.size(); ++i) { 
         entry = (Integer)cacheOrder.elementAt(i); 
         if(entry.intValue() == resId) { 
            cacheOrder.removeElementAt(i); 
         } 
      } 
   } 

   /**
    * Calls clearCache on the image but keeps it in the cache, so cacheSize is unchanged.
    */
   public static final void reloadImage(int resId) { 
      Integer key = new Integer(resId); 
      if(cache.containsKey(key) && cache.get(key) instanceof PngImage) { 
         PngImage image = (PngImage)cache.get(key); 
         image.clearCache(); 
      } 
   } 

   // 清空缓存并重新创建容器 
   public static final synchronized void clearCache() { 
      // New containers replace the old ones instead of emptying them; any code that still holds
      // the old Hashtable or Vector keeps its contents.
      cache = null; 
      cacheOrder = null; 
      System.gc(); 
      cache = new Hashtable(); 
      cacheOrder = new Vector(); 
      cacheSize = 0; 
   } 

   // 对缓存中的所有图片调用 clearCache（跳过非 PngImage 的项） 
   public static final void reloadAll() { 
      // Pauses eviction in cacheResource so that entries are not removed while this loop walks
      // cacheOrder.
      suspended = true; 
      for(int i = 0; i < cacheOrder.size(); ++i) { 
         // The bound is checked again because cacheOrder can shrink on another thread between the
         // loop test and elementAt.
         if(i > cacheOrder.size() - 1) { 
            continue; 
         } 
         Integer key = (Integer)cacheOrder.elementAt(i); 
         if(cache.containsKey(key) && cache.get(key) instanceof PngImage) { 
            PngImage image = (PngImage)cache.get(key); 
            image.clearCache(); 
         } 
      } 
      suspended = false; 
   } 

   // 核心资源加载逻辑 
   // 先检查缓存，其次 jar 内资源，再尝试网络下载 
   private static Resource loadResource(int resId, boolean waitForData,boolean localOnly) {
       DataInputStream inputStream = null;
       Resource resource;
       // readResId differs from resId when this call consumes an HTTP response that was requested
       // for another ID.
       int readResId = resId;
       if ((resource = ResourceCache.getCached(resId)) != null)
       {
           return resource;
       }
       int fileId = resId;
       synchronized (lock)
       {
           InputStream input;
           // Jar entries are looked up as /data/<id>.dat; when one is found, the network is not
           // used.
           if ((input = ResourceCache.class.getResourceAsStream("/data/" + fileId + ".dat")) != null)
           {
               inputStream = new DataInputStream(input);
           }
       }
       if (!localOnly && inputStream == null)
       {
           byte[] data = null;
           // Only a finished response is taken. Its ID is read from header, which was set when the
           // request was sent, and the header is then cleared so the response is claimed once.
           if (downloader != null && !downloader.isBusy() && downloader.response != null)
           {
               data = downloader.takeResponse();
               // Rebuilds the 16-bit ID from the two header bytes; e.g. 0x01 and 0x23 give 291.
               readResId = (ResourceCache.header[1] << 8 & 65280) + (ResourceCache.header[2] & 255);
               DebugLog.log("ID changed:" + resId + "->" + readResId);
               ResourceCache.setHeader(commandCode, (short)0);
           }
           if (data != null)
           {
               inputStream = new DataInputStream(new ByteArrayInputStream(data));
           }
       }
       if (inputStream != null)
       {
           try
           {
               // cacheResource stores under the ID decoded by Resource.readResource, so the
               // readResId passed here is only used in the log.
               ResourceCache.cacheResource(readResId, Resource.readResource(inputStream));
               DebugLog.log("Get res : id=" + readResId);
               inputStream.close();
           }
           catch (IOException e)
           {
               DebugLog.log("从数据流创建资源时出错：" + readResId);
               e.printStackTrace();
               try
               {
                   inputStream.close();
               }
               catch (IOException closeError)
               {
               }
           }
       }
       // Reads the cache again by the requested ID; if the response was for another ID, this stays
       // null and a new request is issued below.
       resource = ResourceCache.getCached(resId);
       if (!localOnly && resource == null && socketLoader != null && (resource = socketLoader.takeResource(resId)) != null)
       {
           ResourceCache.cacheResource(resource.resId, resource);
       }
       if (resource != null)
       {
           return resource;
       }
       if (!localOnly)
       {
           if (downloader != null)
           {
               // A non-blocking call gives up while another download is running; the worker tries
               // again on its next pass.
               if (downloader.isBusy())
               {
                   if (!waitForData)
                   {
                       return null;
                   }
                   while (downloader.isBusy())
                   {
                       GameUtil.waitWithRepaint(1000 / 20);
                   }
               }
               if (!downloader.request(baseUrl + fileId + ".dat"))
               {
                   DebugLog.log("异常，HTTP下载启动失败！请检查是否有多线程调用readRes存在");
                   DebugLog.log("资源同步异常，请退出重登!");
                   return null;
               }
               // header now ties the in-flight request to resId for whichever call takes the
               // response.
               ResourceCache.setHeader(requestType, (short)resId);
               if (!waitForData)
               {
                   return null;
               }
               while (downloader.isBusy())
               {
                   if (Thread.currentThread() == worker)
                   {
                       GameUtil.sleep(1000 / 20);
                   }
                   else
                   {
                       GameUtil.waitWithRepaint(1000 / 20);
                   }
               }
               // A null response after the wait ends the worker's attempt; any other thread goes
               // on to the blocking getResource, which polls until the worker stores the data or
               // 60 seconds pass.
               if (downloader.response == null)
               {
                   if (Thread.currentThread() == worker)
                   {
                       return null;
                   }
                   DebugLog.log("主线程下载资源，不允许返回非空，强制下载！");
               }
               return ResourceCache.getResource(resId, true);
           }
           if (socketLoader != null)
           {
               socketLoader.requestResource(fileId);
               ResourceCache.idleTicks = 0L;
           }
           if (!waitForData)
           {
               return null;
           }
           // Polls the socket loader every 50 ms for up to 25 seconds, then evicts the request.
           Resource candidate = null;
           long start = System.currentTimeMillis();
           do
           {
               if (candidate != null)
               {
                   return null;
               }
               if ((candidate = socketLoader.takeResource(fileId)) != null)
               {
                   ResourceCache.cacheResource(resId, candidate);
                   return candidate;
               }
               if (Thread.currentThread() == worker)
               {
                   GameUtil.sleep(1000 / 20);
               }
               else
               {
                   GameUtil.waitWithRepaint(1000 / 20);
               }
           }
           while (System.currentTimeMillis() - start <= 25000);

           socketLoader.evict(fileId);
           DebugLog.log("socket 载入资源超时移除ID：" + fileId);
           return null;
       }
       return null;
   }


   // 后台工作线程：串行处理预取队列 
   public final void run() { 
      while(running) { 
         if(pendingIds.size() > 0) { 
            // Removing at i shifts later IDs down one place, so the ID after a loaded one waits
            // until the next pass.
            for(int i = 0; i < pendingIds.size(); ++i) { 
               Integer key = (Integer)pendingIds.elementAt(i); 
               // Non-blocking with the network allowed: each call loads the resource, starts a
               // request, or returns null while a download is busy.
               Resource resource = ResourceCache.loadResource(key.intValue(),false,false); 
               if(resource != null) { 
                  pendingIds.removeElementAt(i); 
               } 
            } 
            // Short 20 ms pause between passes while work is pending; idleTicks does not advance
            // here.
            GameUtil.sleep(1000 / 50); 
            continue; 
         } 

         GameUtil.sleep(1000 / 20); 
         // Counts 50 ms idle sleeps, so a value over 600 means about 30 seconds without a socket
         // request.
         ++idleTicks; 

         if(socketLoader == null) { 
            continue; 
         } 
         if(!(socketLoader instanceof ResourceCache2) || idleTicks <= 600) { // 无socket连接或计数未到时跳过 
            continue; 
         } 
         // 空闲计数超过 600 时通知 socket 加载器 
         socketLoader.sendTerminator();
          
         idleTicks = 0L; 
          
      } 
   } 
}
