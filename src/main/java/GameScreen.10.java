import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends ScreenBase
{
    public int nextPhase;
    public DialogBox dialog2;
    public Background background;
    public static final short[] iconIds = {
        76, 77, 78, 1309, 1310, 1311, 1312, 1313,
        1314, 1315
    };
    public static final short[] costIcons = {
        3080, 3083, 3086, 3081, 3082, 3084, 3085, 3087,
        3088, 3089
    };
    public static final short[] helpIds = {
        2815, 2816, 2817, 2818, 2819, 2820, 2821, 2822,
        2823, 2824, 2825, 2826
    };
    public static final short bonus[] = {
        1354, 1355, 1356, 1357
    };
    public static final short[] codes;
    public Enumeration keyEnum;
    public Enumeration bodyKeys;
    public Enumeration elementEnum;
    public Hashtable activeSlots;
    public int count;
    public Unit currentUnit2;
    public Sprite currentSprite2;
    public Vector unitOrder = new Vector();
    public int hpLeft;
    public int combo;
    public int expGain;
    public int comboCount = 0;
    public String lastSceneName = "null";
    public int rank = 0;
    public Vector damageLog = new Vector();
    public Vector historyQueue = new Vector();
    public Sprite lastView;
    public boolean soundOn = true;
    public int keyRepeat = 0;
    public boolean busy = false;
    public long startTime = 0L;
    public long elapsedTime;
    public boolean allCleared = false;
    public boolean woman[] = {
        false, false
    };
    public byte difficulty = 1;
    public short levelId;
    public Sprite[] actors;
    public boolean activeFlags[];
    public boolean exitRequested = false;
    public boolean finished;
    public boolean loaded = false;
    public String labels2[];
    public int playerScores[];
    public byte playerLevels[];
    private RecordStore recordStore;
    public RecordStorage settings;
    public String channelCode;
    public static boolean hasFreeSms;
    public static byte sendCount;
    public static byte freeCount;
    public static byte sentCount;
    public static int langIndex;
    public static String freeCode;
    public static String freePort;
    public static String nameC;
    public static String nameD;
    public static String nameE;

    private int readSlotOne()
    {
        return readInt(1);
    }

    private void markSlotTwo()
    {
        setRecord(2, 1);
    }

    private int readSlotTwo()
    {
        return readInt(2);
    }

    // Ids 9 to 11 of the slots whose flag record (3 to 5) is set, or null if none is.
    private short[] getActiveSlots()
    {
        int slots = 0;
        for (int i = 0; i < 3; i++)
        {
            if (readInt(i + 3) > 0)
            {
                slots++;
            }
        }

        if (slots > 0)
        {
            short array[] = new short[slots];
            int index = 0;
            for (int i = 0; i < 3; i++)
            {
                if (readInt(i + 3) > 0)
                {
                    array[index] = (short)(9 + i);
                    index++;
                }
            }

            return array;
        }
        return null;
    }

    // Ids 9 to 11 of the slots whose flag record (3 to 5) is clear, or null if none is.
    private short[] getInactiveSlots()
    {
        int slots = 0;
        for (int i = 0; i < 3; i++)
        {
            if (readInt(i + 3) == 0)
            {
                slots++;
            }
        }

        if (slots > 0)
        {
            short array[] = new short[slots];
            int index = 0;
            for (int i = 0; i < 3; i++)
            {
                if (readInt(i + 3) == 0)
                {
                    array[index] = (short)(9 + i);
                    index++;
                }
            }

            return array;
        }
        return null;
    }

    /**
     * Maps slot ids 9 to 11 onto their flag records 3 to 5. For example, slot 10 maps to record 4.
     */
    private void markSlotUsed(int i)
    {
        int j = i - 6;
        setRecord(j, 1);
    }

    private void markFlagSix()
    {
        setRecord(6, 1);
    }

    private boolean isFlagSixClear()
    {
        int i = readInt(6);
        return i <= 0;
    }

    private void loadPlayerData()
    {
        for (int i = 7; i < 17; i++)
        {
            labels2[i - 7] = readString(i);
        }

        for (int j = 17; j < 27; j++)
        {
            playerScores[j - 17] = readInt(j);
        }

        for (int k = 27; k < 37; k++)
        {
            playerLevels[k - 27] = (byte)readInt(k);
        }

    }

    /**
     * Inserts comboCount into the ten-entry high score table, which is kept in descending order.
     * Starting at index 8, each lower score is pushed down one place and the new score moves up.
     * Example: scores 50,40,30 with comboCount 45 become 50,45,40,30. Entry 9 is overwritten, so
     * the lowest score drops out.
     */
    public final void addScore()
    {
        int i = 8;
        do
        {
            if (i < 0)
            {
                break;
            }
            // Stops once the score at i is at least as high as comboCount. Equal scores keep their
            // place ahead of the new one.
            if (comboCount <= playerScores[i])
            {
                saveAllRecords();
                return;
            }
            playerScores[i + 1] = playerScores[i];
            labels2[i + 1] = labels2[i];
            // The entry that moves down gets level 1 and the new entry gets level 0, so the level
            // array marks which entry was just added.
            playerLevels[i + 1] = 1;
            playerScores[i] = comboCount;
            labels2[i] = lastSceneName;
            playerLevels[i] = 0;
            i--;
        } while (true);
        // Reached when i falls below 0, meaning comboCount beat every stored score and now sits at
        // index 0.
        saveAllRecords();
    }

    private void saveAllRecords()
    {
        for (int i = 7; i < 17; i++)
        {
            updateString(i, labels2[i - 7]);
        }

        for (int j = 17; j < 27; j++)
        {
            setRecord(j, playerScores[j - 17]);
        }

        for (int k = 27; k < 37; k++)
        {
            setRecord(k, playerLevels[k - 27]);
        }

    }

    private int readCounter()
    {
        return readInt(38);
    }

    /**
     * Record 38 counts up to 9 at most. The method returns false, without writing, once the limit
     * is reached.
     */
    private boolean incrementCounter()
    {
        int i = readInt(38);
        if (i >= 9)
        {
            return false;
        } else
        {
            setRecord(38, i + 1);
            return true;
        }
    }

    private int readRecord(int i)
    {
        return readInt(i);
    }

    /**
     * Adds 5 to the int stored at record i each time it is called.
     */
    private void bumpRecord(int i)
    {
        int j = readInt(i) + 5;
        setRecord(i, j);
    }

    private void markFlagForty()
    {
        int i = readInt(40);
        if (i < 1)
        {
            setRecord(40, 1);
        }
    }

    private boolean isFlagFortyDone()
    {
        int i = readInt(40);
        return i >= 1;
    }

    private void markFlagFortyOne()
    {
        setRecord(41, 1);
    }

    // Each unit is stored as three shorts: slot, template id and progress.
    private void saveRecordList()
    {
        short data[] = new short[3 * activeSlots.size()];
        int index = 0;
        for (elementEnum = activeSlots.elements(); elementEnum.hasMoreElements();)
        {
            currentUnit2 = (Unit)elementEnum.nextElement();
            // The sprite's speed field holds the unit's slot. loadRecordList writes it back into
            // the same field.
            data[index] = (short)currentUnit2.getSprites()[0].speed;
            data[index + 1] = currentUnit2.templateId;
            data[index + 2] = (short)currentUnit2.progress;
            index += 3;
        }

        try
        {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            for (int i = 0; i < data.length; i++)
            {
                dataOutputStream.writeShort(data[i]);
            }

            dataOutputStream.flush();
            byte byteArray[] = byteArrayOutputStream.toByteArray();
            recordStore.setRecord(43, byteArray, 0, byteArray.length);
            byteArrayOutputStream.close();
            dataOutputStream.close();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Rebuilds activeSlots and unitOrder from record 43. Each unit takes 6 bytes, written by
     * saveRecordList as three big-endian shorts.
     */
    private void loadRecordList()
    {
        byte record[] = {
            0
        };
        // If getRecord fails, record stays as the one-byte default. That gives a data length of 0,
        // so the method returns early.
        short data[] = new short[0];
        try
        {
            record = recordStore.getRecord(43);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        try
        {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            data = new short[record.length / 2];
            // When no unit was saved, the method returns before activeSlots.clear(). In that case
            // the units already in memory are left as they are.
            if (data.length <= 1)
            {
                return;
            }
            for (int i = 0; i < data.length; i++)
            {
                data[i] = dataInputStream.readShort();
            }

            dataInputStream.close();
            byteArrayInputStream.close();
        }
        catch (Exception exception1)
        {
            exception1.printStackTrace();
        }
        activeSlots.clear();
        // Walks the data three shorts at a time. The order slot, template id, progress must match
        // saveRecordList.
        for (int j = 0; j < data.length; j += 3)
        {
            currentUnit2 = new Unit();
            currentUnit2 = ((Unit)Sprite.unitTemplates.get(new Short(Short.parseShort((new StringBuffer()).append(data[j + 1])
                    .append("").toString())))).cloneInto(currentUnit2);
            currentUnit2.expireTime = System.currentTimeMillis();
            currentSprite2 = currentUnit2.getSprites()[0];
            currentSprite2.speed = (byte)data[j];
            currentSprite2.setAction(0, -1);
            // Marks the restored unit's slot in the shared slot table. The slot value must
            // therefore be a valid index into Sprite.slotStates.
            Sprite.slotStates[currentSprite2.speed] = 2;
            currentUnit2.effects = new Effect[currentUnit2.effectIds.length];
            for (int k = 0; k < currentUnit2.effectIds.length; k++)
            {
                currentUnit2.effects[k] = new Effect();
                currentUnit2.effects[k] = ((Effect)Sprite.effectPool.table.get(new Short(currentUnit2.effectIds[k]))).copyInto(currentUnit2.effects[k]);
            }

            // Keep the unit order sorted by ascending slot.
            Integer integer = new Integer(currentSprite2.speed * 100);
            if (!unitOrder.isEmpty())
            {
                int l = 0;
                do
                {
                    if (l >= unitOrder.size())
                    {
                        break;
                    }
                    if (((Integer)unitOrder.elementAt(l)).intValue() > integer.intValue())
                    {
                        unitOrder.insertElementAt(integer, l);
                        break;
                    }
                    if (l + 1 == unitOrder.size())
                    {
                        unitOrder.addElement(integer);
                        break;
                    }
                    l++;
                } while (true);
            } else
            {
                unitOrder.addElement(integer);
            }
            // count goes up once per restored unit and is never reset here.
            count++;
            currentUnit2.progress = data[j + 2];
            // The unit is keyed by its slot as a Byte, parsed from the decimal text of the short.
            // A slot outside -128 to 127 would throw.
            activeSlots.put(new Byte(Byte.parseByte((new StringBuffer()).append(data[j]).append("").toString())), currentUnit2);
        }

    }

    /**
     * Zeroes records 42 to 47. This includes record 43, which then reads back as a single int
     * rather than unit data.
     */
    private void resetRecords()
    {
        for (int i = 42; i < 48; i++)
        {
            setRecord(i, 0);
        }

    }

    private void setSlotFortyFour(int i)
    {
        setRecord(44, i);
    }

    private int readSlotFortyFour()
    {
        return readInt(44);
    }

    /**
     * Negative values are ignored and leave record 45 as it was.
     */
    private void setSlotFortyFive(int i)
    {
        if (i >= 0)
        {
            setRecord(45, i);
        }
    }

    private int readSlotFortyFive()
    {
        return readInt(45);
    }

    /**
     * Record 47 holds exactly two raw bytes, not an int, so readInt must not be used on it.
     */
    private void writeRecordFortySeven(byte byte0, byte byte1)
    {
        byte data[] = new byte[2];
        data[0] = byte0;
        data[1] = byte1;
        try
        {
            recordStore.setRecord(47, data, 0, data.length);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private byte[] readRecordFortySeven()
    {
        byte result[] = null;
        try
        {
            result = recordStore.getRecord(47);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return result;
    }

    // Creates and fills records 1 to 47 when the store does not exist yet.
    public final void initNewSave()
    {
        // openStore fails only when the store does not exist yet, because it opens without the
        // create flag.
        if (!openStore("twelveGirls"))
        {
            createStore("twelveGirls");
            addEmptyRecord();
            setRecord(1, 0);
            for (int i = 2; i < 7; i++)
            {
                addEmptyRecord();
                setRecord(i, 0);
            }

            for (int j = 7; j < 17; j++)
            {
                addEmptyRecord();
                updateString(j, "player");
            }

            for (int k = 17; k < 27; k++)
            {
                addEmptyRecord();
                // New score records start from whatever playerScores already holds, so the array
                // must be allocated before this runs.
                setRecord(k, playerScores[k - 17]);
            }

            for (int l = 27; l < 37; l++)
            {
                addEmptyRecord();
                setRecord(l, 2);
            }

            addEmptyRecord();
            setRecord(37, 2);
            addEmptyRecord();
            setRecord(38, 0);
            addEmptyRecord();
            setRecord(39, 2);
            for (int i1 = 40; i1 < 48; i1++)
            {
                addEmptyRecord();
                setRecord(i1, 0);
            }

        } else
        {
            // The store already exists, so this call just reopens it with its existing records.
            createStore("twelveGirls");
        }
    }

    private boolean openStore(String s)
    {
        try
        {
            recordStore = RecordStore.openRecordStore(s, false);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            return false;
        }
        return true;
    }

    private void createStore(String s)
    {
        try
        {
            recordStore = RecordStore.openRecordStore(s, true);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private void closeStore()
    {
        try
        {
            recordStore.closeRecordStore();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Returns 0 when adding fails. Valid record ids are never 0.
     */
    private int addEmptyRecord()
    {
        byte data[] = {
            0
        };
        int record = 0;
        try
        {
            record = recordStore.addRecord(data, 0, data.length);
        }
        catch (Exception exception) { }
        return record;
    }

    private void updateString(int i, String s)
    {
        DataOutputStream dataOutputStream = null;
        try
        {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeUTF(s);
            byte byteArray[] = byteArrayOutputStream.toByteArray();
            try
            {
                recordStore.setRecord(i, byteArray, 0, byteArray.length);
            }
            catch (Exception exception1) { }
            byteArrayOutputStream.close();
            dataOutputStream.close();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Stores j as a 4-byte big-endian int, the only format readInt understands. Failures are
     * printed and otherwise ignored.
     */
    private void setRecord(int i, int j)
    {
        try
        {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(j);
            dataOutputStream.flush();
            byte byteArray[] = byteArrayOutputStream.toByteArray();
            recordStore.setRecord(i, byteArray, 0, byteArray.length);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Returns 0 when the record is missing, short or unreadable. Callers therefore cannot tell a
     * failure from a stored zero.
     */
    private int readInt(int i)
    {
        try
        {
            byte record[] = recordStore.getRecord(i);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            return dataInputStream.readInt();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns an empty string when the record cannot be read as UTF.
     */
    private String readString(int i)
    {
        String utfString = "";
        try
        {
            byte record[] = recordStore.getRecord(i);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            utfString = dataInputStream.readUTF();
            byteArrayInputStream.close();
            dataInputStream.close();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return utfString;
    }

    // Records from index 2 on each hold the SMS billing state of one item.
    public final void saveSmsRecord(String channel, int index)
    {
        if (!settings.open(channel))
        {
            settings.create(channel);
        }
        int i = 2;
        for (; ; i++)
        {
            byte record[] = settings.read(i);
            if (record == null)
            {
                break;
            }
            if (record != null)
            {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                try
                {
                    if (dataInputStream.readShort() == index)
                    {
                        // The layout is index, free flag, then, only when the flag is set, free
                        // count and two strings. After that come sent count, send count, an int
                        // and three strings. loadSmsRecord reads in this same order.
                        boolean flag = dataInputStream.readBoolean();
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                        dataOutputStream.writeShort(index);
                        dataOutputStream.writeBoolean(flag);
                        if (flag)
                        {
                            // Only the two counters are replaced with the current static values.
                            // Every other field is copied through unchanged from the old record.
                            dataInputStream.readByte();
                            dataOutputStream.writeByte(freeCount);
                            dataOutputStream.writeUTF(dataInputStream.readUTF());
                            dataOutputStream.writeUTF(dataInputStream.readUTF());
                        }
                        dataInputStream.readByte();
                        dataOutputStream.writeByte(sentCount);
                        dataOutputStream.writeByte(dataInputStream.readByte());
                        dataOutputStream.writeInt(dataInputStream.readInt());
                        dataOutputStream.writeUTF(dataInputStream.readUTF());
                        dataOutputStream.writeUTF(dataInputStream.readUTF());
                        dataOutputStream.writeUTF(dataInputStream.readUTF());
                        settings.write(i, byteArrayOutputStream.toByteArray());
                        try
                        {
                            dataInputStream.close();
                            dataOutputStream.close();
                        }
                        catch (IOException ioexception)
                        {
                            ioexception.printStackTrace();
                        }
                        // Returns without closing settings, unlike the append path below.
                        return;
                    }
                }
                catch (IOException ioexception1)
                {
                    ioexception1.printStackTrace();
                }
                try
                {
                    dataInputStream.close();
                }
                catch (IOException ioexception2)
                {
                    ioexception2.printStackTrace();
                }
            }
        }

        ByteArrayOutputStream byteArrayOutputStream1 = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream1 = new DataOutputStream(byteArrayOutputStream1);
        try
        {
            dataOutputStream1.writeShort(index);
            if (hasFreeSms)
            {
                dataOutputStream1.writeBoolean(true);
                dataOutputStream1.writeByte(freeCount);
                dataOutputStream1.writeUTF(freeCode);
                dataOutputStream1.writeUTF(freePort);
            } else
            {
                dataOutputStream1.writeBoolean(false);
            }
            dataOutputStream1.writeByte(sentCount);
            dataOutputStream1.writeByte(sendCount);
            dataOutputStream1.writeInt(langIndex);
            dataOutputStream1.writeUTF(nameC);
            dataOutputStream1.writeUTF(nameD);
            dataOutputStream1.writeUTF(nameE);
            settings.write(i, byteArrayOutputStream1.toByteArray());
            dataOutputStream1.close();
        }
        catch (IOException ioexception3)
        {
            ioexception3.printStackTrace();
        }
        settings.close();
    }

    /**
     * Fills the static SMS fields from the matching record and returns true. When no record
     * matches, the statics are left untouched and false is returned.
     */
    public final boolean loadSmsRecord(String channel, int index)
    {
        boolean found;
label0:
        {
            found = false;
            if (!settings.open(channel))
            {
                settings.create(channel);
            }
            for (int i = 2; ; i++)
            {
                byte record[] = settings.read(i);
                if (record == null)
                {
                    break label0;
                }
                if (record != null)
                {
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                    DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                    try
                    {
                        if (dataInputStream.readShort() == index)
                        {
                            hasFreeSms = dataInputStream.readBoolean();
                            if (hasFreeSms)
                            {
                                freeCount = dataInputStream.readByte();
                                freeCode = dataInputStream.readUTF();
                                freePort = dataInputStream.readUTF();
                            }
                            sentCount = dataInputStream.readByte();
                            sendCount = dataInputStream.readByte();
                            langIndex = dataInputStream.readInt();
                            nameC = dataInputStream.readUTF();
                            nameD = dataInputStream.readUTF();
                            nameE = dataInputStream.readUTF();
                            found = true;
                            try
                            {
                                dataInputStream.close();
                            }
                            catch (IOException ioexception)
                            {
                                ioexception.printStackTrace();
                            }
                            break;
                        }
                    }
                    catch (IOException ioexception1)
                    {
                        ioexception1.printStackTrace();
                    }
                    try
                    {
                        dataInputStream.close();
                    }
                    catch (IOException ioexception2)
                    {
                        ioexception2.printStackTrace();
                    }
                }
            }

        }
        settings.close();
        return found;
    }

    // Removes the item's record and shifts the following records down by one.
    public final void deleteSmsRecord(String channel, int index)
    {
        if (!settings.open(channel))
        {
            settings.create(channel);
        }
        for (int i = 2; ; i++)
        {
            byte record[] = settings.read(i);
            if (record == null)
            {
                break;
            }
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            try
            {
                if (dataInputStream.readShort() == index)
                {
                    int j = i + 1;
                    for (; ; j++)
                    {
                        byte record2[] = settings.read(j);
                        if (record2 == null)
                        {
                            break;
                        }
                        settings.write(j - 1, record2);
                    }

                    settings.delete(j - 1);
                    try
                    {
                        dataInputStream.close();
                    }
                    catch (IOException ioexception)
                    {
                        ioexception.printStackTrace();
                    }
                    break;
                }
            }
            catch (IOException ioexception1)
            {
                ioexception1.printStackTrace();
            }
            try
            {
                dataInputStream.close();
            }
            catch (IOException ioexception2)
            {
                ioexception2.printStackTrace();
            }
        }

        settings.close();
    }

    // Loads or prepares the SMS billing state of the item and builds the purchase prompt.
    public final String buildPurchaseText(String itemName, short itemId, int cost)
    {
        StringBuffer sb = new StringBuffer();
        if (!loadSmsRecord(channelCode, itemId))
        {
            String code = null;
            // Only item ids 0 to 6 get a code. Any other id leaves code null, which the append
            // below writes as the text "null".
            switch (itemId)
            {
            case 0:
                code = "00";
                break;

            case 1:
                code = "01";
                break;

            case 2:
                code = "02";
                break;

            case 3:
                code = "03";
                break;

            case 4:
                code = "04";
                break;

            case 5:
                code = "05";
                break;

            case 6:
                code = "06";
                break;
            }
            hasFreeSms = false;
            freeCode = null;
            freeCount = 0;
            freePort = null;
            sentCount = 0;
            langIndex = 1;
            sendCount = (byte)(cost / langIndex);
            nameC = "10661098";
            nameD = (new StringBuffer()).append("X896").append("YOUR_APP_ID").append("108").append(code).toString();
        }
        // The header shows the total message count and the number of the next one. For example, 4
        // to send with 1 already sent gives "4-2".
        sb.append((new StringBuffer()).append("    ").append(sendCount).append("-").append(sentCount + 1).toString());
        sb.append("\n\u8D2D\u4E70");
        sb.append(itemName);
        sb.append("\uFF0C\u60A8\u9700\u8981\u82B1\u8D39");
        sb.append(cost);
        sb.append("\u5143\uFF08\u4E0D\u542B\u901A\u8BAF\u8D39\uFF09\uFF0C\u9700\u53D1\u9001");
        if (hasFreeSms)
        {
            sb.append("1");
            sb.append("\u6761\u514D\u8D39\u77ED\u4FE1\u548C");
        }
        sb.append(sendCount);
        sb.append("\u6761\u6536\u8D39\u77ED\u4FE1\uFF0C\u60A8\u5DF2\u7ECF\u53D1\u9001");
        // The free message counts toward the sent total only when the free flag is set.
        sb.append((hasFreeSms ? freeCount : 0) + sentCount);
        sb.append("\u6761\u77ED\u4FE1\u3002\u793A\u4F8B\u6E38\u620F\u5DE5\u4F5C\u5BA4\uFF0C\u5BA2\u670D\u7535\u8BDD\uFF1A0000-0000000 \n");
        if (hasFreeSms)
        {
            sb.append("\uFF0C\u7B2C\u4E00\u6761\u514D\u8D39\u77ED\u4FE1\u662F\u7528\u6765\u63A5\u6536\u514D\u8D39\u6E38\u620F\u4FE1\u606F\u3002");
        } else
        {
            sb.append("\u3002");
        }
        // Once at least one message has been sent, the first four characters of nameE are dropped
        // and the rest is appended after the prefix text.
        sb.append((sentCount != 0 ? (new StringBuffer()).append("\u6B22\u8FCE\u60A8\u7EE7\u7EED").append(nameE.substring(4)).toString() : nameE) + "\n");
        return sb.toString();
    }

}
