import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs one battle tick for the lane grid. A sprite's speed field is used throughout as a cell
 * index, so speed / cells[0].length is the row and speed % cells[0].length is the column.
 */
public final class GameScreen extends Scene {

    public int phase;

    public static short waveCount = 10;
    public static short waveId = 10;

    public static final short[] bonusIds = {1354, 1355, 1356, 1357};
    public static final short[] codes;

    public Enumeration keyEnum;
    public Enumeration bodyKeys;
    public Enumeration entryEnum;
    public Enumeration elementEnum;
    public Hashtable activeSlots; // All team members
    public Character currentUnit2;
    public AnimPlayer currentSprite2;
    public Hashtable pendingUnits; // Enemies on the field
    public Vector unitOrder = new Vector(); // Sorted keys of the units on the field
    public int pendingCount; // Number of enemies spawned
    public Character currentUnit;
    public AnimPlayer currentSprite;


    public Hashtable buildings; // Active projectiles and skill effects
    public int buildingCount;
    public Unit battleState;
    public AnimPlayer buildingSprite;
    public ResourceHeader effectView;
    public Vector activeEffects = new Vector(); // Running timed effects

    public MapLoader dialog2; // Battle data
    public MapRenderer background;
    public Vector deathMarks = new Vector();  // Death animations
    public AnimPlayer deathSprite;
    public Vector damageTexts = new Vector();  // Hit animations
    public AnimPlayer bossSlot;
    public Hashtable attachments = new Hashtable(); // Status icons by unit key
    public AnimPlayer attachSprite;
    public SafeRandom randomA; // Random number generator 1
    public SafeRandom randomB; // Random number generator 2
    public int lastIndex = -1;
    public static boolean bonusActive;
    public int budget;
    public AnimPlayer ballSprite;
    public AnimPlayer avatarSprite;
    public int level;
    public int combo; // Total damage dealt
    public int expGain; // Allies lost
    public Vector damageLog = new Vector(); // Damage numbers to show
    public int keyRepeat = 0;
    public boolean busy = false;
    public long startTime = 0L;
    public long elapsedTime; // Time of the last spawn

    public boolean allCleared = false;
    public boolean[] spawnFlags = {false, false};

    public final void updateBattle() {

        // Main characters (players)
        elementEnum = activeSlots.elements();
        while (elementEnum.hasMoreElements()) {
            currentUnit2 = (Character) elementEnum.nextElement();
            currentSprite2 = currentUnit2.getPlayers()[0];

            // Mode 2 is the attack animation. A shot is fired only once that animation has
            // finished, and then the ally goes back to mode 0 idle.
            if (currentSprite2.mode == 2 && !currentSprite2.playing) {
                battleState = new Unit();
                // Item 27 is the template for a basic shot. copyTo fills the new Unit, so the
                // template itself is never changed.
                battleState = ((Unit) dialog2.itemList.table.get(new Short(Short.parseShort("27")))).copyTo(battleState);
                battleState.dataA = new byte[1];
                battleState.dataB = new byte[1];
                battleState.dataA[0] = 1;
                battleState.dataB[0] = 100;
                buildingSprite = battleState.getPlayer();
                buildingSprite.speed = currentSprite2.speed;
                // state remembers the cell the shot started from. The range check later measures
                // the distance travelled from it.
                battleState.state = currentSprite2.speed;
                // subIndex is how many extra enemies the shot may pass through after the first
                // hit.
                battleState.subIndex = currentUnit2.cost;

                // Judgment of special attack through probability method
                if (currentUnit2.moveParams.length > 0) {
                    // Picks one of the ally's special moves at random. That move's size is its
                    // chance in percent, so a roll of 0..99 that is <= size attaches it as the
                    // shot's target effect.
                    short temp = currentUnit2.moveParams[randomA.nextBounded(currentUnit2.moveParams.length)];
                    int per = ((ResourceHeader) dialog2.registry.table.get(new Short(temp))).size;

                    if (randomA.nextBounded(100) <= per) {
                        battleState.target = temp;
                    }
                }

                // Damage from attack plus a random bonus
                battleState.value = battleState.value * currentUnit2.attack + currentUnit2.exp
                        + currentUnit2.exp * randomA.nextBounded(20) / 100;
                // A shot may travel valueTable[maxCooldown] - 1 cells before it expires, one less
                // than the ally's trigger range.
                battleState.level = Character.valueTable[currentUnit2.maxCooldown] - 1;
                buildingSprite.play(currentUnit2.subStage, -1);
                // buildingCount only grows, so each new projectile gets a fresh key, and the loops
                // below use it as an upper bound on how many entries to visit.
                buildings.put(new Integer(buildingCount), battleState);
                buildingCount++;
                currentSprite2.mode = 0;
                currentSprite2.play(0, -1);
            }
            keyEnum = pendingUnits.keys();
            for (int i = 0; i < pendingCount; i++) {
                if (!keyEnum.hasMoreElements()) {
                    break;
                }
                Integer key = (Integer) keyEnum.nextElement();
                currentUnit = (Character) pendingUnits.get(key);
                currentSprite = currentUnit.getPlayers()[0];

                // An ally triggers an attack only when an enemy is in its own cell or up to
                // valueTable[maxCooldown] cells to the right, and delayTable[defense] milliseconds
                // have passed since its last attack.
                if ((currentSprite2.speed + Character.valueTable[currentUnit2.maxCooldown])
                        >= currentSprite.speed
                        && currentSprite2.speed <= currentSprite.speed
                        && (System.currentTimeMillis() - currentUnit2.expireTime)
                        > Character.delayTable[currentUnit2.defense]) {
                    currentUnit2.expireTime = System.currentTimeMillis();
                    currentUnit2.getPlayers()[0].mode = 2;
                    currentUnit2.getPlayers()[0].play(
                            currentUnit2.getPlayers()[0].mode, 0);
                }
            }

            // A skill fires only when it is owned (usedFlags) and re-armed (readyFlags).
            // readyFlags is set back to true when its projectile hits or expires.
            for (int i = 0; i < currentUnit2.usedFlags.length; i++) {
                if (!currentUnit2.usedFlags[i]) {
                    continue;
                }
                if (!currentUnit2.readyFlags[i]) {
                    continue;
                }

                battleState = new Unit();
                battleState = currentUnit2.effects[i].copyTo(battleState);

                // The skill is skipped if its cost (kind) exceeds the current budget or its
                // cooldown (duration ms since timer) has not yet passed.
                if (budget < battleState.kind
                        || ((System.currentTimeMillis() - battleState.timer)
                        < battleState.duration)) {
                    continue;
                }

                // The timestamp goes on the stored effect rather than on the copy, so the cooldown
                // persists across ticks.
                currentUnit2.effects[i].timer = System.currentTimeMillis();
                buildingSprite = battleState.getPlayer();
                buildingSprite.speed = currentSprite2.speed;
                battleState.state = currentSprite2.speed;
                battleState.value = battleState.value * currentUnit2.attack + currentUnit2.exp;
                battleState.level = 10;
                // done together with rank = i lets the hit and expiry code find this slot and
                // re-arm readyFlags[i].
                battleState.done = true;
                currentUnit2.readyFlags[i] = false;
                battleState.rank = (short) i;
                buildingSprite.play(0, -1);
                buildings.put(new Integer(buildingCount), battleState);
                buildingCount++;
                // The cost is paid only after the skill is actually fired.
                budget -= battleState.kind;
            }

            if (currentSprite2 != null) {
                layoutSprite(currentSprite2);
                currentSprite2.updateAll();
            }
        }

        if (ballSprite != null) {
            ballSprite.updateAll();
        }

        if (avatarSprite != null) {
            avatarSprite.play(avatarSprite.mode, -1);
            layoutSprite(avatarSprite);
            avatarSprite.updateAll();
        }

        /* Enemy spawning */
        if (!spawnFlags[0] && keyRepeat > 0
                && (System.currentTimeMillis() - elapsedTime) >= 4000
                && pendingUnits.isEmpty() && !bonusActive) {
            elapsedTime = System.currentTimeMillis();
            keyRepeat--;

            ((Character) dialog2.spriteTable.table.get(new Short(Short.parseShort("96")))).comboCount = 1;
            ((Character) dialog2.spriteTable.table.get(new Short(Short.parseShort("96")))).remaining = 1;

            currentUnit = new Character();
            currentUnit = ((Character) dialog2.spriteTable.table.get(new Short(Short.parseShort("96")))).copyState(currentUnit);
            currentSprite = currentUnit.getPlayers()[0];

            currentUnit.slide = 20;
            // Spawn cell is the second-to-last column of row 3 + keyRepeat. Example: with 9
            // columns and keyRepeat 0, (4+0)*9 - 2 = 34, in row 3 (cells 27..35). The byte cast
            // wraps any index above 127.
            currentSprite.speed = (byte) ((4 + keyRepeat) * dialog2.renderer.map.layer.cells[0].length - 2);
            currentSprite.mode = 1;
            currentSprite.play(1, -1);
            // Stage-1 units have a second player that animates alongside the first. For the
            // others, image 2652 is reloaded instead.
            if (currentUnit.stage == 1) {
                currentUnit.getPlayers()[1].play(1, -1);
            } else {
                ResourceCache.reloadImage(2652);
            }

            // Unit keys are cell * 100 plus a counter, bumped until unused. This keeps keys from
            // one cell together, and up to 100 units fit in a cell before they collide with the
            // next cell's range.
            Integer key = new Integer(currentSprite.speed * 100);
            while (pendingUnits.containsKey(key)) {
                key = new Integer(key.intValue() + 1);
            }

            // price stores the key, truncated to short. It is used later to find the unit's status
            // icon and to record which units a projectile has already hit.
            currentUnit.price = key.shortValue();
            // Insertion keeps unitOrder sorted ascending: the new key goes before the first larger
            // one, or at the end.
            if (!unitOrder.isEmpty()) {
                for (int j = 0; j < unitOrder.size(); j++) {
                    if (((Integer) unitOrder.elementAt(j)).intValue() > key.intValue()) {
                        unitOrder.insertElementAt(key, j);
                        break;
                    } else if (j + 1 == unitOrder.size()) {
                        unitOrder.addElement(key);
                        break;
                    }
                }
            } else {
                unitOrder.addElement(key);
            }
            pendingUnits.put(key, currentUnit);
            pendingCount++;
            // level is decremented once per spawn, in this path and in the regular spawn path
            // below.
            level--;
        } else if ((!bonusActive && dialog2.entryCount > 0 && busy
                && (System.currentTimeMillis() - elapsedTime) >= 3000)
                || (bonusActive
                && (System.currentTimeMillis() - elapsedTime) >= 33000
                && dialog2.version == 4)
                || (bonusActive && dialog2.version != 4
                && (System.currentTimeMillis() - elapsedTime) >= 3000)) {

            for (int i = 0; i < dialog2.entryCount; i++) {
                // An entry spawns only while it has units remaining and a non-zero comboCount. Its
                // timer starts on the first tick it qualifies.
                if ((((Character) dialog2.entriesByIndex.get(new Integer(i))).remaining > 0)
                        && (((Character) dialog2.entriesByIndex.get(new Integer(i))).comboCount > 0)) {
                    if (((Character) dialog2.entriesByIndex.get(new Integer(i))).startTime <= 0) {
                        ((Character) dialog2.entriesByIndex.get(new Integer(i))).startTime = System.currentTimeMillis();
                    }
                    // The entry's next spawn is due once lastTime + elapsed ms have passed since
                    // startTime.
                    if ((System.currentTimeMillis() - ((Character) dialog2.entriesByIndex.get(new Integer(i))).startTime) >= (((Character) dialog2.entriesByIndex.get(new Integer(i))).lastTime + ((Character) dialog2.entriesByIndex.get(new Integer(i))).elapsed)) {
                        ((Character) dialog2.entriesByIndex.get(new Integer(i))).lastTime = 0;
                        ((Character) dialog2.entriesByIndex.get(new Integer(i))).elapsed = ((Character) dialog2.entriesByIndex.get(new Integer(i))).endTime + ((((Character) dialog2.entriesByIndex.get(new Integer(i))).pauseTime - ((Character) dialog2.entriesByIndex.get(new Integer(i))).endTime) * randomA.nextBounded(100) / 100);
                        ((Character) dialog2.entriesByIndex.get(new Integer(i))).startTime = System.currentTimeMillis();
                        currentUnit = new Character();

                        level--;

                        currentUnit = ((Character) dialog2.entriesByIndex.get(new Integer(i))).copyState(currentUnit);
                        currentSprite = currentUnit.getPlayers()[0];

                        currentUnit.slide = 20;
                        currentUnit.regenTime = System.currentTimeMillis();

                        // Pick a lane different from the previous one
                        int next;
                        if (dialog2.offsetX == 0) {
                            do {
                                next = randomB.nextBounded(2);
                            } while (next == lastIndex);
                            lastIndex = next;

                            // With offsetX 0 there are two lanes starting at row 5, with 1 three
                            // lanes from row 4, and otherwise five lanes from row 3. Each spawn
                            // lands in the second-to-last column.
                            currentSprite.speed = (byte) ((5 + lastIndex) * dialog2.renderer.map.layer.cells[0].length - 2);
                        } else if (dialog2.offsetX == 1) {
                            do {
                                next = randomB.nextBounded(3);
                            } while (next == lastIndex);
                            lastIndex = next;

                            currentSprite.speed = (byte) ((4 + lastIndex) * dialog2.renderer.map.layer.cells[0].length - 2);
                        } else if (dialog2.offsetX == 2) {
                            do {
                                next = randomB.nextBounded(5);
                            } while (next == lastIndex);
                            lastIndex = next;

                            currentSprite.speed = (byte) ((3 + lastIndex) * dialog2.renderer.map.layer.cells[0].length - 2);
                        } else {
                            do {
                                next = randomB.nextBounded(5);
                            } while (next == lastIndex);
                            lastIndex = next;

                            currentSprite.speed = (byte) ((3 + lastIndex) * dialog2.renderer.map.layer.cells[0].length - 2);
                        }

                        currentSprite.mode = 1;
                        currentSprite.play(1, -1);
                        if (currentUnit.stage == 1) {
                            currentUnit.getPlayers()[1].play(1, -1);
                        } else {
                            ResourceCache.reloadImage(2652);
                        }


                        Integer key = new Integer(currentSprite.speed * 100);
                        while (pendingUnits.containsKey(key)) {
                            key = new Integer(key.intValue() + 1);
                        }
                        currentUnit.price = key.shortValue();
                        if (!unitOrder.isEmpty()) {
                            for (int j = 0; j < unitOrder.size(); j++) {
                                if (((Integer) unitOrder.elementAt(j)).intValue() > key.intValue()) {
                                    unitOrder.insertElementAt(key, j);
                                    break;
                                } else {
                                    if (j + 1 == unitOrder.size()) {
                                        unitOrder.addElement(key);
                                        break;
                                    }
                                }
                            }
                        } else {
                            unitOrder.addElement(key);
                        }

                        pendingUnits.put(key, currentUnit);
                        pendingCount++;

                        // Stage-1 enemies get their own copies of their skill effects, so cooldown
                        // timers are kept per unit.
                        if (currentUnit.stage == 1) {
                            currentUnit.effects = new Unit[currentUnit.skillIds.length];
                            for (int j = 0; j < currentUnit.skillIds.length; j++) {
                                currentUnit.effects[j] = new Unit();
                                currentUnit.effects[j] = ((Unit) dialog2.itemList.table.get(new Short(currentUnit.skillIds[j]))).copyTo(currentUnit.effects[j]);
                            }
                        }

                        // An entry with fewer than 3 units remaining has comboCount set to 2,
                        // except when offsetX is 1.
                        if (((Character) dialog2.entriesByIndex.get(new Integer(i))).remaining < 3
                                && dialog2.offsetX != 1) {
                            ((Character) dialog2.entriesByIndex.get(new Integer(i))).comboCount = 2;
                        }


                    }
                }
            }
        }

        entryEnum = buildings.keys();
        for (int i = 0; i < buildingCount; i++) {
            if (!entryEnum.hasMoreElements()) {
                break;
            }
            Integer rank = (Integer) entryEnum.nextElement();
            battleState = (Unit) buildings.get(rank);
            buildingSprite = battleState.getPlayer();
            hitCheck:
            if (battleState.byteValue == 1
                    && !pendingUnits.isEmpty() && battleState.index != 1) {
                keyEnum = pendingUnits.keys();
                while (keyEnum.hasMoreElements()) {
                    Integer temp = (Integer) keyEnum.nextElement();
                    currentUnit = (Character) pendingUnits.get(temp);
                    currentSprite = currentUnit.getPlayers()[0];
                    // Ids 8 and 9 only hit enemies in the projectile's own row. All other area ids
                    // hit every enemy on the field.
                    if (battleState.id != 8 && battleState.id != 9
                            || buildingSprite.speed
                            / dialog2.renderer.map.layer.cells[0].length
                            == currentSprite.speed
                            / dialog2.renderer.map.layer.cells[0].length) {
                        // Each point of star removes 2 damage. Zero or negative damage is skipped
                        // here, but the death check still runs.
                        int real = battleState.value - currentUnit.star * 2;
                        if (real > 0) {
                            currentUnit.hp = currentUnit.hp - real;
                            combo += real;

                            damageLog.addElement(new int[]{currentUnit.getPlayers()[0].speed, real, 15});
                            bossSlot = new AnimPlayer(Resource.getAnimation(1492), 0, 0);
                            bossSlot.posX = currentSprite.posX - 15;
                            bossSlot.posY = currentSprite.posY;
                            bossSlot.speed = currentSprite.speed;
                            // A unit that has slid past its starting offset of 20 has its hit
                            // marker placed one cell back.
                            if (currentUnit.slide > 20) {
                                bossSlot.speed--;
                            }
                            bossSlot.play(0, 0);
                            damageTexts.addElement(bossSlot);
                        }
                        if (currentUnit.hp <= 0) {
                            deathSprite = new AnimPlayer(Resource.getAnimation(617), 0, 0);
                            deathSprite.posX = currentSprite.posX;
                            deathSprite.posY = currentSprite.posY;
                            deathSprite.play(0, 0);
                            deathMarks.addElement(deathSprite);

                            // A kill raises the spawning entry's comboCount, capped at the type's
                            // maxCombo.
                            if (currentUnit.slotIndex >= 0) {
                                ((Character) dialog2.entriesByIndex.get(new Integer(currentUnit.slotIndex))).comboCount++;
                                if (((Character) dialog2.entriesByIndex.get(new Integer(currentUnit.slotIndex))).comboCount > ((Character) dialog2.spriteTable.table.get(new Short(currentUnit.typeId))).maxCombo) {
                                    ((Character) dialog2.entriesByIndex.get(new Integer(currentUnit.slotIndex))).comboCount = ((Character) dialog2.spriteTable.table.get(new Short(currentUnit.typeId))).maxCombo;
                                }
                            }
                            if (attachments.containsKey(new Short(currentUnit.price))) {
                                attachments.remove(new Short(currentUnit.price));
                            }
                            // A killed enemy's posX is added to the budget as its reward.
                            budget += currentUnit.posX;
                            pendingUnits.remove(temp);
                            // The key must come out of both pendingUnits and unitOrder, so the two
                            // stay in step.
                            unitOrder.removeElement(temp);
                            if (currentUnit.stage == 1) {
                                currentSprite.animation.updateAll();
                            }
                            currentUnit = null;
                        }
                    }
                }

                buildingSprite.animation.updateAll();
                buildings.remove(rank);
                battleState = null;
            } else if (battleState.byteValue == 0 && battleState.index != 1) {
                keyEnum = pendingUnits.keys();
                while (true) {
                    if (!keyEnum.hasMoreElements()) {
                        break hitCheck;
                    }
                    Integer temp = (Integer) keyEnum.nextElement();
                    currentUnit = (Character) pendingUnits.get(temp);
                    currentSprite = currentUnit.getPlayers()[0];

                    // A direct shot hits an enemy in its own cell or up to two cells ahead, and
                    // never the same unit twice: items collects the price keys of units already
                    // struck.
                    if ((buildingSprite.speed + 1 == currentSprite.speed || buildingSprite.speed + 2 == currentSprite.speed || buildingSprite.speed == currentSprite.speed)
                            && !battleState.items.contains(new Short(currentUnit.price))) {
                        int s = battleState.value - currentUnit.star * 2;

                        // Here damage is floored at 0, so a hit is always logged, even a zero one.
                        if (s < 0) {
                            s = 0;
                        }
                        currentUnit.hp = currentUnit.hp - s;

                        combo += s;

                        damageLog.addElement(new int[]{currentUnit.getPlayers()[0].speed, s, 15});

                        // Target effects below 8 are applied only to a survivor. 2/4 queue a
                        // type-1 effect, 5/0/6 a type-2 effect, 1 a type-0 effect with an icon
                        // (once per unit, guarded by tier), 7 a hit of four times the value, and 3
                        // does nothing.
                        if (battleState.target >= 0) {
                            if (battleState.target < 8 && currentUnit.hp > 0) {
                                ResourceHeader data = (ResourceHeader) dialog2.registry.table.get(new Short(battleState.target));
                                effectView = data;

                                switch (battleState.target) {
                                    case 2:
                                    case 4:
                                        // Effect arrays hold [type, duration ms, amount, applied
                                        // flag, 10, start ms, selector]. A selector of 4 or more
                                        // is the key of the affected enemy.
                                        activeEffects.addElement(new long[]{1, data.timestamp, data.count, 0, 10, System.currentTimeMillis(), currentUnit.price});
                                        break;
                                    case 5:
                                    case 0:
                                    case 6:
                                        activeEffects.addElement(new long[]{2, data.timestamp, data.count, 0, 10, System.currentTimeMillis(), currentUnit.price});
                                        break;
                                    case 1:
                                        if (currentUnit.tier != 1) {
                                            currentUnit.tier = 1;
                                            activeEffects.addElement(new long[]{0, data.timestamp, 10, 0, 10, System.currentTimeMillis(), currentUnit.price});
                                            attachSprite = new AnimPlayer(Resource.getAnimation(3063), 0, 0, -1);
                                            attachSprite.posX = currentSprite.posX;
                                            attachSprite.posY = currentSprite.posY - 30;
                                            attachSprite.play(0, -1);
                                            attachments.put(new Short(currentUnit.price), attachSprite);
                                        }
                                        break;
                                    case 7:
                                        currentUnit.hp = currentUnit.hp - (s = 4 * battleState.value - currentUnit.star * 2);
                                        damageLog.addElement(new int[]{currentUnit.getPlayers()[0].speed, s, 15});
                                        combo += s;
                                        bossSlot = new AnimPlayer(Resource.getAnimation(1493), 0, 0);
                                        bossSlot.posX = currentSprite.posX - 15;
                                        bossSlot.posY = currentSprite.posY;
                                        bossSlot.speed = currentSprite.speed;
                                        if (currentUnit.slide > 20) {
                                            bossSlot.speed--;
                                        }
                                        bossSlot.play(0, 0);
                                        damageTexts.addElement(bossSlot);
                                        break;
                                    case 3:
                                        break;
                                }

                            }
                        }

                        bossSlot = new AnimPlayer(Resource.getAnimation(1492), 0, 0);
                        bossSlot.posX = currentSprite.posX - 15;
                        bossSlot.posY = currentSprite.posY;
                        bossSlot.play(0, 0);
                        bossSlot.speed = currentSprite.speed;
                        if (currentUnit.slide > 20) {
                            bossSlot.speed--;
                        }
                        damageTexts.addElement(bossSlot);

                        if (currentUnit.hp <= 0) { // Death check
                            deathSprite = new AnimPlayer(Resource.getAnimation(617), 0, 0);
                            deathSprite.posX = currentSprite.posX;
                            deathSprite.posY = currentSprite.posY;
                            deathSprite.play(0, 0);
                            deathMarks.addElement(deathSprite);
                            if (attachments.containsKey(new Short(currentUnit.price))) {
                                attachments.remove(new Short(currentUnit.price));
                            }

                            if (currentUnit.slotIndex >= 0) {
                                ((Character) dialog2.entriesByIndex.get(new Integer(currentUnit.slotIndex))).comboCount++;

                                if (((Character) dialog2.entriesByIndex.get(new Integer(currentUnit.slotIndex))).comboCount > ((Character) dialog2.spriteTable.table.get(new Short(currentUnit.typeId))).maxCombo) {
                                    ((Character) dialog2.entriesByIndex.get(new Integer(currentUnit.slotIndex))).comboCount = ((Character) dialog2.spriteTable.table.get(new Short(currentUnit.typeId))).maxCombo;
                                }
                            }

                            budget += currentUnit.posX;
                            pendingUnits.remove(temp);

                            unitOrder.removeElement(temp);
                            if (currentUnit.stage == 1) {
                                currentSprite.animation.updateAll();
                            }
                            currentUnit = null;
                        }
                        // A skill shot re-arms its owner's slot on its first hit, looking the
                        // owner up by the cell it was fired from.
                        if (battleState.rank >= 0) {
                            if (battleState.done) {
                                currentUnit2 = (Character) activeSlots.get(new Byte(battleState.state));
                                if (currentUnit2 != null) {
                                    currentUnit2.readyFlags[battleState.rank] = true;
                                }
                            }
                        }

                        // Pierce through to the next target
                        battleState.subIndex--;
                        if (battleState.subIndex < 0) {
                            break;
                        } else {
                            if (currentUnit != null) {
                                battleState.items.addElement(new Short(currentUnit.price));
                            }
                            // Each pierce keeps 35% of the damage, and 35% again if that falls
                            // below 35% of the template's base value. Example with base 100: 100
                            // -> 35, then 35 -> 12, and since 12 < 35 it drops further to 4.
                            battleState.value = (battleState.value * 35) / 100;
                            if (battleState.value < ((Unit) dialog2.itemList.table.get(new Short(battleState.id))).value * 35 / 100) {
                                battleState.value = (battleState.value * 35) / 100;
                            }
                        }
                    }
                }
                // The animation is not updated for basic shots (id 27) when they are removed.
                if (battleState.id != 27) {
                    buildingSprite.animation.updateAll();
                }
                buildings.remove(rank);

                battleState = null;

            } else if (battleState.index == 1) {
                switch (battleState.flag) {
                    case 1:
                    case 0:
                        // Flags 0/1 move left and strike the ally in the cell just behind them
                        // (cellLinks 2 marks an occupied ally cell). Flag 1 is removed on impact,
                        // while flag 0 continues.
                        if (battleState.count == 0 && dialog2.cellLinks[buildingSprite.speed - 1] == 2) {
                            currentUnit2 = (Character) activeSlots.get(new Byte(Byte.parseByte(buildingSprite.speed - 1 + "")));
                            int s = battleState.value - currentUnit2.star * 2;
                            if (s > 0) {
                                currentUnit2.hp = currentUnit2.hp - s;
                                damageLog.addElement(new int[]{currentUnit2.getPlayers()[0].speed, s, 15});
                                bossSlot = new AnimPlayer(Resource.getAnimation(1492), 0, 0);
                                bossSlot.posX = currentUnit2.getPlayers()[0].posX;
                                bossSlot.posY = currentUnit2.getPlayers()[0].posY;
                                bossSlot.play(0, 0);
                                bossSlot.speed = currentUnit2.getPlayers()[0].speed;
                                damageTexts.addElement(bossSlot);
                            }

                            if (currentUnit2.hp <= 0) {
                                deathSprite = new AnimPlayer(Resource.getAnimation(1672), 0, 0);
                                deathSprite.posX = currentUnit2.getPlayers()[0].posX;
                                deathSprite.posY = currentUnit2.getPlayers()[0].posY;
                                deathSprite.play(0, 0);
                                deathMarks.addElement(deathSprite);
                                activeSlots.remove(new Byte(Byte.parseByte(buildingSprite.speed - 1 + "")));
                                // Allies are stored in unitOrder under cell * 100, the same scheme
                                // used for enemy keys.
                                unitOrder.removeElement(new Integer(currentUnit2.getPlayers()[0].speed * 100));
                                dialog2.cellLinks[buildingSprite.speed - 1] = 0;
                                currentUnit2 = null;
                                expGain++;
                            }
                            if (battleState.flag == 1) {
                                buildingSprite.animation.updateAll();
                                buildings.remove(rank);
                                battleState = null;
                            }
                        }
                        break;
                    // Flag 2 strikes every occupied ally cell at once and is removed in the same
                    // tick.
                    case 2:
                        for (int j = 0; j < dialog2.cellLinks.length; j++) {
                            if (dialog2.cellLinks[j] == 2) {

                                currentUnit2 = (Character) activeSlots.get(new Byte(Byte.parseByte(j + "")));
                                currentSprite2 = currentUnit2.players[0];

                                int s = battleState.value - currentUnit2.star * 2;
                                if (s > 0) {
                                    currentUnit2.hp = currentUnit2.hp - s;
                                    damageLog.addElement(new int[]{currentUnit2.getPlayers()[0].speed, s, 15});
                                    bossSlot = new AnimPlayer(Resource.getAnimation(1492), 0, 0);
                                    bossSlot.posX = currentUnit2.getPlayers()[0].posX;
                                    bossSlot.posY = currentUnit2.getPlayers()[0].posY;
                                    bossSlot.speed = currentUnit2.getPlayers()[0].speed;
                                    bossSlot.play(0, 0);
                                    damageTexts.addElement(bossSlot);
                                }
                                if (currentUnit2.hp <= 0) {
                                    deathSprite = new AnimPlayer(Resource.getAnimation(1672), 0, 0);
                                    deathSprite.posX = currentUnit2.getPlayers()[0].posX;
                                    deathSprite.posY = currentUnit2.getPlayers()[0].posY;
                                    deathSprite.play(0, 0);
                                    deathMarks.addElement(deathSprite);

                                    dialog2.cellLinks[currentSprite2.speed] = 0;
                                    activeSlots.remove(new Byte(currentSprite2.speed));
                                    unitOrder.removeElement(new Integer(currentUnit2.getPlayers()[0].speed * 100));
                                    currentUnit2 = null;
                                    expGain++;
                                }
                            }
                        }
                        buildingSprite.animation.updateAll();
                        buildings.remove(rank);
                        battleState = null;
                        break;
                    // Flag 3 only plays an animation and is removed when it ends.
                    case 3:
                        if (!buildingSprite.playing) {
                            buildingSprite.animation.updateAll();
                            buildings.remove(rank);
                            battleState = null;
                        }
                        break;
                    // Flag 4 waits for its animation, then strikes every ally in the projectile's
                    // row.
                    case 4:
                        if (!buildingSprite.playing) {
                            for (int j = 0; j < dialog2.cellLinks.length; j++) {
                                if (j / dialog2.renderer.map.layer.cells[0].length
                                        == buildingSprite.speed / dialog2.renderer.map.layer.cells[0].length
                                        && dialog2.cellLinks[j] == 2) {

                                    currentUnit2 = (Character) activeSlots.get(new Byte(Byte.parseByte(j + "")));
                                    currentSprite2 = currentUnit2.players[0];
                                    int s = battleState.value - currentUnit2.star * 2;

                                    if (s > 0) {
                                        currentUnit2.hp = currentUnit2.hp - s;
                                        damageLog.addElement(new int[]{currentUnit2.getPlayers()[0].speed, s, 15});
                                        bossSlot = new AnimPlayer(Resource.getAnimation(1492), 0, 0);
                                        bossSlot.posX = currentUnit2.getPlayers()[0].posX;
                                        bossSlot.posY = currentUnit2.getPlayers()[0].posY;
                                        bossSlot.speed = currentUnit2.getPlayers()[0].speed;
                                        bossSlot.play(0, 0);
                                        damageTexts.addElement(bossSlot);
                                    }

                                    if (currentUnit2.hp <= 0) {
                                        deathSprite = new AnimPlayer(Resource.getAnimation(1672), 0, 0);
                                        deathSprite.posX = currentUnit2.getPlayers()[0].posX;
                                        deathSprite.posY = currentUnit2.getPlayers()[0].posY;
                                        deathSprite.play(0, 0);
                                        deathMarks.addElement(deathSprite);

                                        dialog2.cellLinks[currentSprite2.speed] = 0;
                                        activeSlots.remove(new Byte(currentSprite2.speed));
                                        unitOrder.removeElement(new Integer(currentUnit2.getPlayers()[0].speed * 100));
                                        currentUnit2 = null;
                                        expGain++;

                                    }
                                }
                            }
                            buildingSprite.animation.updateAll();
                            buildings.remove(rank);
                            battleState = null;
                        }
                        break;
                }
                // A removed projectile ends the whole loop for this tick. The remaining entries
                // are handled on later ticks.
                if (battleState == null) {
                    break;
                }
            }
            if (battleState != null
                    && battleState.byteValue == 0
                    && battleState.index != 1) {
                // Shots move 6 pixels per tick. After a full cellWidth they step one cell right.
                // In the last column they are held at a 40-pixel offset instead.
                battleState.count += 6;

                if (battleState.count >= dialog2.renderer.map.layer.cellWidth) {
                    if (buildingSprite.speed
                            % dialog2.renderer.map.layer.cells[0].length
                            == dialog2.renderer.map.layer.cells[0].length
                            - 1) {
                        battleState.count = 40;
                    } else {
                        buildingSprite.speed++;
                        battleState.count = 0;
                    }
                }
                layoutSprite(buildingSprite);
                buildingSprite.posX += battleState.count;
                buildingSprite.updateAll();
                // A shot is removed when the next cell is a blocking tile (cellTiles 1) or it has
                // travelled level cells from its start cell.
                if (dialog2.cellTiles[buildingSprite.speed + 1] == 1
                        || buildingSprite.speed - battleState.state
                        >= battleState.level) {
                    if (battleState.rank >= 0) {
                        if (battleState.done) {
                            currentUnit2 = (Character) activeSlots.get(new Byte(battleState.state));
                            if (currentUnit2 != null) {
                                currentUnit2.readyFlags[battleState.rank] = true;
                            }
                        }
                    }
                    if (battleState.id != 27) {
                        buildingSprite.animation.updateAll();
                    }
                    buildings.remove(rank);
                    battleState = null;
                    break;
                }
            } else if (battleState != null
                    && battleState.byteValue == 1
                    && battleState.index != 1) {
                buildingSprite.updateAll();
            } else if (battleState != null && battleState.index == 1) {
                // Enemy shots of flags 0/1 mirror the ally movement leftward: they are held at
                // column 0, drawn half a cell higher, and removed on a blocking tile or after
                // level cells.
                if (battleState.flag == 0 || battleState.flag == 1) {
                    battleState.count += 6;
                    if (battleState.count >= dialog2.renderer.map.layer.cellWidth) {
                        if (buildingSprite.speed
                                % dialog2.renderer.map.layer.cells[0].length == 0) {
                            battleState.count = 40;
                        } else {
                            buildingSprite.speed--;
                            battleState.count = 0;
                        }
                    }
                    layoutSprite(buildingSprite);
                    buildingSprite.posX -= battleState.count;
                    buildingSprite.posY -= dialog2.renderer.map.layer.cellHeight / 2;
                    buildingSprite.updateAll();
                    if (dialog2.cellTiles[buildingSprite.speed - 1] == 1
                            || battleState.state - buildingSprite.speed >= battleState.level) {
                        buildingSprite.animation.updateAll();
                        buildings.remove(rank);
                        battleState = null;
                        break;
                    }
                } else {
                    if (battleState.flag == 3) {
                        layoutSprite(buildingSprite);
                        buildingSprite.updateAll();
                    } else {
                        buildingSprite.updateAll();
                    }
                }
            }
        }

        if (!allCleared) {
            // The clear check stops at the first entry that still has units. The battle counts as
            // cleared only when the last entry is exhausted and no enemies remain.
            for (int i = 0; i < dialog2.entryCount; i++) {
                if (((Character) dialog2.entriesByIndex.get(new Integer(i))).remaining <= 0) {
                    if (((Character) dialog2.entriesByIndex.get(new Integer(i))).remaining <= 0
                            && i == dialog2.entryCount - 1
                            && pendingUnits.isEmpty()) {
                        startTime = System.currentTimeMillis();
                        allCleared = true;
                    }
                } else {
                    break;
                }
            }
        }


        // The result screen comes 3 s after clearing. mapRow and stageType select which sub-state
        // to show.
        if (allCleared && (System.currentTimeMillis() - startTime) >= 3000) {
            if (dialog2.mapRow == 0 && dialog2.stageType == 1) {
                phase = 8;
                setSubState(1);
                clearLists();
            } else if (dialog2.mapRow == 0 && dialog2.stageType == 0) {
                phase = 8;
                setSubState(0);
                clearLists();
            } else if (dialog2.mapRow == 1) {
                phase = 8;
                setSubState(2);
                clearLists();
            }

            GameFlow.finish();

        }

        // Once the bonus countdown is spent and the field is empty, regular spawning is enabled
        // with an immediate first spawn, because elapsedTime is reset to 0.
        if (pendingUnits.isEmpty() && !busy && keyRepeat == 0) {
            busy = true;
            elapsedTime = 0;
        }

        keyEnum = pendingUnits.keys();
        for (int i = 0; i < pendingCount; i++) {
            if (!keyEnum.hasMoreElements()) {
                break;
            }
            Integer key = (Integer) keyEnum.nextElement();
            currentUnit = (Character) pendingUnits.get(key);
            currentSprite = currentUnit.getPlayers()[0];
            layoutSprite(currentSprite);
            currentUnit.getPlayers()[1].posY = currentSprite.posY;
            // slide is the pixel offset leftward within the current cell, and the second player is
            // kept on top of the first.
            currentSprite.posX -= currentUnit.slide;
            currentUnit.getPlayers()[1].posX = currentSprite.posX;
            currentUnit.getPlayers()[1].updateAll();

            if (currentUnit.active) {
                currentSprite.updateAll();
            }
            // Tiers 2 and 3 are disabled states set by effects. Those units skip acting entirely.
            if (currentUnit.tier != 2 && currentUnit.tier != 3) {
                if (currentUnit.tier == 1) {
                    if (attachments.containsKey(new Short(currentUnit.price))) {
                        attachSprite = (AnimPlayer) attachments.get(new Short(currentUnit.price));
                        attachSprite.posX = currentSprite.posX;
                        attachSprite.updateAll();
                    }
                }
                // Stage-1 enemies try a random skill on about 19% of ticks (a roll of 81..99). The
                // last skill is never picked when there are several.
                if (currentUnit.stage == 1
                        && randomA.nextBounded(100) > 80) {
                    int loci = 0;
                    if (currentUnit.skillIds.length - 1 > 0) {
                        loci = randomA.nextBounded(currentUnit.skillIds.length - 1);
                    }
                    battleState = new Unit();
                    battleState = currentUnit.effects[loci].copyTo(battleState);
                    // targetX serves as the enemy's skill budget. A skill needs enough of it and
                    // an elapsed cooldown.
                    if (currentUnit.targetX >= battleState.kind
                            && (System.currentTimeMillis() - battleState.timer)
                            >= battleState.duration) {
                        switch (battleState.id) {
                            case 21:
                                // Skill 21 heals 20% of max hp, capped at max, and only at or
                                // below 70% hp. Example: max 100 and hp 60 gives 80. Above 70%,
                                // the rest of this unit's tick is skipped.
                                if (currentUnit.hp <= ((Character) dialog2.entriesByIndex.get(new Integer(currentUnit.slotIndex))).hp * 70 / 100) {
                                    currentUnit.hp += ((Character) dialog2.entriesByIndex.get(new Integer(currentUnit.slotIndex))).hp * 20 / 100;
                                    if (currentUnit.hp > ((Character) dialog2.entriesByIndex.get(new Integer(currentUnit.slotIndex))).hp) {
                                        currentUnit.hp = ((Character) dialog2.entriesByIndex.get(new Integer(currentUnit.slotIndex))).hp;
                                    }
                                } else {
                                    continue;
                                }
                                break;
                            case 23:
                                currentUnit.exp += 15;
                                break;
                            case 24:
                                currentUnit.star += 2;
                                break;
                            default:
                        }
                        battleState.timer = System.currentTimeMillis();
                        buildingSprite = battleState.getPlayer();
                        buildingSprite.speed = currentSprite.speed;
                        battleState.state = currentSprite.speed;

                        if (battleState.value > 0) {
                            battleState.value = battleState.value * currentUnit.attack + currentUnit.exp;
                        }
                        battleState.level = 11;
                        if (battleState.flag == 0 || battleState.flag == 1) {
                            buildingSprite.play(0, -1);
                        } else {
                            if (battleState.flag == 2) {
                                buildingSprite.posX = ScreenSize.width / 2;
                                buildingSprite.posY = ScreenSize.height * 3 / 4;
                                buildingSprite.play(0, 0);
                            } else if (battleState.flag == 3) {
                                buildingSprite.play(0, 1);
                            } else if (battleState.flag == 4) {
                                buildingSprite.posX = currentSprite.posX;
                                buildingSprite.posY = currentSprite.posY;
                                buildingSprite.play(0, 0);
                            }
                        }
                        // Enemy projectiles are keyed by skill index, in the same table as ally
                        // projectiles, and index = stage marks them as enemy-owned.
                        buildings.put(new Integer(loci), battleState);
                        battleState.index = currentUnit.stage;
                        currentUnit.targetX -= battleState.kind;
                    }
                }


                // In attack mode an enemy first strikes one disabled (tier 2) enemy within its
                // range behind it, using exp as damage.
                if (currentSprite.mode == 2 && System.currentTimeMillis() - currentUnit.totalTime > Character.delayTable[currentUnit.defense]) {
                    int s = currentUnit.exp;
                    bodyKeys = pendingUnits.keys();
                    Integer temp2 = new Integer(0);
                    while (bodyKeys.hasMoreElements()) {
                        temp2 = (Integer) bodyKeys.nextElement();
                        if (((Character) pendingUnits.get(temp2)).tier != 2 ||
                                ((Character) pendingUnits.get(temp2)).getPlayers()[0].speed > currentSprite.speed ||
                                ((Character) pendingUnits.get(temp2)).getPlayers()[0].speed < (currentSprite.speed - Character.valueTable[currentUnit.maxCooldown])) {
                            continue;
                        }

                        ((Character) pendingUnits.get(temp2)).hp -= s;
                        combo += s;

                        damageLog.addElement(new int[]{((Character) pendingUnits.get(temp2)).getPlayers()[0].speed, s, 15});
                        bossSlot = new AnimPlayer(Resource.getAnimation(1492), 0, 0);
                        bossSlot.posX = ((Character) pendingUnits.get(temp2)).getPlayers()[0].posX;
                        bossSlot.posY = ((Character) pendingUnits.get(temp2)).getPlayers()[0].posY;
                        bossSlot.speed = ((Character) pendingUnits.get(temp2)).getPlayers()[0].speed;
                        if (((Character) pendingUnits.get(temp2)).slide > 20) {
                            bossSlot.speed--;
                        }
                        bossSlot.play(0, 0);
                        damageTexts.addElement(bossSlot);
                        currentUnit.totalTime = System.currentTimeMillis();
                        break;
                    }

                    // temp2 keeps its last key even when nothing matched, so the death check looks
                    // at that unit's hp.
                    if (temp2.intValue() > 0 && ((Character) pendingUnits.get(temp2)).hp <= 0) {
                        deathSprite = new AnimPlayer(Resource.getAnimation(1672), 0, 0);
                        deathSprite.posX = ((Character) pendingUnits.get(temp2)).getPlayers()[0].posX;
                        deathSprite.posY = ((Character) pendingUnits.get(temp2)).getPlayers()[0].posY;
                        deathSprite.play(0, 0);
                        deathMarks.addElement(deathSprite);

                        if (((Character) pendingUnits.get(temp2)).slotIndex >= 0) {
                            ((Character) dialog2.entriesByIndex.get(new Integer(((Character) pendingUnits.get(temp2)).slotIndex))).comboCount++;

                            if (((Character) dialog2.entriesByIndex.get(new Integer(((Character) pendingUnits.get(temp2)).slotIndex))).comboCount > ((Character) dialog2.spriteTable.table.get(new Short(((Character) pendingUnits.get(temp2)).typeId))).maxCombo) {
                                ((Character) dialog2.entriesByIndex.get(new Integer(((Character) pendingUnits.get(temp2)).slotIndex))).comboCount = ((Character) dialog2.spriteTable.table.get(new Short(((Character) pendingUnits.get(temp2)).typeId))).maxCombo;
                            }
                        }

                        if (attachments.containsKey(new Short(currentUnit.price))) {
                            attachments.remove(new Short(currentUnit.price));
                        }

                        budget += ((Character) pendingUnits.get(temp2)).posX;
                        unitOrder.removeElement(temp2);
                        pendingUnits.remove(temp2);
                        break;
                    }
                }

                if (currentSprite.mode == 2 && System.currentTimeMillis() - currentUnit.totalTime > Character.delayTable[currentUnit.defense]) {
                    // Otherwise the enemy hits the nearest ally within range to its left. If none
                    // is found, it goes back to walking (mode 1).
                    for (int t = 0; t <= Character.valueTable[currentUnit.maxCooldown]; t++) {
                        if (dialog2.cellLinks[currentSprite.speed - t] == 2) {

                            currentUnit2 = (Character) activeSlots.get(new Byte(Byte.parseByte(currentSprite.speed - t + "")));

                            int s = currentUnit.exp - currentUnit2.star * 2;
                            if (s < 0) {
                                s = 0;
                            }
                            damageLog.addElement(new int[]{currentUnit2.getPlayers()[0].speed, s, 15});
                            currentUnit2.hp -= s;
                            bossSlot = new AnimPlayer(Resource.getAnimation(1492), 0, 0);
                            bossSlot.posX = currentUnit2.getPlayers()[0].posX;
                            bossSlot.posY = currentUnit2.getPlayers()[0].posY;
                            bossSlot.speed = currentUnit2.getPlayers()[0].speed;
                            bossSlot.play(0, 0);
                            damageTexts.addElement(bossSlot);
                            if (currentUnit2.hp <= 0) {
                                deathSprite = new AnimPlayer(Resource.getAnimation(1672), 0, 0);
                                deathSprite.posX = currentUnit2.getPlayers()[0].posX;
                                deathSprite.posY = currentUnit2.getPlayers()[0].posY;
                                deathSprite.play(0, 0);
                                deathMarks.addElement(deathSprite);

                                activeSlots.remove(new Byte(Byte.parseByte(currentSprite.speed - t + "")));
                                unitOrder.removeElement(new Integer(currentUnit2.getPlayers()[0].speed * 100));
                                dialog2.cellLinks[currentSprite.speed - t] = 0;
                                currentUnit2 = null;
                                expGain++;
                            }
                            currentUnit.totalTime = System.currentTimeMillis();
                            break;
                        } else if (t == Character.valueTable[currentUnit.maxCooldown]) {
                            currentSprite.mode = 1;
                            currentSprite.play(currentSprite.mode, -1);
                        }
                    }
                }

                if (currentUnit != null && currentSprite.mode == 1) {
                    if ((System.currentTimeMillis()
                            - currentUnit.regenTime) >= currentUnit.regenInterval) {
                        if (currentUnit.active) {
                            currentUnit.regenTime = System.currentTimeMillis();
                            currentUnit.slide += Character.countTable[currentUnit.posY];
                        }
                    }
                    if (currentUnit.slide >= dialog2.renderer.map.layer.cellWidth) {
                        // Reaching column 1 with a full slide means the enemy got through, so the
                        // battle is lost and the update stops.
                        if (currentSprite.speed
                                % dialog2.renderer.map.layer.cells[0].length == 1) {
                            currentUnit.slide = 40;

                            phase = 9;
                            advanceTimer();

                            break; // Battle defeat
                        } else {
                            currentSprite.speed--;
                            currentUnit.slide = 0;
                        }
                    }
                    // The enemy switches to attack mode when an ally, or a disabled enemy, lies
                    // within its range.
                    for (int t = 0; t <= Character.valueTable[currentUnit.maxCooldown]; t++) {
                        if (dialog2.cellLinks[currentSprite.speed - t] == 2) {
                            currentSprite.mode = 2;
                            currentSprite.play(currentSprite.mode, -1);
                            break;
                        }
                    }

                    bodyKeys = pendingUnits.keys();
                    while (bodyKeys.hasMoreElements()) {
                        Integer temp2 = (Integer) bodyKeys.nextElement();
                        if (((Character) pendingUnits.get(temp2)).tier != 2) {
                            continue;
                        }

                        for (int t = 0; t <= Character.valueTable[currentUnit.maxCooldown]; t++) {
                            if (currentSprite.speed - t == ((Character) pendingUnits.get(temp2)).getPlayers()[0].speed) {
                                currentSprite.mode = 2;
                                currentSprite.play(currentSprite.mode, -1);
                                break;
                            }
                        }
                        if (currentSprite.mode == 2) {
                            break;
                        }
                    }
                }
            }
        }


        if (!activeEffects.isEmpty()) {
            // Iterating backwards lets finished effects be removed without skipping the next one.
            for (int i = activeEffects.size() - 1; i >= 0; i--) {
                long[] properties = (long[]) activeEffects.elementAt(i);

                switch ((int) properties[0]) {
                    case 5:
                        if (properties[3] == 0) {
                            if (!pendingUnits.isEmpty()) {
                                keyEnum = pendingUnits.keys();
                                while (keyEnum.hasMoreElements()) {
                                    Integer temp2 = (Integer) keyEnum.nextElement();
                                    currentUnit = (Character) pendingUnits.get(temp2);

                                    // Effect 5 freezes each non-stage-1 enemy with probability (99
                                    // - properties[4])%, and unfreezes all of them when its
                                    // duration ends.
                                    if ((randomA.nextBounded(100) > properties[4]) && currentUnit.stage != 1) {
                                        currentUnit.active = false;
                                        currentUnit.tier = 2;
                                    }
                                }
                            }
                            properties[3] = 1;
                        }


                        if ((System.currentTimeMillis()
                                - properties[5]) >= properties[1]) {
                            if (!pendingUnits.isEmpty()) {
                                keyEnum = pendingUnits.keys();
                                while (keyEnum.hasMoreElements()) {
                                    Integer temp2 = (Integer) keyEnum.nextElement();
                                    currentUnit = (Character) pendingUnits.get(temp2);
                                    currentUnit.active = true;
                                    currentUnit.tier = -1;
                                }
                            }
                            activeEffects.removeElement(properties);
                        }
                        break;
                    case 0:
                        if (properties[3] == 0) {
                            // Type-0 selectors: 0 heals allies by a percent of max hp, 1 heals by
                            // combo * (amount - 100)%, 2 adds a combo percent to the budget, and 3
                            // heals every second until the duration is used up.
                            if (properties[6] == 0) {
                                for (int j = 0; j < dialog2.cellLinks.length; j++) {
                                    if (dialog2.cellLinks[j] == 2) {
                                        currentUnit2 = (Character) activeSlots.get(new Byte(Byte.parseByte(j + "")));
                                        currentUnit2.hp
                                                += ((Character) dialog2.allyTable.get(new Short(currentUnit2.typeId))).hp
                                                * properties[2]
                                                / 100;
                                        if (currentUnit2.hp > ((Character) dialog2.allyTable.get(new Short(currentUnit2.typeId))).hp) {
                                            currentUnit2.hp = ((Character) dialog2.allyTable.get(new Short(currentUnit2.typeId))).hp;

                                        }
                                    }
                                }
                                properties[3] = 1;
                            } else if (properties[6] == 1) {
                                for (int j = 0; j < dialog2.cellLinks.length; j++) {
                                    if (dialog2.cellLinks[j] == 2) {
                                        currentUnit2 = (Character) activeSlots.get(new Byte(Byte.parseByte(j + "")));
                                        // Example: combo 200 and amount 150 gives +100 hp, capped
                                        // at the ally's max.
                                        currentUnit2.hp += combo * (properties[2] - 100) / 100;
                                        if (currentUnit2.hp > ((Character) dialog2.allyTable.get(new Short(currentUnit2.typeId))).hp) {
                                            currentUnit2.hp = ((Character) dialog2.allyTable.get(new Short(currentUnit2.typeId))).hp;
                                        }
                                    }
                                }
                                properties[3] = 1;
                            } else if (properties[6] == 2) {
                                budget += combo * properties[2] / 100;
                                properties[3] = 1;
                            } else if (properties[6] == 3) {
                                // Ticking effects consume 1000 ms of duration each second and
                                // finish when it reaches zero.
                                if (System.currentTimeMillis() - properties[5] >= 1000) {
                                    properties[5] = System.currentTimeMillis();
                                    properties[1] -= 1000;
                                    for (int j = 0; j < dialog2.cellLinks.length; j++) {
                                        if (dialog2.cellLinks[j] == 2) {
                                            currentUnit2 = (Character) activeSlots.get(new Byte(Byte.parseByte(j + "")));
                                            currentUnit2.hp += ((Character) dialog2.allyTable.get(new Short(currentUnit2.typeId))).hp * properties[2] / 100;
                                            if (currentUnit2.hp > ((Character) dialog2.allyTable.get(new Short(currentUnit2.typeId))).hp) {
                                                currentUnit2.hp = ((Character) dialog2.allyTable.get(new Short(currentUnit2.typeId))).hp;
                                            }
                                        }
                                    }
                                    if (properties[1] <= 0) {
                                        properties[3] = 1;
                                    }
                                }
                            } else if (properties[6] == 3) {
                                if (System.currentTimeMillis() - properties[5] >= 1000) {
                                    properties[5] = System.currentTimeMillis();
                                    properties[1] -= 1000;
                                    if (!pendingUnits.isEmpty()) {
                                        keyEnum = pendingUnits.keys();
                                        while (keyEnum.hasMoreElements()) {
                                            Integer temp2 = (Integer) keyEnum.nextElement();
                                            currentUnit = (Character) pendingUnits.get(temp2);
                                            if (currentUnit.tier == 1) {
                                                continue;
                                            }
                                            currentUnit.tier = 1;
                                            currentUnit.hp -= properties[2];
                                            damageLog.addElement(new int[]{currentUnit.getPlayers()[0].speed, (int) properties[2], 15});
                                            combo += properties[2];
                                        }
                                    }
                                    if (properties[1] <= 0) {
                                        properties[3] = 1;
                                        currentUnit = null;
                                    }
                                }
                            } else if (properties[6] >= 4) {
                                if (System.currentTimeMillis() - properties[5] >= 1000) {
                                    properties[5] = System.currentTimeMillis();
                                    properties[1] -= 1000;
                                    // Selectors of 4 or more name an enemy key. The effect damages
                                    // it each second while it carries the tier-1 mark, and ends
                                    // early if the unit is gone.
                                    currentUnit = (Character) pendingUnits.get(new Integer(Integer.parseInt(properties[6] + "")));
                                    if (currentUnit != null && currentUnit.tier == 1) {
                                        currentUnit.hp -= properties[2];
                                        damageLog.addElement(new int[]{currentUnit.getPlayers()[0].speed, (int) properties[2], 15});
                                        combo += properties[2];
                                    }
                                    if (currentUnit == null || properties[1] <= 0) {
                                        properties[3] = 1;
                                        if (currentUnit != null) {
                                            attachments.remove(new Short(currentUnit.price));
                                        }
                                        currentUnit = null;
                                    }
                                }
                            }
                        }
                        if (properties[3] == 1) {
                            activeEffects.removeElement(properties);
                        }
                        break;
                    case 2:
                        if (properties[3] == 0) {
                            if (properties[6] == 0) {
                                for (int j = 0; j < dialog2.cellLinks.length; j++) {
                                    if (dialog2.cellLinks[j] == 2) {
                                        currentUnit2 = (Character) activeSlots.get(new Byte(Byte.parseByte(j + "")));
                                        // Type 2 with selector 0 sets every ally's defense to 3
                                        // until the duration ends, then restores it from
                                        // allyTable.
                                        currentUnit2.defense = 3;
                                    }
                                }
                                properties[3] = 1;
                            }
                            if (properties[6] == 1) {
                                if (!pendingUnits.isEmpty()) {
                                    keyEnum = pendingUnits.keys();
                                    while (keyEnum.hasMoreElements()) {
                                        Integer temp2 = (Integer) keyEnum.nextElement();
                                        currentUnit = (Character) pendingUnits.get(temp2);
                                        currentSprite = currentUnit.getPlayers()[0];

                                        // properties[4] limits the slowdown to one row, and 0
                                        // means all rows.
                                        if (properties[4] != 0
                                                && currentSprite.speed
                                                / dialog2.renderer.map.layer.cells[0].length
                                                != properties[4]) {
                                            continue;
                                        }
                                        currentUnit.regenInterval = 180L;
                                    }
                                }
                                properties[3] = 1;
                            }
                            if (properties[6] == 2) {
                                if (!pendingUnits.isEmpty()) {
                                    keyEnum = pendingUnits.keys();
                                    while (keyEnum.hasMoreElements()) {
                                        Integer temp2 = (Integer) keyEnum.nextElement();
                                        currentUnit = (Character) pendingUnits.get(temp2);
                                        currentSprite = currentUnit.getPlayers()[0];
                                        if (randomA.nextBounded(100) > properties[4]) {
                                            currentUnit.regenInterval = properties[2];
                                        }
                                    }
                                }
                                properties[3] = 1;
                            }
                            if (properties[6] > 2) {
                                currentUnit = (Character) pendingUnits.get(new Integer(Integer.parseInt(properties[6] + "")));
                                if (currentUnit != null) {
                                    currentUnit.regenInterval = properties[2];
                                }
                                properties[3] = 1;
                            }
                        }
                        if (properties[3] == 1) {
                            if (properties[6] == 0) {
                                if ((System.currentTimeMillis()
                                        - properties[5]) >= properties[1]) {
                                    // Restore original defense
                                    for (int j = 0; j < dialog2.cellLinks.length; j++) {
                                        if (dialog2.cellLinks[j] == 2) {
                                            currentUnit2 = (Character) activeSlots.get(new Byte(Byte.parseByte(j + "")));
                                            currentUnit2.defense = ((Character) dialog2.allyTable.get(new Short(currentUnit2.typeId))).defense;
                                        }
                                    }
                                    activeEffects.removeElement(properties);
                                }
                            } else if (properties[6] == 1 || properties[6] == 2) {
                                if (!pendingUnits.isEmpty()) {
                                    if ((System.currentTimeMillis()
                                            - properties[5]) >= properties[1]) {
                                        keyEnum = pendingUnits.keys();
                                        while (keyEnum.hasMoreElements()) {
                                            Integer temp2 = (Integer) keyEnum.nextElement();
                                            currentUnit = (Character) pendingUnits.get(temp2);
                                            currentUnit.regenInterval = 90L;
                                        }
                                    }
                                }
                                activeEffects.removeElement(properties);
                            } else if (properties[6] > 2) {
                                if ((System.currentTimeMillis()
                                        - properties[5]) >= properties[1]) {
                                    currentUnit = (Character) pendingUnits.get(new Integer(Integer.parseInt(properties[6] + "")));
                                    if (currentUnit != null) {
                                        currentUnit.regenInterval = 90L;
                                    }
                                    activeEffects.removeElement(properties);
                                }
                            }
                        }
                        break;
                    case 1:
                        if (properties[6] == 0) {
                            if (properties[3] == 0) {
                                for (int j = 0; j < dialog2.cellLinks.length; j++) {
                                    if (dialog2.cellLinks[j] == 2) {
                                        currentUnit2 = (Character) activeSlots.get(new Byte(Byte.parseByte(j + "")));
                                        // Star is scaled by a percent. Example: star 10 and amount
                                        // 50 gives 5. It is restored from the template when the
                                        // effect ends.
                                        currentUnit2.star
                                                = (byte) (currentUnit2.star
                                                * properties[2]
                                                / 100);
                                    }
                                }
                                properties[3] = 1;
                            }

                            if ((System.currentTimeMillis()
                                    - properties[5]) >= properties[1]) {
                                for (int j = 0; j < dialog2.cellLinks.length; j++) {
                                    if (dialog2.cellLinks[j] == 2) {
                                        currentUnit2 = (Character) activeSlots.get(new Byte(Byte.parseByte(j + "")));
                                        currentUnit2.star
                                                = ((Character) dialog2.allyTable.get(new Short(currentUnit2.typeId))).star;
                                    }
                                }
                                activeEffects.removeElement(properties);
                            }
                        } else if (properties[6] == 1) {
                            if (properties[3] == 0) {
                                if (!pendingUnits.isEmpty()) {
                                    keyEnum = pendingUnits.keys();
                                    int t = 0;
                                    while (t < pendingCount
                                            && keyEnum.hasMoreElements()) {
                                        Integer temp2 = (Integer) keyEnum.nextElement();
                                        currentUnit = (Character) pendingUnits.get(temp2);
                                        currentUnit.star
                                                = (byte) (currentUnit.star
                                                * properties[2]
                                                / 100);
                                        t++;
                                    }
                                }
                                properties[3] = 1;
                            }
                            if ((System.currentTimeMillis()
                                    - properties[5]) >= properties[1]) {
                                if (!pendingUnits.isEmpty()) {
                                    keyEnum = pendingUnits.keys();
                                    int t = 0;
                                    while (t < pendingCount
                                            && keyEnum.hasMoreElements()) {
                                        Integer temp2 = (Integer) keyEnum.nextElement();
                                        currentUnit = (Character) pendingUnits.get(temp2);
                                        currentUnit.star
                                                = ((Character) dialog2.entriesByIndex.get(new Integer(currentUnit.slotIndex))).star;
                                        t++;
                                    }
                                }
                                activeEffects.removeElement(properties);
                            }
                        } else if (properties[6] >= 2) {
                            if (properties[3] == 0) {
                                // A keyed enemy loses amount star and gets it back at expiry only
                                // if it is not above its type's base star.
                                currentUnit = (Character) pendingUnits.get(new Integer(Integer.parseInt(properties[6] + "")));
                                if (currentUnit != null) {
                                    currentUnit.star
                                            -= properties[2];
                                }
                                properties[3] = 1;
                            }
                            if (properties[3] == 1) {
                                if ((System.currentTimeMillis()
                                        - properties[5]) >= properties[1]) {
                                    currentUnit = (Character) pendingUnits.get(new Integer(Integer.parseInt(properties[6] + "")));
                                    if (currentUnit != null
                                            && currentUnit.star
                                            <= ((Character) dialog2.spriteTable.table.get(new Short(currentUnit.typeId))).star) {
                                        currentUnit.star
                                                += properties[2];
                                    }

                                    activeEffects.removeElement(properties);
                                }
                            }
                        }
                        break;
                    case 3:
                        if (properties[3] == 0) {
                            if (!pendingUnits.isEmpty()) {
                                keyEnum = pendingUnits.keys();
                                int t = 0;
                                while (t < pendingCount && keyEnum.hasMoreElements()) {
                                    Integer temp2 = (Integer) keyEnum.nextElement();
                                    currentUnit = (Character) pendingUnits.get(temp2);
                                    // Type 3 stuns every enemy (tier 3) for the duration and then
                                    // releases them with tier -1.
                                    currentUnit.active = false;
                                    currentUnit.tier = 3;
                                    t++;
                                }
                            }
                            properties[3] = 1;
                        }
                        if ((System.currentTimeMillis()
                                - properties[5]) >= properties[1]) {
                            if (!pendingUnits.isEmpty()) {
                                keyEnum = pendingUnits.keys();
                                int t = 0;
                                while (t < pendingCount && keyEnum.hasMoreElements()) {
                                    Integer temp2 = (Integer) keyEnum.nextElement();
                                    currentUnit = (Character) pendingUnits.get(temp2);
                                    currentUnit.active = true;
                                    currentUnit.tier = -1;
                                    t++;
                                }
                            }
                            activeEffects.removeElement(properties);
                        }
                        break;
                    case 4:
                        if (properties[6] == 0) {
                            if (properties[3] == 0) {
                                for (int j = 0; j < dialog2.cellLinks.length; j++) {
                                    if (dialog2.cellLinks[j] == 2) {

                                        currentUnit2 = (Character) activeSlots.get(new Byte(Byte.parseByte(j + "")));
                                        // Type 4 scales every ally's exp by a percent and restores
                                        // it from allyTable at expiry.
                                        currentUnit2.exp
                                                = (int) (currentUnit2.exp
                                                * properties[2])
                                                / 100;
                                    }
                                }
                                properties[3] = 1;
                            }

                            if ((System.currentTimeMillis()
                                    - properties[5]) >= properties[1]) {
                                for (int j = 0; j < dialog2.cellLinks.length; j++) {
                                    if (dialog2.cellLinks[j] == 2) {

                                        currentUnit2 = (Character) activeSlots.get(new Byte(Byte.parseByte(j + "")));
                                        currentUnit2.exp
                                                = ((Character) dialog2.allyTable.get(new Short(currentUnit2.typeId))).exp;
                                    }
                                }
                                activeEffects.removeElement(properties);
                            }
                        }
                        break;
                }
            }
        }

        /* Image effect */
        if (!deathMarks.isEmpty()) {
            // Backwards iteration allows finished death animations to be dropped in place.
            for (int i = deathMarks.size() - 1; i >= 0; i--) {
                deathSprite = (AnimPlayer) deathMarks.elementAt(i);
                deathSprite.updateAll();
                if (!deathSprite.playing) {
                    deathMarks.removeElement(deathSprite);
                }
            }
        }

        if (!damageTexts.isEmpty()) {
            for (int i = damageTexts.size() - 1; i >= 0; i--) {
                bossSlot = (AnimPlayer) damageTexts.elementAt(i);
                layoutSprite(bossSlot);
                bossSlot.updateAll();
                if (!bossSlot.playing) {
                    damageTexts.removeElement(bossSlot);
                }
            }
        }
    }
}
