/*
 * Reads the binary skill table from the /skill jar entry into a Hashtable keyed by Short ID, all
 * during construction. The field initialisers open the stream before the constructor body runs.
 * readSkills then decodes a short count followed by that many records in a fixed layout, each
 * ending in typed segments, and closes the stream. current holds the record being built and, after
 * loading, the last one read. A read error stops loading but keeps the records already stored.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

// 技能配置加载器
public final class SkillLoader {

    /**
     * A missing /skill entry gives null here; the first read in readSkills then throws, the catch
     * handles it, and skills stays empty.
     */
    public InputStream skillStream = getClass().getResourceAsStream("/skill");
    public DataInputStream skillData = new DataInputStream(skillStream);

    public Hashtable skills;

    public SkillLoader() {
        // skills must exist before loadSkills runs, because readSkills stores into it.
        skills = new Hashtable();
        loadSkills();
    }

    // 读取所有技能配置
    public final void loadSkills() {
        readSkills(skillData);
    }
    
    
    public Unit current;
    private void readSkills(DataInputStream data)
    {
    	try{
    		// The field order below is the file format; reading any field out of order misaligns
    		// every later record.
    		short count = data.readShort();
    		for(int i=0;i<count;i++)
    		{
    			current = new Unit();
    			current.id = data.readShort();
    			current.text = data.readUTF();
    			current.cost = data.readShort();
    			current.value = data.readByte();
    			current.label = data.readUTF();
    			// Stored as whole seconds in a signed byte and converted to milliseconds, so 3
    			// becomes 3000 and the largest value is 127 seconds.
    			current.duration = data.readByte()*1000L;
    			current.resRef = data.readShort();
    			current.castType = data.readByte();
    			current.posX = data.readShort();
    			current.iconId = data.readShort();
    			current.caption = data.readUTF();
    			current.flag = data.readByte();
    			current.target = data.readShort();
    			// segCount sizes the four parallel arrays; segment m owns index m in each of them.
    			byte segCount = data.readByte();
    			current.segmentTypes = new byte[segCount];
    			current.segmentShorts = new short[segCount];
    			current.segmentBytes = new byte[segCount];
    			current.segmentLongs = new long[segCount];
    			for(int m=0;m<segCount;m++)
    			{
    				// The type byte selects the payload layout. It is stored even when no case
    				// below matches, and such a type reads no payload.
    				byte segType = data.readByte();
    				current.segmentTypes[m]=segType;
    				switch(segType)
    				{
	    				case 0:
	    					byte ibsize = data.readByte();
	            			// Each segment has its own inner count; every pass writes the same
	            			// slot m, so only the last entry read remains.
	            			for(int j=0;j<ibsize;j++)
	            			{
	            				current.segmentBytes[m] = data.readByte();
	                			current.segmentShorts[m] = data.readShort();
	                			current.segmentLongs[m] = 0;
	            			}
	            			break;
	    				case 1:
	    					byte bbsize = data.readByte();
	            			for(int j=0;j<bbsize;j++)
	            			{
	            				current.segmentBytes[m] = data.readByte();
	                			current.segmentShorts[m] = 0;
	                			// This string is read only to advance the stream and is discarded.
	                			data.readUTF();
	                			current.segmentLongs[m] = data.readByte();
	            			}
	            			break;
	    				case 2:
	    					byte bbsize1 = data.readByte();
	            			for(int j=0;j<bbsize1;j++)
	            			{
	            				current.segmentBytes[m] = data.readByte();
	                			current.segmentLongs[m] = data.readByte();
	            			}
	            			break;
	    				case 3:
	    					byte bbsize2 = data.readByte();
	            			for(int j=0;j<bbsize2;j++)
	            			{
	            				current.segmentBytes[m] = data.readByte();
	                			current.segmentLongs[m] = data.readByte();
	            			}
	            			break;
	    				case 4:
	    					byte ibsize3 = data.readByte();
	            			for(int j=0;j<ibsize3;j++)
	            			{
	            				current.segmentBytes[m] = data.readByte();
	                			current.segmentShorts[m] = data.readShort();
	                			current.segmentLongs[m] = data.readByte();
	            			}
	            			break;
	    				case 5:
	    					byte ibsize4 = data.readByte();
	            			for(int j=0;j<ibsize4;j++)
	            			{
	            				current.segmentBytes[m] = data.readByte();
	                			current.segmentShorts[m] = data.readShort();
	                			current.segmentLongs[m] = data.readByte();
	            			}
	            			break;
	    				case 6:
	    					byte bbsize3 = data.readByte();
	            			for(int j=0;j<bbsize3;j++)
	            			{
	            				current.segmentBytes[m] = data.readByte();
	                			current.segmentLongs[m] = data.readByte();
	            			}
	            			break;
	    				case 7:
	    					byte bbisize = data.readByte();
	            			for(int j=0;j<bbisize;j++)
	            			{
	            				current.segmentBytes[m] = data.readByte();
	                			// Type 7 stores its second byte in segmentShorts, not in
	                			// segmentLongs.
	                			current.segmentShorts[m] = data.readByte();
	            			}
	            			break;
	    				case 8:
	    					byte bbsize4 = data.readByte();
	            			for(int j=0;j<bbsize4;j++)
	            			{
	            				current.segmentBytes[m] = data.readByte();
	                			current.segmentLongs[m] = data.readByte();
	            			}
	            			break;
	    				case 9:
	    					byte bbsize5 = data.readByte();
	            			for(int j=0;j<bbsize5;j++)
	            			{
	            				current.segmentBytes[m] = data.readByte();
	                			current.segmentLongs[m] = data.readByte();
	            			}
	            			break;
    				}
    			}
    			// A repeated ID replaces the earlier record.
    			skills.put(new Short(current.id),current);
    		}
    		
    	}catch(Exception e){
    		// Records stored before the failure stay in skills.
    		e.printStackTrace();
    	}
    	try{
    		data.close();
    	}catch(Exception e){
    	}
    }
}
