/*
 * Builds an in-memory table of character records from two bundled resources: a data stream opened
 * when the object is created and an index stream whose first short gives the record count. The
 * constructor runs load, which reads the records in order, fills a new Character for each and
 * files it in entries under its typeId. A read failure stops loading but keeps the records already
 * stored, and both streams are closed at the end.
 */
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
   * Field initializers run before the constructor body, so this reader is ready when the
   * constructor calls load.
   */
  public InputStream recordStream = getClass().getResourceAsStream("/humen");
  public DataInputStream recordReader = new DataInputStream(this.recordStream);
  /**
   * Holds the record being filled; after loading it refers to the last record read.
   */
  public Character currentRecord;
  
  public DataTableLoader()
  {
    load();
  }
  
  public final void load()
  {
    readRecords(this.recordReader);
  }
  
  private void readRecords(DataInputStream in)
  {
    DataInputStream indexReader = null;
    try
    {
      InputStream indexStream = getClass().getResourceAsStream("/humen.idx");
      indexReader = new DataInputStream(indexStream);
      // The first short of the index resource sets how many records are read from the data stream.
      int count = indexReader.readShort();
      for (int index = 0; index < count; index++)
      {
        // Each index entry's short and int are read and discarded only to keep the index stream in
        // step; record fields come from the data stream in sequence.
        indexReader.readShort();
        indexReader.readInt();
        in.skipBytes(-1);
        this.currentRecord = new Character();
        this.currentRecord.typeId = in.readShort();
        this.currentRecord.name = in.readUTF();
        this.currentRecord.resId = in.readShort();
        this.currentRecord.iconId = in.readShort();
        this.currentRecord.level = in.readShort();
        this.currentRecord.exp = in.readShort();
        this.currentRecord.star = in.readByte();
        this.currentRecord.hp = in.readShort();
        this.currentRecord.skillId = in.readShort();
        this.currentRecord.attack = in.readByte();
        this.currentRecord.delayIndex = in.readShort();
        this.currentRecord.speed = in.readShort();
        this.currentRecord.skillCount = in.readByte();
        // skillCount serves as the count of skill ids that follow; a negative byte would throw here.
        this.currentRecord.skillIds = new short[this.currentRecord.skillCount];
        for (int k = 0; k < this.currentRecord.skillCount; k++) {
          this.currentRecord.skillIds[k] = in.readShort();
        }
        this.currentRecord.cooldown = in.readShort();
        this.currentRecord.rangeIndex = in.readShort();
        this.currentRecord.attackCount = in.readByte();
        // attackCount likewise gives the count of attack ids.
        this.currentRecord.attackIds = new short[this.currentRecord.attackCount];
        for (int k = 0; k < this.currentRecord.attackCount; k++) {
          this.currentRecord.attackIds[k] = in.readShort();
        }
        this.currentRecord.reward = in.readShort();
        this.currentRecord.stepIndex = in.readShort();
        this.currentRecord.budget = in.readShort();
        this.currentRecord.stage = in.readShort();
        this.currentRecord.subStage = in.readByte();
        this.currentRecord.title = in.readUTF();
        this.currentRecord.cost = in.readByte();
        // Rank, description and the third list each start with a one-byte count; rank and
        // description keep only the last value read, a count of zero leaves them unchanged, and
        // the third list is read only to move past its shorts.
        int rankCount = in.readByte();
        for (int k = 0; k < rankCount; k++) {
          this.currentRecord.rank = in.readShort();
        }
        int descriptionCount = in.readByte();
        for (int k = 0; k < descriptionCount; k++) {
          this.currentRecord.description = in.readUTF();
        }
        int skippedCount = in.readByte();
        for (int k = 0; k < skippedCount; k++) {
          in.readShort();
        }
        // The key is a Short, so lookups must use a Short too; a later record with the same typeId
        // replaces the earlier one.
        this.entries.put(new Short(this.currentRecord.typeId), this.currentRecord);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    try
    {
      // Runs after success or failure alike; the data stream is closed before the index stream,
      // and any error while closing is ignored.
      in.close();
      indexReader.close();
    }
    catch (Exception e) {}
  }
}
