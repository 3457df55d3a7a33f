/*
 * Keeps one socket connection to url and moves Packet objects over it. connect opens the streams
 * and starts a reader thread running run. run reads packets and hands them to dispatchPacket,
 * which splits combined packets and appends the rest to receiveQueue. pollPacket and removePacket
 * take packets out of that queue on the caller's side. sendPacket writes and flushes one packet,
 * connecting first if no output stream is open. The sendLocked and receiveLocked flags are set
 * around stream writes and queue access, and url must be set before connect.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class SocketClient implements Runnable {
    /**
     * When set, connect flushes the new output stream once right after opening it.
     */
    public boolean autoFlush;
    /**
     * Set by connect and cleared by disconnect; the reader loop runs while it is true.
     */
    public boolean connected;
    public String url;
    private boolean sendLocked;
    private boolean receiveLocked;
    /**
     * Packets in arrival order, filled by the reader thread and emptied by callers.
     */
    private Vector receiveQueue = new Vector();
    private SocketConnection socket;
    private DataOutputStream dout;
    private DataInputStream din;

    public final void connect() {
        try {
            // Any previous connection is closed first, which also waits 300 ms.
            disconnect();
            socket = (SocketConnection) Connector.open(url);
            // DELAY 0 turns off small-write buffering delay, and a nonzero KEEPALIVE turns
            // keep-alive on.
            socket.setSocketOption(SocketConnection.DELAY, 0);
            socket.setSocketOption(SocketConnection.KEEPALIVE, 1000);
            dout = socket.openDataOutputStream();
            din = socket.openDataInputStream();
            if (autoFlush) {
                dout.flush();
            }
            // connected is set before the thread starts so that run does not leave its loop at
            // once.
            connected = true;
            (new Thread(this)).start();
            DebugLog.log("socket连接成功开启：" + url);
        } catch (Exception e) {
            // If opening fails, connected stays false from the disconnect above and no thread
            // starts; only a log line reports it.
            DebugLog.log("socket连接初始化失败：" + url);
        }
    }

    public final void disconnect() {
        // Clearing connected first lets the reader thread leave its loop after its current pass.
        connected = false;
        if (socket != null) {
            // Each close has its own try, so a failure closing one stream does not stop the others
            // from closing.
            try {
                if (dout != null) {
                    dout.close();
                }
            } catch (IOException e) {
                DebugLog.log("关闭SOCKET输出流连接时出现异常：" + url);
            }
            try {
                if (din != null) {
                    din.close();
                }
            } catch (IOException e) {
                DebugLog.log("关闭SOCKET输入流连接时出现异常：" + url);
            }
            dout = null;
            din = null;
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                DebugLog.log("关闭SOCKET连接时出现异常：" + url);
            }
            socket = null;
        }
        // The 300 ms pause runs even when there was no socket.
        GameUtil.sleep(300L);
    }

    public final void run() {
        while (connected) {
            try {
                // Without a stream the thread waits 300 ms and checks again; a null packet gets a
                // 30 ms pause.
                if (din == null) {
                    GameUtil.sleep(300L);
                    continue;
                }
                Packet p = Packet.read(din, true);
                if (p == null) {
                    GameUtil.sleep(30L);
                    continue;
                }
                dispatchPacket(p);
            } catch (Exception ee) {
                DebugLog.log("SOCKET连接线程异常，连接关闭：" + ee.toString() + " | " + url);
                // disconnect clears connected, so any read error ends this thread.
                disconnect();
            }
        }
    }

    public final Packet pollPacket() {
        Packet p = null;
        {
            if (!lockReceive()) {
                DebugLog.log("接收缓冲常规锁定失败，强制锁定：" + url);
            }
            // Takes the oldest packet, and returns null when the queue is empty.
            if (receiveQueue.size() > 0) {
                p = (Packet) receiveQueue.elementAt(0);
                receiveQueue.removeElementAt(0);
            }
            unlockReceive();
        }
        return p;
    }

    /**
     * With matching set, removes and returns the first packet with this id; otherwise the first
     * packet whose id differs. Returns null if none matches.
     */
    public final Packet removePacket(short id, boolean matching) {
        Packet p = null;
        if (!lockReceive()) {
            DebugLog.log("接收缓冲常规锁定失败，强制锁定：" + url);
        }
        // p is reset to null on each miss, so a search with no match returns null. Only the first
        // hit is removed.
        for (int i = 0; i < receiveQueue.size(); i++) {
            if ((p = (Packet) receiveQueue.elementAt(i)) != null) {
                if (matching) {
                    if (p.id == id) {
                        receiveQueue.removeElementAt(i);
                        break;
                    } else {
                        p = null;
                    }
                } else {
                    if (p.id != id) {
                        receiveQueue.removeElementAt(i);
                        break;
                    } else {
                        p = null;
                    }
                }
            }
        }
        unlockReceive();
        return p;
    }

    public final boolean sendPacket(Packet p) {
        if (!lockSend()) {
            DebugLog.log("发送流常规锁定失败，强制锁定：" + url);
        }
        try {
            // A missing output stream triggers a fresh connect before the write.
            if (dout == null) {
                connect();
            }
            Packet.write(dout, p, true);
            // Flushing sends the packet right away instead of leaving it buffered.
            dout.flush();
        } catch (Exception ex) {
            // Failures are logged with the packet id (0 for a null packet) and reported as false.
            DebugLog.log("发送数据包时发生异常：" + ex.toString() + " | " + (p == null ? 0 : (int) p.id) + " | " + url);
            return false;
        }
        unlockSend();
        return true;
    }

    private boolean lockSend() {
        if (!sendLocked) {
            sendLocked = true;
            return true;
        }
        long t = System.currentTimeMillis();
        do {
            if (sendLocked) {
                sendLocked = true;
                return true;
            }
            GameUtil.sleep(50L);
        } while (System.currentTimeMillis() - t <= 30000L);
        DebugLog.log("异常发生！同步发送锁超时：" + url);
        return false;
    }

    private boolean unlockSend() {
        sendLocked = false;
        return true;
    }

    private boolean lockReceive() {
        if (!receiveLocked) {
            receiveLocked = true;
            return true;
        }
        long t = System.currentTimeMillis();
        do {
            if (receiveLocked) {
                receiveLocked = true;
                return true;
            }
            GameUtil.sleep(50L);
        } while (System.currentTimeMillis() - t <= 30000L);
        DebugLog.log("异常发生！，同步接收锁超时：" + url);
        return false;
    }

    private boolean unlockReceive() {
        receiveLocked = false;
        return true;
    }

    private void dispatchPacket(Packet p) {
        if (p == null) {
            return;
        }
        if (!lockReceive()) {
            DebugLog.log("接收缓冲常规锁定失败，强制锁定：" + url);
        }
        // 16640: combined packet holding several packets
        if (p.id == 16640) {
            ByteArrayInputStream bais = new ByteArrayInputStream(p.data);
            DataInputStream dis = new DataInputStream(bais);
            try {
                // The first byte of the body is the inner packet count, read unsigned. Inner
                // packets are read with false, where the socket reader passes true.
                int packetAmount = dis.read();
                if (p.getLength() > 0) {
                    for (int i = 0; i < packetAmount; i++) {
                        // The flag is released before each recursive call so the nested
                        // lockReceive finds it free at once. Each nested call releases it again at
                        // its end, and inner combined packets unpack the same way.
                        unlockReceive();
                        dispatchPacket(Packet.read(dis, false));
                    }
                }
            } catch (Exception e) {
                unlockReceive();
                DebugLog.log("组合包解包出错：" + url);
                e.printStackTrace();
            }
        } else {
            // Plain packets go to the tail, which keeps arrival order for pollPacket.
            receiveQueue.addElement(p);
        }
        unlockReceive();
    }
}
