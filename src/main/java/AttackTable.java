/*
 * Builds a table of attack records keyed by type from the bundled /attack resource at
 * construction. parse reads a record count, then per record a type and tagged parts whose entries
 * fill the chance, amount and duration of one ResourceHeader, stored under its type. The stream is
 * closed after parsing, whether or not it failed.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class AttackTable{
	public Hashtable attacks;
	public ResourceHeader current;
	public InputStream resource;
	public DataInputStream input;

	public AttackTable(){
		this.resource=getClass().getResourceAsStream("/attack");
		this.input=new DataInputStream(this.resource);
		this.attacks=new Hashtable();
		this.load();
	}

	public final void load(){
		this.parse(this.input);
	}
	private void parse(DataInputStream in){
		try{
			// A read failure ends parsing; records stored before it stay in the table and the
			// partly read one is dropped.
			short dataCount=in.readShort();
			for(int i=0;i<dataCount;++i){
				this.current=new ResourceHeader();
				this.current.type=in.readShort();
				byte partCount=in.readByte();
				for(int k=0;k<partCount;++k)
					switch(in.readByte()){
						case 0:{
							byte entryCount=in.readByte();
							for(int j=0;j<entryCount;++j){
								this.current.chance=in.readByte();
								this.current.amount=in.readShort();
								this.current.duration=in.readByte();
								// The duration byte is scaled by 1000, so a stored 5 becomes 5000.
								this.current.duration=1000L*this.current.duration;
							}
							continue;
						}
						case 1:{
							byte entryCount=in.readByte();
							for(int j=0;j<entryCount;++j){
								this.current.chance=in.readByte();
								// The string in this layout is read and discarded.
								in.readUTF();
								this.current.duration=in.readByte();
								this.current.duration=1000L*this.current.duration;
							}
							continue;
						}
						case 2:{
							byte entryCount=in.readByte();
							for(int j=0;j<entryCount;++j){
								this.current.chance=in.readByte();
								this.current.amount=in.readByte();
								this.current.duration=in.readByte();
								this.current.duration=1000L*this.current.duration;
							}
							continue;
						}
						case 3:{
							byte entryCount=in.readByte();
							for(int j=0;j<entryCount;++j){
								this.current.chance=in.readByte();
								in.readByte();
								in.readByte();
							}
							continue;
						}
						case 4:{
							byte entryCount=in.readByte();
							for(int j=0;j<entryCount;++j){
								this.current.chance=in.readByte();
								this.current.amount=in.readShort();
								this.current.duration=in.readByte();
								this.current.duration=1000L*this.current.duration;
							}
							continue;
						}
						case 5:{
							byte entryCount=in.readByte();
							for(int j=0;j<entryCount;++j){
								this.current.chance=in.readByte();
								this.current.amount=in.readByte();
							}
							continue;
						}
						default:
							continue;
					}
				// A later record with the same type replaces the earlier one.
				this.attacks.put(new Short(this.current.type),this.current);
				this.current=null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			in.close();
		}catch(Exception e){
		}
	}
}
