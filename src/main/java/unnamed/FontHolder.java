/*
 * Loads item rows from the chip table in /data/chip.db and applies each item's effects to the
 * static bonus fields of Block, BattleUnit, Bonuses and NoteMenu. A FontHolder holds one item id:
 * loadRecord finds that id's row, marks it visited, reads its name and four comma-separated effect
 * lists, then adds the parsed values through applyEffects. saveState and loadState move the same
 * bonus fields plus the visited array in one fixed order, and resetState zeroes them. It also owns
 * the default font used for Screen2's loading box.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;

public final class FontHolder {
  /**
   * Built with the same arguments as Screen2.font, so width measurements from it match the text
   * paint draws.
   */
  public static final Font defaultFont = Font.getFont(0, 0, 8);
  private short chipId;
  private String effectValues;
  private String effectTypes;
  private String effectSubtypes;
  private String effectFlags;
  private static String[] names;
  public static String[] descriptions;
  /**
   * One byte per table row, set to 1 when loadRecord reads that row. It is written by saveState
   * and restored by loadState.
   */
  public static byte[] visited;
  /**
   * One byte per table row, set to 1 by effects that write NoteMenu.configBytes. It is not part of
   * saveState.
   */
  public static byte[] owned;
  public static int[] costs;
  public static int count;
  /**
   * Cached table. loadRecord drops it after each read, so later calls load the file again.
   */
  private static DataTable database;
  public String name;

  /**
   * Only the id is stored here; nothing is read until loadRecord.
   */
  public FontHolder(short chipId) {
    this.chipId = chipId;
  }

  /**
   * Columns 1, 6 and 7 are read once, guarded by names. visited and owned are created only when
   * null, so a visited array restored by loadState survives. Both arrays have one entry per name.
   */
  public static void loadTables() {
    if(names == null) {
      try {
        if(database == null) {
          database = DataTable.load("/data/chip.db");
        }
      } catch(Exception e) {
        System.out.println((new StringBuffer()).append("error is ").append(e.toString()).toString());
        e.printStackTrace();
      }

      names = (String[])database.getColumn(1);
      descriptions = (String[])database.getColumn(6);
      costs = (int[])database.getColumn(7);
    }

    if(visited == null) {
      visited = new byte[names.length];
    }

    if(owned == null) {
      owned = new byte[names.length];
    }

  }

  public final void loadRecord() {
    try {
      if(database == null) {
        database = DataTable.load("/data/chip.db");
      }
    } catch(Exception e) {
      System.out.println((new StringBuffer()).append("error is ").append(e.toString()).toString());
      e.printStackTrace();
    }

    int[] ids;
    ids = (int[])database.getColumn(0);
    short row = 0;

    // Column 0 holds the ids. If chipId is not found, row stays 0, and row 0's effects are
    // applied.
    for(short index = 0; index < ids.length; ++index) {
      if(ids[index] == chipId) {
        row = index;
        break;
      }
    }

    // Both arrays must exist before the row is marked visited or owned.
    if(visited == null || owned == null) {
      loadTables();
    }

    visited[row] = 1;
    // Column 1 is the display name, and columns 2 to 5 are the effect lists that applyEffects
    // splits on commas.
    String[] fields = database.getRow(row);

    this.name = fields[1];
    this.effectTypes = fields[2];
    this.effectSubtypes = fields[3];
    this.effectValues = fields[4];
    this.effectFlags = fields[5];

    database = null;
    applyEffects(this.effectTypes, this.effectSubtypes, this.effectValues, this.effectFlags, row);
  }

  /**
   * The four lists are parallel by index. For example, types "1,2", subtypes "0,0", values "5,10"
   * and flags "0,1" add 5 to Block.attackBonusFlat and 10 to Block.defenseBonusPercent. Each call
   * adds on top of current values, so applying the same row twice doubles its bonus.
   */
  private static void applyEffects(String typeList, String subtypeList, String valueList, String flagList, int row) {
    String[] types = GameUtil.splitString(typeList, ',');
    String[] subtypes = GameUtil.splitString(subtypeList, ',');
    String[] values = GameUtil.splitString(valueList, ',');
    String[] flags = GameUtil.splitString(flagList, ',');

    for(int index = 0; index < types.length; ++index) {
      // Non-numeric entries throw NumberFormatException. Subtype, value or flag lists shorter than
      // the type list throw ArrayIndexOutOfBoundsException.
      byte subtype = Byte.parseByte(subtypes[index]);
      byte flag = Byte.parseByte(flags[index]);
      short value = Short.parseShort(values[index]);
      int type = Integer.parseInt(types[index]);
      // Unknown types, subtypes and flags fall through with no effect. Within a subtype, flag 0
      // adds to the flat field and flag 1 to the percent field.
      switch(type) {
        case 1:
          switch(subtype) {
            case 0:
              if(flag == 0) {
                Block.attackBonusFlat += value;
              } else if(flag == 1) {
                Block.attackBonusPercent += value;
                System.out.println((new StringBuffer()).append("Soldier.exAttackPercent =").append(Block.attackBonusPercent).toString());
              }
              break;
            case 2:
              if(flag == 0) {
                BattleUnit.slot0Flat += value;
              } else if(flag == 1) {
                BattleUnit.slot0Percent += value;
              }
              break;
            case 3:
              if(flag == 0) {
                BattleUnit.slot1Flat += value;
              } else if(flag == 1) {
                BattleUnit.slot1Percent += value;
              }
              break;
            case 4:
              if(flag == 0) {
                BattleUnit.slot2Flat += value;
              } else if(flag == 1) {
                BattleUnit.slot2Percent += value;
              }
          }
          break;
        case 2:
          switch(subtype) {
            case 0:
              if(flag == 0) {
                Block.defenseBonusFlat += value;
              } else if(flag == 1) {
                Block.defenseBonusPercent += value;
              }
              break;
            case 1:
              if(flag == 0) {
                BattleUnit.defenseBonusFlat += value;
              } else if(flag == 1) {
                BattleUnit.defenseBonusPercent += value;
              }
          }
          break;
        case 3:
          switch(subtype) {
            case 0:
              if(flag == 0) {
                Block.hpBonusFlat += value;
              } else if(flag == 1) {
                Block.hpBonusPercent += value;
              }
              break;
            case 1:
              if(flag == 0) {
                BattleUnit.hpFlat = (short)(BattleUnit.hpFlat + value);
              } else if(flag == 1) {
                BattleUnit.hpPercent = (short)(BattleUnit.hpPercent + value);
              }
          }
          break;
        case 4:
          if(flag == 0) {
            Bonuses.healBonusFlat += value;
          } else if(flag == 1) {
            Bonuses.healBonusPercent += value;
          } else if(flag == 2) {
            // Flag 2 records a purchase: it mirrors moneyMultiple into configBytes slot 0, marks
            // the row owned and saves the buy record at once.
            NoteMenu.moneyMultiple += value;
            NoteMenu.configBytes[0] = NoteMenu.moneyMultiple;
            owned[row] = 1;
            GameSaveManager.saveBuyRecord();
          }
          break;
        case 5:
          if(flag == 2) {
            // Flag 2 here mirrors discount into configBytes slot 3; any other flag adds to priceDiscount.
            NoteMenu.discount += value;
            NoteMenu.configBytes[3] = NoteMenu.discount;
            owned[row] = 1;
            GameSaveManager.saveBuyRecord();
          } else {
            Bonuses.priceDiscount += value;
          }
          break;
        case 6:
          Bonuses.escapeBonus += value;
          break;
        case 7:
          if(flag == 0) {
            Bonuses.moneyBonusFlat += value;
          } else if(flag == 1) {
            Bonuses.moneyBonusPercent += value;
          }
          break;
        case 8:
          switch(subtype) {
            case 0:
              Block.critDamageBonus += value;
              break;
            case 1:
              BattleUnit.critDamageBonus = (short)(BattleUnit.critDamageBonus + value);
          }
          break;
        case 9:
          // Unlike the other types, this assigns the value rather than adding it. The value is
          // stored in configBytes slot 2.
          NoteMenu.shield = (byte)value;
          NoteMenu.configBytes[2] = NoteMenu.shield;
          owned[row] = 1;
          GameSaveManager.saveBuyRecord();
          break;
        case 10:
          Block.hpLossResist += value;
          break;
        case 11:
          BattleUnit.hpLossResist += value;
          break;
        case 12:
        case 13:
        case 14:
        case 15:
          // these effect types are kept as bits, indexed by the type
          if((Bonuses.chipEffectBits & 1 << type) == 0) {
            Bonuses.chipEffectBits |= 1 << type;
          }
          break;
        case 16:
          switch(subtype) {
            case 0:
              if(flag == 0) {
                Block.speedBonusFlat += value;
              }
              break;
            case 1:
              if(flag == 0) {
                BattleUnit.speedBonusFlat = (short)(BattleUnit.speedBonusFlat + value);
              }
          }
          break;
        case 17:
          switch(subtype) {
            case 0:
              Block.critBonusPercent = (short)(Block.critBonusPercent + value);
              break;
            case 1:
              BattleUnit.critBonusPercent = (short)(BattleUnit.critBonusPercent + value);
          }
      }
    }

  }

  /**
   * Writes 6 Bonuses shorts, the chipEffectBits int, 10 Block shorts and 14 BattleUnit shorts, then
   * the visited block. loadState must read exactly this order.
   */
  public static void saveState(RecordDataStream stream) throws IOException {
    stream.writeShort(Bonuses.healBonusFlat);
    stream.writeShort(Bonuses.healBonusPercent);
    stream.writeShort(Bonuses.priceDiscount);
    stream.writeShort(Bonuses.escapeBonus);
    stream.writeShort(Bonuses.moneyBonusFlat);
    stream.writeShort(Bonuses.moneyBonusPercent);
    stream.writeInt(Bonuses.chipEffectBits);
    stream.writeShort(Block.hpBonusFlat);
    stream.writeShort(Block.hpBonusPercent);
    stream.writeShort(Block.defenseBonusFlat);
    stream.writeShort(Block.defenseBonusPercent);
    stream.writeShort(Block.speedBonusFlat);
    stream.writeShort(Block.attackBonusFlat);
    stream.writeShort(Block.attackBonusPercent);
    stream.writeShort(Block.critDamageBonus);
    stream.writeShort(Block.critBonusPercent);
    stream.writeShort(Block.hpLossResist);
    stream.writeShort(BattleUnit.hpFlat);
    stream.writeShort(BattleUnit.hpPercent);
    stream.writeShort(BattleUnit.defenseBonusFlat);
    stream.writeShort(BattleUnit.defenseBonusPercent);
    stream.writeShort(BattleUnit.speedBonusFlat);
    stream.writeShort(BattleUnit.slot0Flat);
    stream.writeShort(BattleUnit.slot0Percent);
    stream.writeShort(BattleUnit.slot1Flat);
    stream.writeShort(BattleUnit.slot1Percent);
    stream.writeShort(BattleUnit.slot2Flat);
    stream.writeShort(BattleUnit.slot2Percent);
    stream.writeShort(BattleUnit.critDamageBonus);
    stream.writeShort(BattleUnit.critBonusPercent);
    stream.writeShort(BattleUnit.hpLossResist);
    // A marker byte of 0 means no visited array. A marker of 1 is followed by the length as an int
    // and then the bytes.
    if(visited == null) {
      stream.writeByte(0);
    } else {
      stream.writeByte(1);
      stream.writeInt(visited.length);
      stream.writeBytes(visited);
    }

  }

  public static void loadState(RecordDataStream stream) throws IOException {
    // Reading unsigned and casting back to short restores negative values: -5 is written as
    // 0xFFFB, read as 65531 and cast to -5.
    Bonuses.healBonusFlat = (short)stream.readUnsignedShort();
    Bonuses.healBonusPercent = (short)stream.readUnsignedShort();
    Bonuses.priceDiscount = (short)stream.readUnsignedShort();
    Bonuses.escapeBonus = (short)stream.readUnsignedShort();
    Bonuses.moneyBonusFlat = (short)stream.readUnsignedShort();
    Bonuses.moneyBonusPercent = (short)stream.readUnsignedShort();
    Bonuses.chipEffectBits = stream.readInt();
    Block.hpBonusFlat = (short)stream.readUnsignedShort();
    Block.hpBonusPercent = (short)stream.readUnsignedShort();
    Block.defenseBonusFlat = (short)stream.readUnsignedShort();
    Block.defenseBonusPercent = (short)stream.readUnsignedShort();
    Block.speedBonusFlat = (short)stream.readUnsignedShort();
    Block.attackBonusFlat = (short)stream.readUnsignedShort();
    Block.attackBonusPercent = (short)stream.readUnsignedShort();
    Block.critDamageBonus = (short)stream.readUnsignedShort();
    Block.critBonusPercent = (short)stream.readUnsignedShort();
    Block.hpLossResist = (short)stream.readUnsignedShort();
    BattleUnit.hpFlat = (short)stream.readUnsignedShort();
    BattleUnit.hpPercent = (short)stream.readUnsignedShort();
    BattleUnit.defenseBonusFlat = (short)stream.readUnsignedShort();
    BattleUnit.defenseBonusPercent = (short)stream.readUnsignedShort();
    BattleUnit.speedBonusFlat = (short)stream.readUnsignedShort();
    BattleUnit.slot0Flat = (short)stream.readUnsignedShort();
    BattleUnit.slot0Percent = (short)stream.readUnsignedShort();
    BattleUnit.slot1Flat = (short)stream.readUnsignedShort();
    BattleUnit.slot1Percent = (short)stream.readUnsignedShort();
    BattleUnit.slot2Flat = (short)stream.readUnsignedShort();
    BattleUnit.slot2Percent = (short)stream.readUnsignedShort();
    BattleUnit.critDamageBonus = (short)stream.readUnsignedShort();
    BattleUnit.critBonusPercent = (short)stream.readUnsignedShort();
    BattleUnit.hpLossResist = (short)stream.readUnsignedShort();
    // Any marker other than 1 leaves visited null, and loadTables later recreates it with all
    // zeros.
    if(stream.readByte() == 1) {
      visited = new byte[stream.readInt()];
      stream.readFully(visited);
    } else {
      visited = null;
    }

  }

  /**
   * Zeroes every field that saveState writes except visited. owned and the NoteMenu values set by
   * purchases are left unchanged.
   */
  public static void resetState() {
    Bonuses.healBonusFlat = 0;
    Bonuses.healBonusPercent = 0;
    Bonuses.priceDiscount = 0;
    Bonuses.escapeBonus = 0;
    Bonuses.moneyBonusFlat = 0;
    Bonuses.moneyBonusPercent = 0;

    Bonuses.chipEffectBits = 0;
    Block.hpBonusFlat = 0;
    Block.hpBonusPercent = 0;
    Block.defenseBonusFlat = 0;
    Block.defenseBonusPercent = 0;
    Block.speedBonusFlat = 0;
    Block.attackBonusFlat = 0;
    Block.attackBonusPercent = 0;
    Block.critDamageBonus = 0;
    Block.critBonusPercent = 0;
    Block.hpLossResist = 0;
    BattleUnit.hpFlat = 0;
    BattleUnit.hpPercent = 0;
    BattleUnit.defenseBonusFlat = 0;
    BattleUnit.defenseBonusPercent = 0;
    BattleUnit.speedBonusFlat = 0;
    BattleUnit.slot0Flat = 0;
    BattleUnit.slot0Percent = 0;
    BattleUnit.slot1Flat = 0;
    BattleUnit.slot1Percent = 0;
    BattleUnit.slot2Flat = 0;
    BattleUnit.slot2Percent = 0;
    BattleUnit.critDamageBonus = 0;
    BattleUnit.critBonusPercent = 0;
    BattleUnit.hpLossResist = 0;
  }
}
