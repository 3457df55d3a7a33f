/*
 * Frames byte payloads with an id, a timestamp and a seed, optionally applying a chained XOR.
 * write sends seed, stamp, complemented length and id as little-endian bytes, then the data; read
 * takes them in the same order and undoes the XOR.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Packet{
	private static int sequence=0;
	public short id;
	public byte[]data;
	public long stamp,seed;

	// Current time shifted into the high bits, combined with a rolling sequence number
	public static final long makeStamp(){
		try{
			return(System.currentTimeMillis()<<20)|Packet.sequence;
		}finally{
			// Advances the sequence after the return value is formed, wrapping from 65535 to 0, so
			// it fits in the 20 low bits.
			Packet.sequence=Packet.sequence++<65535?Packet.sequence:0;
		}
	}

	public Packet(short id,byte[]data){
		if(data.length>32767)
			throw new ArrayIndexOutOfBoundsException("数据包长度超过限制,请分包发送");
		this.id=id;this.data=data;this.stamp=Packet.makeStamp();
	}
	public final short complementLength(){
		return (short)~this.data.length;
	}
	public final int getLength(){return this.data.length;}
	public static final Packet read(DataInputStream in,boolean isEncrypt)throws Exception{
		long seed=in.readLong();
		long stamp=in.readLong();
		// Example: a 10-byte payload arrives as 0xF5 0xFF; recombined to 0xFFF5 and complemented,
		// it gives 10.
		int len=~(in.read()+(in.read()<<8))&0xFFFF;
		short id=(short)(in.read()+(in.read()<<8));
		byte[] bytes=new byte[len];
		for(int i=0;i<len;i+=in.read(bytes,i,len-i));
		if(isEncrypt)decode(bytes,id,(short)len);
		Packet packet=new Packet(id,bytes);
		packet.stamp=stamp;
		packet.seed=seed;
		return packet;
	}
	public static final void write(DataOutputStream out,Packet packet,boolean isEncrypt)throws Exception{
		// Encoding works in place, so packet.data afterwards holds the encoded bytes.
		if(isEncrypt)encode(packet.data,packet.id,(short)packet.getLength());
		short len=packet.complementLength();
		out.writeLong(packet.seed);
		out.writeLong(packet.stamp);
		out.write(len);
		out.write(len>>>8);
		out.write(packet.id);
		out.write(packet.id>>>8);
		out.write(packet.data);
	}
	// Chained XOR, seeded from the length and id bytes
	public static final void encode(byte[] data,short id,short len){
		byte key=(byte)((byte)len^(byte)(len>>>8)^(byte)id^(byte)(id>>>8));
		for(int i=0;i<len;i++){
			byte keyLast=(byte)(data[i]^key);
			data[i]=keyLast;
			key=keyLast;
		}
	}
	public static final void decode(byte[] data,short id,short len){
		byte key=(byte)((byte)len^(byte)(len>>>8)^(byte)id^(byte)(id>>>8));
		for(int i=0;i<len;i++){
			byte keyLast=data[i];
			data[i]=(byte)(keyLast^key);
			// The key chains on the encoded byte, as in encode, so decode restores the original.
			key=keyLast;
		}
	}
}
