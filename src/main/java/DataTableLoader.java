import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * 数据库加载器
 */
public final class DataTableLoader
{
  public Hashtable entries = new Hashtable();//数据库集合，保存所有的条目（角色信息）
  /**
   * The stream is opened when the field is initialised, before the constructor runs load.
   */
  public InputStream odsStream = getClass().getResourceAsStream("/humen");
  public DataInputStream odsReader = new DataInputStream(this.odsStream);
  public Character currentRecord;
  
  public DataTableLoader()
  {
    load();
  }
  
  public final void load()
  {
    readRecords(this.odsReader);
  }
  
  private void readRecords(DataInputStream paramDataInputStream)
  {
    DataInputStream localDataInputStream = null;
    try
    {
      InputStream localInputStream = getClass().getResourceAsStream("/humen.idx");
      localDataInputStream = new DataInputStream(localInputStream);
      int i = 0;
      // The index begins with a record count, followed by a short and an int per record that are
      // read and discarded.
      i = localDataInputStream.readShort();
      for (int j = 0; j < i; j++)
      {
        localDataInputStream.readShort();
        localDataInputStream.readInt();
        // A negative skip does not move the stream, so records are read one after another.
        paramDataInputStream.skipBytes(-1);
        this.currentRecord = new Character();
        this.currentRecord.typeId = paramDataInputStream.readShort();
        this.currentRecord.name = paramDataInputStream.readUTF();
        this.currentRecord.resId = paramDataInputStream.readShort();
        this.currentRecord.iconId = paramDataInputStream.readShort();
        this.currentRecord.level = paramDataInputStream.readShort();
        this.currentRecord.exp = paramDataInputStream.readShort();
        this.currentRecord.star = paramDataInputStream.readByte();
        this.currentRecord.hp = paramDataInputStream.readShort();
        this.currentRecord.skillId = paramDataInputStream.readShort();
        this.currentRecord.attack = paramDataInputStream.readByte();
        this.currentRecord.delayIndex = paramDataInputStream.readShort();
        this.currentRecord.speed = paramDataInputStream.readShort();
        this.currentRecord.skillCount = paramDataInputStream.readByte();
        // skillCount serves as the count of skill ids that follow; a negative byte would throw here.
        this.currentRecord.skillIds = new short[this.currentRecord.skillCount];
        for (int i1 = 0; i1 < this.currentRecord.skillCount; i1++) {
          this.currentRecord.skillIds[i1] = paramDataInputStream.readShort();
        }
        this.currentRecord.cooldown = paramDataInputStream.readShort();
        this.currentRecord.rangeIndex = paramDataInputStream.readShort();
        this.currentRecord.attackCount = paramDataInputStream.readByte();
        // attackCount likewise gives the count of attack ids.
        this.currentRecord.attackIds = new short[this.currentRecord.attackCount];
        for (int i1 = 0; i1 < this.currentRecord.attackCount; i1++) {
          this.currentRecord.attackIds[i1] = paramDataInputStream.readShort();
        }
        this.currentRecord.reward = paramDataInputStream.readShort();
        this.currentRecord.stepIndex = paramDataInputStream.readShort();
        this.currentRecord.budget = paramDataInputStream.readShort();
        this.currentRecord.stage = paramDataInputStream.readShort();
        this.currentRecord.subStage = paramDataInputStream.readByte();
        this.currentRecord.title = paramDataInputStream.readUTF();
        this.currentRecord.cost = paramDataInputStream.readByte();
        // Each count-prefixed list keeps only its last value; an empty list leaves the field
        // unset.
        int i2 = paramDataInputStream.readByte();
        for (int i3 = 0; i3 < i2; i3++) {
          this.currentRecord.rank = paramDataInputStream.readShort();
        }
        int i4 = paramDataInputStream.readByte();
        for (int i5 = 0; i5 < i4; i5++) {
          this.currentRecord.description = paramDataInputStream.readUTF();
        }
        int i6 = paramDataInputStream.readByte();
        for (int i7 = 0; i7 < i6; i7++) {
          paramDataInputStream.readShort();
        }
        // A repeated typeId replaces the earlier record; on an error the records read so far are
        // kept.
        this.entries.put(new Short(this.currentRecord.typeId), this.currentRecord);
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    try
    {
      paramDataInputStream.close();
      localDataInputStream.close();
    }
    catch (Exception localException) {}
  }
}
