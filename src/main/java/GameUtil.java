/*
 * Static helpers shared by the game: a sleep that ignores exceptions, a timed wait that keeps
 * repainting the shared canvas, a ceiling division, a rectangle relation test returning 1, 2 or 4,
 * and UTF-8 string I/O with a length prefix. waitWithRepaint depends on canvas being set
 * beforehand; while canvas is null the wait only sleeps.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

// 通用工具类，提供阻塞等待、整数除法、矩形关系判断及字符串读写。
public final class GameUtil {
   public static Canvas canvas = null; // 全局画布引用，用于在等待时刷新


   // 睡眠指定时长
   public static final void sleep(long length) {
      try {
         Thread.sleep(length);
      } catch (Exception e) {
         // 忽略中断异常
      }

   }

   // 等待期间持续刷新画布
   public static final void waitWithRepaint(long length) {
      long start = System.currentTimeMillis();
      // Polls in 100 ms steps, so the wait can run up to about one step past length; a length of 0
      // or less returns at once without repainting.
      while (System.currentTimeMillis() - start < length) {
         if (canvas != null) {
            canvas.repaint();
            // serviceRepaints forces the queued repaint to finish before the thread sleeps.
            canvas.serviceRepaints();
         }
         sleep(100); // 轻量睡眠以刷新界面
      }

   }

   // 向上取整的除法
   public static final int ceilDiv(int a,int b) {
      // Example: 7 and 2 give 3 + 1 = 4, while 6 and 2 give 3 exactly; b of 0 throws
      // ArithmeticException.
      return a/b+(a%b==0?0:1);
   }
   
   // 判断大小矩形的相交关系（1=分离 2=包含 4=相交）
   public static final int rectRelation(int rectX, int rectY, int rectWidth, int rectHeight,
           int otherX, int otherY, int otherWidth, int otherHeight) {
   // Check if the first rectangle is completely inside the second rectangle
   if (rectX > otherX && rectY > otherY
           && rectX + rectWidth < otherX + otherWidth
           && rectY + rectHeight < otherY + otherHeight) {
       // Containment uses strict comparisons, so a rectangle that shares an edge with the other
       // falls through to the intersection test.
       return 2;
   }

   // Check if the two rectangles intersect
   if (rectX <= otherX + otherWidth && rectY <= otherY + otherHeight
           && rectX + rectWidth >= otherX && rectY + rectHeight >= otherY) {
       // These comparisons are inclusive, so touching edges count as intersecting; e.g. x 0 width
       // 10 against x 10 returns 4.
       return 4;
   }

   // The rectangles are completely separated
   return 1;
}

   // UTF-8 编码输出字符串，前两字节存数据长度
   public static final void writeString(DataOutputStream dataOutput, String str) {
      try {
         byte[] bytes = str.getBytes("UTF-8");
         // The prefix is the UTF-8 byte count, not the char count, written as a signed short;
         // readString reads the same prefix back.
         dataOutput.writeShort(bytes.length);
         dataOutput.write(bytes);
      } catch (IOException e) {
         // 忽略写入异常
      }

   }

    
   // UTF-8 解码字符串，与 writeString 对应
   public static final String readString(DataInputStream dataInput) {
      try {
         short length;
         byte[] bytes = new byte[length = dataInput.readShort()];
         for (int i = 0; i < length; i++)
                bytes[i] = dataInput.readByte();
            // Decodes exactly length bytes; a stream that ends early throws EOFException, an
            // IOException, so null is returned.
            return new String(bytes, "UTF-8");
      } catch (IOException e) {
         return null;
      }
   }
    
   /**
    * Same write as above with the arguments in the other order.
    */
   public static final void writeString(String s,DataOutputStream outputstream) {
       writeString(outputstream,s);
   }
}
