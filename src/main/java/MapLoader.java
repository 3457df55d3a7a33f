/*
 * Loads one map record from a packed resource, found by id through an index file, and applies it
 * to shared character tables. It then builds a renderer and a flat cell grid from the layer the
 * record names. Construction runs loadMap, builds the renderer and cell grid, registers ids 0 to
 * 11 by type id, and prunes characterTable down to the ids queued while reading. reload repeats a
 * subset of those steps, chosen by the loadMode and formatVersion that the previous record stored.
 * pendingIds is the shared queue: readMapData and readMapDataAlt fill it, and pruneEntries
 * consumes and empties it.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class MapLoader {
  public short mapId;
  public short levelId;
  /**
   * Overwritten by each record. When loadMap runs, 1 selects readMapData and any other value
   * selects readMapDataAlt.
   */
  public byte formatVersion = 1;
  /**
   * Overwritten by each record; reload acts on 0 and 1 and does nothing for any other value.
   */
  public byte loadMode = 1;
  public short offsetX;
  public short offsetY;
  public short[] extraIds;
  /**
   * Keeps its previous value when a record stores zero or a negative limit.
   */
  public int limit;
  public int mapIndex;
  public short stageType;
  public short[] activeIds;
  public short[] textIds;
  public String[] texts;
  public short[] altTextIds;
  public String[] altTexts;
  /**
   * One row per portal: column, row, a value not used in this class, and the link target that
   * buildCellGrid copies into cellLinks.
   */
  public int[][] portals;
  /**
   * Marker cells flattened row by row, so index = row * width + column.
   */
  public int[] cellTiles;
  /**
   * Same indexing as cellTiles; -1 where no portal target applies.
   */
  public int[] cellLinks;
  public MapRenderer renderer;
  public DataTableLoader characterTable;
  /**
   * Maps slot numbers, counted from 0 in the order readMapData meets type-0 entries, to the shared
   * Character objects; readMapDataAlt walks the same slots.
   */
  public Hashtable entriesByIndex;
  public SkillLoader skillTable;
  public AttackTable attackTable;
  /**
   * Filled only in initialize, for ids 0 to 11, keyed by each entry's typeId rather than by the
   * lookup id.
   */
  public Hashtable entriesById;
  public ToolTable toolTable;
  public Character entry;
  public Character lastEntry;
  public int entryCount;
  /**
   * Ids to keep on the next pruneEntries call. Duplicates do not matter, since the vector is only
   * searched with contains.
   */
  public Vector pendingIds = new Vector();
  public InputStream input;

  public MapLoader(int mapId) {
    this.mapId = (short)mapId;
    this.characterTable = new DataTableLoader();
    this.entriesByIndex = new Hashtable();
    this.skillTable = new SkillLoader();
    this.attackTable = new AttackTable();
    this.entryCount = 0;
    this.entriesById = new Hashtable();
    this.toolTable = new ToolTable();
    // Must run last, after every table and hashtable above exists, because loading fills
    // characterTable and entriesByIndex.
    this.initialize();
  }

  private void initialize() {
    this.formatVersion = 1;
    this.loadMode = 1;
    this.loadMap(this.mapId);
    // Must follow loadMap, since mapIndex comes from the record just read.
    this.renderer = new MapRenderer(Resource.getLayer(this.mapIndex));
    // buildCellGrid reads renderer.map, so the renderer has to exist first.
    this.buildCellGrid();

    // Ids 0 to 11 must already be present in characterTable, otherwise entry is null and reading
    // typeId throws.
    for(int i = 0; i < 12; ++i) {
      this.entry = (Character)this.characterTable.entries.get(new Short(Short.parseShort(i + "")));
      this.entriesById.put(new Short(this.entry.typeId), this.entry);
    }

    // Runs after loading so the ids that readMapData queued survive the prune.
    this.pruneEntries();
    this.lastEntry = null;
  }

  /**
   * Requires a renderer and a portals array from a loaded record. A portal at column x, row y
   * links the cell one row below it. With a width of 20, portal (3, 4) matches index 3 + 5 * 20 =
   * 103, which is row 5, column 3. When several portals match one cell, the last in the array
   * wins.
   */
  public final void buildCellGrid() {
    this.cellTiles = new int[this.renderer.map.marker.cells.length * this.renderer.map.marker.cells[0].length];

    int index;
    for(index = 0; index < this.renderer.map.marker.cells.length * this.renderer.map.marker.cells[0].length; ++index) {
      // Row-major copy: with 20 columns, index 25 reads cells[1][5].
      this.cellTiles[index] = this.renderer.map.marker.cells[index / this.renderer.map.marker.cells[0].length][index % this.renderer.map.marker.cells[0].length];
    }

    this.cellLinks = new int[this.renderer.map.marker.cells.length * this.renderer.map.marker.cells[0].length];

    for(index = 0; index < this.renderer.map.marker.cells.length * this.renderer.map.marker.cells[0].length; ++index) {
      // -1 marks a cell without a portal link.
      this.cellLinks[index] = -1;
    }

    // Cells that are not blocked take the target of the portal placed on them.
    for(index = 0; index < this.renderer.map.marker.cells.length * this.renderer.map.marker.cells[0].length; ++index) {
      if (this.cellTiles[index] != 1) {
        for(int portal = 0; portal < this.portals.length; ++portal) {
          if (index == this.portals[portal][0] + (this.portals[portal][1] + 1) * this.renderer.map.marker.cells[0].length) {
            this.cellLinks[index] = this.portals[portal][3];
          }
        }
      }
    }

  }

  /**
   * Acts on the loadMode and formatVersion left by the previous record. With loadMode 0 and
   * version 0, it reads onto the existing slots without clearing or pruning, so ids it queues wait
   * for the next pruneEntries call. With loadMode 0 and another version, it rebuilds the tables
   * and prunes but keeps the renderer and cell grid. With loadMode 1, it rebuilds everything. A
   * negative mapId, or any other loadMode, leaves all state as it is.
   */
  public final void reload() {
    if (this.loadMode == 0 && this.mapId >= 0) {
      if (this.formatVersion == 0) {
        this.loadMap(this.mapId);
      } else {
        this.entriesByIndex = new Hashtable();
        this.characterTable = new DataTableLoader();
        this.loadMap(this.mapId);
        this.pruneEntries();
      }
    } else if (this.loadMode == 1 && this.mapId >= 0) {
      this.entriesByIndex = new Hashtable();
      this.characterTable = new DataTableLoader();
      this.loadMap(this.mapId);
      this.renderer = new MapRenderer(Resource.getLayer(this.mapIndex));
      this.pruneEntries();
      this.buildCellGrid();
    }

  }

  /**
   * Removes every characterTable entry whose id was not queued, then empties the queue, so each load
   * starts with a fresh set of queued ids.
   */
  public final void pruneEntries() {
    // Id 96 and ids 0 to 11 are always kept, alongside whatever the last read queued.
    this.pendingIds.addElement(new Short(Short.parseShort("96")));

    for(int i = 0; i < 12; ++i) {
      this.pendingIds.addElement(new Short(Short.parseShort("" + i)));
    }

    Enumeration keys = this.characterTable.entries.keys();

    while(keys.hasMoreElements()) {
      short key = (Short)keys.nextElement();
      if (!this.pendingIds.contains(new Short(key))) {
        this.characterTable.entries.remove(new Short(key));
      }
    }

    this.pendingIds.removeAllElements();
  }

  /**
   * The index file holds a short count, then that many records of a short id and an int byte
   * offset into mapInfo.sc. The first matching id wins; if none matches, nothing is read and every
   * field keeps its value. The parser is picked by formatVersion as it stands before the read, and
   * the record then overwrites that field. Read errors are printed and swallowed, so callers carry
   * on with partly updated state.
   */
  private void loadMap(int id) {
    InputStream dataResource = this.getClass().getResourceAsStream("/mapInfo.sc");
    DataInputStream dataStream = new DataInputStream(dataResource);
    InputStream indexResource = this.getClass().getResourceAsStream("/mapInfo.sc.idx");
    DataInputStream indexStream = new DataInputStream(indexResource);

    try {
      int offset = -1;
      short count = indexStream.readShort();

      for(int i = 0; i < count; ++i) {
        short entryId = indexStream.readShort();
        int entryOffset = indexStream.readInt();
        if (entryId == id) {
          offset = entryOffset;
          break;
        }
      }

      if (offset != -1) {
        // The offset counts from the start of the data file, so one skip on the freshly opened
        // stream reaches the record.
        dataStream.skipBytes(offset);
        if (this.formatVersion == 1) {
          this.readMapData(dataStream);
        } else {
          this.readMapDataAlt(dataStream);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        dataStream.close();
        if (dataResource != null) {
          dataResource.close();
        }

        indexStream.close();
        if (indexResource != null) {
          indexResource.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

    }

  }

  /**
   * Reads one record in the full layout, field by field in file order, so every read must match
   * the layout or all later fields go wrong. Counts are signed bytes, so a list holds at most 127
   * items. Fields set before an exception keep their new values; later ones keep the old.
   */
  private void readMapData(DataInputStream stream) {
    try {
      this.entryCount = 0;
      this.levelId = stream.readShort();
      this.offsetX = stream.readByte();
      this.offsetY = stream.readByte();
      // mapId, formatVersion and loadMode are replaced by the record's own values, which later
      // reload calls act on.
      this.mapId = stream.readShort();
      this.formatVersion = stream.readByte();
      this.loadMode = stream.readByte();

      byte extraCount = stream.readByte();
      this.extraIds = new short[extraCount];
      for(int i = 0; i < extraCount; ++i) {
        this.extraIds[i] = stream.readShort();
      }

      short limitValue = stream.readShort();
      if (limitValue > 0) {
        this.limit = limitValue;
      }

      this.mapIndex = stream.readShort();
      this.stageType = stream.readByte();
      byte activeCount = stream.readByte();
      this.activeIds = new short[activeCount];

      for(int i = 0; i < activeCount; ++i) {
        this.activeIds[i] = stream.readShort();
        // Negative active ids are stored but not queued, so they protect nothing from pruning.
        if (this.activeIds[i] >= 0) {
          this.pendingIds.addElement(new Short(this.activeIds[i]));
        }
      }

      byte sectionCount = stream.readByte();
      byte count;
      for(int section = 0; section < sectionCount; ++section) {
        // Sections are matched by tag. An unknown tag reads no payload, so the byte after it is
        // taken as the next tag.
        switch (stream.readByte()) {
          case 0:
            count = stream.readByte();

            for(int i = 0; i < count; ++i) {
              short typeId = stream.readShort();
              // Every id in this section must already be in characterTable; a missing id gives a null
              // entry and stops the parse.
              this.lastEntry = (Character)this.characterTable.entries.get(new Short(typeId));
              this.lastEntry.remaining = stream.readByte();
              // slotIndex and the entriesByIndex key both come from entryCount, which restarts at
              // 0 for each record.
              this.lastEntry.slotIndex = this.entryCount;
              this.entriesByIndex.put(new Integer(this.entryCount), this.lastEntry);
              this.pendingIds.addElement(new Short(this.lastEntry.typeId));
              ++this.entryCount;
            }
            break;
          case 1:
            count = stream.readByte();

            for(int i = 0; i < count; ++i) {
              // Section 1 also looks its entries up by id in characterTable, so each id must be
              // present there.
              this.lastEntry = (Character)this.characterTable.entries.get(new Short(stream.readShort()));
              short lastSeconds = stream.readShort();
              // Stored in seconds, kept in milliseconds: 12 becomes 12000. endSeconds and
              // pauseSeconds come from signed bytes, so they range from -128 to 127 seconds.
              this.lastEntry.lastTime = lastSeconds * 1000;
              short endSeconds = stream.readByte();
              this.lastEntry.endTime = endSeconds * 1000;
              byte pauseSeconds = stream.readByte();
              this.lastEntry.pauseTime = pauseSeconds * 1000;
              this.lastEntry.comboCount = stream.readByte();
              this.lastEntry.maxCombo = this.lastEntry.comboCount;
              // With bonusLevel 2 and remaining 20, an entry whose stage is not 1 gets two more
              // combos and remaining 26, capped to 25, and maxCombo follows the raised comboCount.
              // Star, exp (+10) and hp (+40) rise for every entry, whatever its stage.
              if (GameScreen.bonusActive) {
                if (this.lastEntry.stage != 1) {
                  this.lastEntry.comboCount += GameScreen.bonusLevel;
                  this.lastEntry.remaining += GameScreen.bonusLevel * 3;
                  if (this.lastEntry.remaining > 25) {
                    this.lastEntry.remaining = 25;
                  }

                  this.lastEntry.maxCombo = this.lastEntry.comboCount;
                }

                this.lastEntry.star += GameScreen.bonusLevel;
                this.lastEntry.exp += 5 * GameScreen.bonusLevel;
                this.lastEntry.hp += 20 * GameScreen.bonusLevel;
              }
            }
            break;
          // Sections 2, 3 and 4 are read only to advance past their bytes.
          case 2:
            count = stream.readByte();

            for(int i = 0; i < count; ++i) {
              stream.readByte();
              stream.readByte();
              stream.readShort();
            }
            break;
          case 3:
            count = stream.readByte();

            for(int i = 0; i < count; ++i) {
              stream.readByte();
            }
            break;
          case 4:
            count = stream.readByte();

            for(int i = 0; i < count; ++i) {
              stream.readByte();
              stream.readByte();
            }
            break;
          case 5:
            count = stream.readByte();
            // Replaced only when a type-5 section appears; otherwise the previous record's portals
            // stay.
            this.portals = new int[count][4];

            for(int i = 0; i < count; ++i) {
              this.portals[i][0] = stream.readByte();
              this.portals[i][1] = stream.readByte();
              this.portals[i][2] = stream.readShort();
              this.portals[i][3] = stream.readShort();
            }
            break;
          default:
            break;
        }
      }

      // These sections are consumed without keeping anything; only tag 0 carries a payload, as
      // pairs of bytes.
      byte skippedSectionCount = stream.readByte();

      for(int section = 0; section < skippedSectionCount; ++section) {
        switch (stream.readByte()) {
          case 0:
            count = stream.readByte();

            for(int i = 0; i < count; ++i) {
              stream.readByte();
              stream.readByte();
            }
            break;
          default:
            break;
        }
      }

      byte textSectionCount = stream.readByte();

      for(int section = 0; section < textSectionCount; ++section) {
        switch (stream.readByte()) {
          case 0:
            count = stream.readByte();
            // The text arrays are replaced only when their section is present in the record.
            this.textIds = new short[count];
            this.texts = new String[count];

            for(int i = 0; i < count; ++i) {
              this.textIds[i] = stream.readShort();
              // readUTF takes a two-byte length followed by modified UTF-8 text.
              this.texts[i] = stream.readUTF();
            }
            break;
          case 1:
            count = stream.readByte();
            this.altTextIds = new short[count];
            this.altTexts = new String[count];

            for(int i = 0; i < count; ++i) {
              this.altTextIds[i] = stream.readShort();
              this.altTexts[i] = stream.readUTF();
            }
            break;
          default:
            break;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Reads the same layout as readMapData but keeps less: extra ids, limit, section 1 and portals
   * are skipped. Type-0 entries are applied, in order, to the slots an earlier readMapData
   * numbered, adding the stored amount to remaining instead of replacing it. So this record must
   * not list more type-0 entries than that earlier read did. The bonus here lifts only remaining,
   * capped at 25, for entries whose stage is not 1.
   */
  private void readMapDataAlt(DataInputStream stream) {
    try {
      this.entryCount = 0;
      this.levelId = stream.readShort();
      this.offsetX = stream.readByte();
      this.offsetY = stream.readByte();
      // mapId, formatVersion and loadMode are replaced here as well, steering the next reload.
      this.mapId = stream.readShort();
      this.formatVersion = stream.readByte();
      this.loadMode = stream.readByte();

      byte extraCount = stream.readByte();
      for(int i = 0; i < extraCount; ++i) {
        stream.readShort();
      }

      stream.readShort();
      this.mapIndex = stream.readShort();
      this.stageType = stream.readByte();
      byte activeCount = stream.readByte();
      this.activeIds = new short[activeCount];

      for(int i = 0; i < activeCount; ++i) {
        this.activeIds[i] = stream.readShort();
        if (this.activeIds[i] >= 0) {
          this.pendingIds.addElement(new Short(this.activeIds[i]));
        }
      }

      byte sectionCount = stream.readByte();
      byte count;
      for(int section = 0; section < sectionCount; ++section) {
        switch (stream.readByte()) {
          case 0:
            count = stream.readByte();

            for(int i = 0; i < count; ++i) {
              // The stored type id is skipped; slot order alone picks the entry.
              stream.readShort();
              this.lastEntry = (Character)this.entriesByIndex.get(new Integer(this.entryCount));
              this.lastEntry.remaining += stream.readByte();
              ++this.entryCount;
              if (GameScreen.bonusActive && this.lastEntry.stage != 1) {
                this.lastEntry.remaining += GameScreen.bonusLevel * 3;
                if (this.lastEntry.remaining > 25) {
                  this.lastEntry.remaining = 25;
                }
              }
            }
            break;
          case 1:
            count = stream.readByte();

            for(int i = 0; i < count; ++i) {
              stream.readShort();
              stream.readShort();
              stream.readByte();
              stream.readByte();
              stream.readByte();
            }
            break;
          case 2:
            count = stream.readByte();

            for(int i = 0; i < count; ++i) {
              stream.readByte();
              stream.readByte();
              stream.readShort();
            }
            break;
          case 3:
            count = stream.readByte();

            for(int i = 0; i < count; ++i) {
              stream.readByte();
            }
            break;
          case 4:
            count = stream.readByte();

            for(int i = 0; i < count; ++i) {
              stream.readByte();
              stream.readByte();
            }
            break;
          case 5:
            count = stream.readByte();

            for(int i = 0; i < count; ++i) {
              stream.readByte();
              stream.readByte();
              stream.readShort();
              stream.readShort();
            }
            break;
          default:
            break;
        }
      }

      byte skippedSectionCount = stream.readByte();

      for(int section = 0; section < skippedSectionCount; ++section) {
        switch (stream.readByte()) {
          case 0:
            count = stream.readByte();

            for(int i = 0; i < count; ++i) {
              stream.readByte();
              stream.readByte();
            }
            break;
          default:
            break;
        }
      }

      byte textSectionCount = stream.readByte();

      for(int section = 0; section < textSectionCount; ++section) {
        switch (stream.readByte()) {
          case 0:
            count = stream.readByte();
            this.textIds = new short[count];
            this.texts = new String[count];

            for(int i = 0; i < count; ++i) {
              this.textIds[i] = stream.readShort();
              this.texts[i] = stream.readUTF();
            }
            break;
          case 1:
            count = stream.readByte();
            this.altTextIds = new short[count];
            this.altTexts = new String[count];

            for(int i = 0; i < count; ++i) {
              this.altTextIds[i] = stream.readShort();
              this.altTexts[i] = stream.readUTF();
            }
            break;
          default:
            break;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        stream.close();
        this.input.close();
      } catch (Exception e) {
      }

    }

  }
}
