import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
   public static int[] palette;
   public static int cellCursor;
   public static int cellTotal;
   public static final byte[] iendTag = "IEND".getBytes();
   public static final byte[] idatTag = "IDAT".getBytes();
   public static byte[] readBuffer = new byte[4096];
   public static int selectedIndex = -1;
   public static int selectedIndex2 = -1;
   public static int clipX;
   public static int clipWidth;
   public static int pageIndex2;
   public static int rowIndex;
   public static int frameDelta;
   public static int timer;
   public static int health2;
   public static int visibleCount;
   public static int cursorY3;
   public static int cursorLimit;
   public static byte[] flags2;
   public static byte[] glyphWidths;
   public static int elapsedTicks2;
   public static int fogLevel = 0;
   public static boolean paused3;
   public static DataOutputStream saveOut;
   public static DataInputStream input;
   public static boolean paused4;
   public static boolean autoAdvance;
   public static int bonusCounter;
   public static boolean didDraw;
   public static boolean inputHandled;
   public static int choiceIndex;
   public static int[] keyStates = new int[8];
   public static int dayCounter;
   public static int cursorY;
   public static int healthAmount;
   public static int firstVisible;
   public static int bonusPoints;
   public static int cursorLeft;
   public static int choiceOffset;
   public static int bonus;
   public static int lastScrollPos;
   public static boolean dialogLocked;
   public static int areaIndex;
   public static boolean isGameOver;
   public static String playerName;
   public static int[] slotCosts;
   public static int[] enemyXs;
   public static int[] cardPositions;
   public static int[] armOffsets;
   public static byte[] enemyTypes;
   public static int[] effectSlots;
   public static int[] cellFlags;
   public static int elapsedTicks;
   public static int maxCost;
   public static int[] posB;
   public static int[] cellOffsets;
   public static int[] rect;
   public static int[] iconTable;
   public static int[] pathCosts;
   public static int[] buildingStats;
   public static int[] glyphOffsets;
   public static byte[] costTable;
   public static byte[] itemCount;
   public static int[] bulletX;
   public static int[] bulletY;
   public static int[] bulletDamage;
   public static int creditTotal;
   public static int creditRate;
   public static byte[] buildQueue;
   public static int mapCols;
   public static int mapRows;
   public static int cellArea;
   public static int aimX;
   public static int aimY;
   public static int[] cells;
   public static int credits;
   public static int baseHealth;
   public static int baseMaxHealth;
   public static int blockedColumn;
   public static int bonusPoints2;
   public static int cardsDrawn;
   public static int bombCount;
   public static int buffFlags;
   public static int barrageTimer;
   public static int bonusLevel;
   public static int combo2;
   public static int accumulator2;
   public static int activeSlot;
   public static int enemyAliveA;
   public static int combo3;
   public static int bonus2;
   public static byte[] spriteData;
   public static int[] frameIndexA;
   public static byte[] tileData;
   public static int[] frameIndexB;
   public static byte[] layoutData;
   public static int[] frameIndexC;
   public static int mapWidth;
   public static int bossHealth;
   public static int bossMaxHealth;
   public static int bossPhase;
   public static int bulletCount;
   public static int enemyCount;
   public static int panelLevelD;
   public static int hitFlash;
   public static int explosionFrame;
   public static int comboTimer;
   public static int killCount;
   public static byte[] collisionData;
   public static byte[] decodedImage;
   public static int[] collisionRows;
   public static boolean emptyTextFlag;
   public static int menuCursor;
   public static int menuItemCount;
   public static int cellRowHeight;
   public static int cellColWidth;
   public static String labelText;
   public static int cashTarget;
   public static int achievementBits;
   public static int cycleLength;
   public static boolean blocked;
   public static short[] sineTable;
   public static boolean demoMode;
   public static int cameraOffset;
   public static int bombCount2;
   public static boolean[] cellVisible;

   private static void queueMove(int unit, int type, int x, int y, int extra) {
      if (unit != activeSlot && unit != combo3 && unit != bonus2 && type != 7 && type != 10) {
         // Slots other than the three helper slots stop one row lower, except at type 7 and type
         // 10 units. Fields 2 and 3 carry 14 fractional bits, so >> 14 gives the cell; for example
         // 49152 >> 14 = 3.
         y++;
      }

      findPath(unit, getSlotField(unit, 2) >> 14, getSlotField(unit, 3) >> 14, x, y, extra);
   }

   private static void relinkUnit(int unit) {
      int target;
      if ((target = getSlotField(unit, 9)) == 0) {
         return;
      }

      int type;
      if ((type = getUnitField(target, 0)) != 10 && type != 7) {
         int cell;
         int x = getHigh(cell = getUnitPosition(target));
         int y = getLow(cell);
         if (unit != activeSlot && type == 7) {
            y = y - 2 - findSlotIndex(unit);
         }

         if (unit != activeSlot) {
            setSlotPosition(unit, x, y);
         }
      }

   }

   private static void issueBuildOrders() {
      int cell = getUnitPosition(findFreeUnitOfType(7));

      for(int i = 0; i < 4; ++i) {
         if (buildQueue[i] != 0) {
            // Queued slots line up in the rows above the type 7 unit at offsets -2 to -5.
            // buildQueue needs at least 4 entries.
            queueMove(buildQueue[i], 7, getHigh(cell), getLow(cell) - 2 - i, 0);
         }
      }

   }

   private static void queueAttack(int unit, int target, int extra) {
      int type = getUnitField(target, 0);
      int cell;
      int x = getHigh(cell = getUnitPosition(target));
      int y = getLow(cell);
      if (isSameUnitFamily(2, type)) {
         y--;
      } else if (isSameUnitFamily(3, type)) {
         x++;
         y--;
      } else if (isSameUnitFamily(4, type) || isSameUnitFamily(5, type) || isSameUnitFamily(6, type)) {
         y++;
         x++;
      } else if (type == 8) {
         x -= 2;
      }

      // This enters mode 3 and clears field 14 before the move is issued. Note that queueMove adds
      // its own row offset on top of the one chosen here.
      setSlotField(unit, 1, 3);
      setSlotField(unit, 14, 0);
      queueMove(unit, type, x, y, extra);
   }

   private static void updateUnits(boolean advance) {
      // These timers are refreshed only while non-negative. Once one goes negative it stays that
      // way until an activate method sets it back to 16383.
      if (barrageTimer >= 0) {
         barrageTimer = findEffect(13, 0);
      }

      if (bonusLevel >= 0) {
         bonusLevel = findEffect(14, 0);
      }

      if (combo2 >= 0) {
         combo2 = findEffect(23, 0);
      }

      int slot;
      // Only an idle slot gets an order. Any cards drawn or a running bombCount block it. Demo
      // mode reads its count from bombCount2 rather than flags2[15].
      if (cardsDrawn == 0 && bombCount == 0 && (demoMode ? bombCount2 : flags2[15]) > 0 && enemyAliveA > 0 && countSlotItems(enemyAliveA) == 0 && (slot = findFreeUnitOfType(8)) > 0) {
         addSlotItem(enemyAliveA, slot << 16 | 16);
         setSlotField(enemyAliveA, 1, 3);
      }

      for(int i = 1; i <= 31; ++i) {
         int kind;
         if ((kind = getSlotField(i, 0)) != 0) {
            int timerValue;
            // A negative field 15 means no path is being walked. It advances by 25 per update and
            // is set to -1 when stepAlongPath reports the end of the path.
            if ((timerValue = getSlotField(i, 15)) >= 0) {
               timerValue += 25;
               if (stepAlongPath(i, timerValue)) {
                  timerValue = -1;
                  relinkUnit(i);
               }

               setSlotField(i, 15, timerValue);
            }

            setSlotField(i, 6, getSlotField(i, 2));
            setSlotField(i, 7, getSlotField(i, 3));
            // Field 21 holds the slot's state bits.
            if ((getSlotField(i, 21) & 16) != 0) {
               if (findEffect(84, i) < 0) {
                  setSlotField(i, 21, getSlotField(i, 21) & -17);
               }
            } else if ((getSlotField(i, 21) & 32) != 0 && !hasDirection(i)) {
               setSlotField(i, 21, getSlotField(i, 21) & -33);
               setSlotField(i, 21, getSlotField(i, 21) | 64);
            }

            if (hasDirection(i)) {
               // Each slot owns 35 ints, with slot 1 at offset 0. Slots run from 1 to 31.
               int base = (i - 1) * 35;
               moveBetween(iconTable, base + 2, base + 4, 1638, 4096);
               setSlotField(i, 10, getSlotField(i, 3) >> 14);
               setSlotField(i, 14, 25 + getSlotField(i, 14));
               if ((getSlotField(i, 21) & 8) == 0 && getSlotField(i, 10) >= 0) {
                  // This sets bits 8 and 16 together. Bit 8 makes sure effect 84 is added only
                  // once per slot. Bit 16 is cleared above once that effect is gone.
                  setSlotField(i, 21, getSlotField(i, 21) | 24);
                  int fx = addEffect(3, 84, -1, 9000);
                  // Effect records are 10 ints wide; index 7 holds the slot the effect belongs to,
                  // which findEffect(84, i) matches.
                  effectSlots[fx * 10 + 7] = i;
               }
            } else if (kind == 1) {
               if (getPhase() == 5) {
                  runUnitAi(i, kind);
               }
            } else if (kind < 5) {
               if (getPhase() == 5 || getPhase() == 6) {
                  runUnitAi(i, kind);
               }
            } else {
               int sub;
               if ((sub = getSlotField(i, 1)) == 4) {
                  finishUnit(i);
                  // This returns from the whole update, not just this slot. Later slots and the
                  // active-slot check after the loop are skipped this tick.
                  return;
               }

               if (sub == 2) {
                  int tgt = 0;
                  if (i > 0) {
                     tgt = getSlotField(i, 9);
                  }

                  int tgt2 = tgt;
                  if (tgt > 0) {
                     assignAttack(i, tgt2, getUnitField(tgt2, 0), true);
                  }
               }

               if (advance && canRetreat(i)) {
                  int level = getSlotLevel(i);
                  int progress = getSlotField(i, 13);
                  int duration = getSlotField(i, 12);
                  int elapsed = getSlotField(i, 11);
                  if (progress > 0) {
                     progress = (level - 1) * 16384;
                     if ((elapsed = min(duration, elapsed + 25)) < duration) {
                        // Shift binds looser than minus, so this is (duration - elapsed) >> 10
                        // over duration >> 10. Example: level 3, duration 4096, elapsed 1024 ->
                        // 1049 gives 16384 * 2 / 4 = 8192, so progress = 32768 + 8192 = 40960.
                        // Duration must be at least 1024 whenever elapsed is below it, or the
                        // divisor is zero.
                        progress += 16384 * (duration - elapsed >> 10) / (duration >> 10);
                     }
                  } else if (progress == 0) {
                     retireUnit(i);
                     // -1 marks the slot as retired, so retireUnit is not called again on later
                     // ticks.
                     progress = -1;
                  }

                  setSlotField(i, 13, progress);
                  if (getSlotLevel(i) != level) {
                     // If the stored progress moved the slot to another level, the time in that
                     // level starts over.
                     elapsed = 0;
                  }

                  setSlotField(i, 11, elapsed);
               }

               setUnitIdle(i);
            }
         }
      }

      int targetRef;
      int targetType;
      // The high 16 bits of a slot type hold a unit reference. When the active slot is aimed at a
      // type 7 unit and nothing is pending, its current item is dropped.
      if (activeSlot > 0 && (targetRef = getSlotType(activeSlot) >> 16) > 0 && (targetType = getUnitField(targetRef, 0)) == 7 && countPendingUnits() == 0) {
         setSlotField(activeSlot, 1, 3);
         popSlotItem(activeSlot);
      }

   }

   private static void setUnitIdle(int unit) {
      int type;
      if ((type = getSlotType(unit)) == 10) {
         tryPlaceUnit(unit, 7);
      } else if (type == 0 || type == 11) {
         tryPlaceUnit(unit, 10);
      }

   }

   private static boolean canRetreat(int unit) {
      boolean result = false;
      if (getPhase() == 5 && !hasDirection(unit) && !isProtected(unit) && !blocked) {
         result = true;
      }

      return result;
   }

   private static boolean hasPendingOrders() {
      boolean result = false;
      if (countIdleUnits() > 0 || countType11Units() > 0) {
         result = true;
      }

      return result;
   }

   private static boolean isProtected(int unit) {
      boolean result = false;
      if (unitPower(activeSlot) == unit || unitPower(combo3) == unit || unitPower(bonus2) == unit) {
         result = true;
      }

      return result;
   }

   private static int unitPower(int slot) {
      int info;
      return slot > 0 && (info = getSlotType(slot)) > 0 ? getOccupantSlot(info >> 16) : 0;
   }

   private static void runUnitAi(int slot, int phase) {
      int mode = getSlotField(slot, 1);
      int info;
      int unitRef = (info = getSlotType(slot)) >> 16;
      int type = 0;
      if (unitRef > 0) {
         type = getUnitField(unitRef, 0);
      }

      int kind = type;
      int sub = 0;
      if (unitRef > 0) {
         sub = getOccupantSlot(unitRef);
      }

      int subtype = sub;
      if (mode == 3 && info > 0 && getPhase() != 6) {
         queueAttack(slot, unitRef, 0);
         if (kind == 8 || subtype > 0 && !hasDirection(subtype)) {
            setSlotField(slot, 1, 2);
            int cost = getUnitPrice(kind);
            setSlotField(slot, 20, cost);
            setSlotField(slot, 13, cost);
            if (subtype > 0) {
               queueBuild(subtype);
            }
         }

      } else {
         if (mode == 2) {
            int cur = getSlotField(slot, 13);
            int target = getSlotField(slot, 20);
            // Field 20 and field 13 are both set to the price on arrival, so equality marks the
            // first tick of work. Storing cur - 1 keeps this block from running twice. Example:
            // price 100 runs 100 -> 99 -> 74 -> 49 -> 24, and completes on the next tick.
            if (cur == target) {
               if (kind == 8) {
                  startRushTimer();
               }

               if (subtype > 0) {
                  int slotType = getSlotType(subtype);
                  changeSlotLevel(subtype, 0);
                  int handled = 0;
                  if (phase == 1 && getPhase() != 6) {
                     resetSaveState();
                     // 1092 has bits 2, 6 and 10 set, so slot types 2, 6 and 10 skip this branch
                     // and go to finishDelivery. Java masks the shift count to 5 bits, so a type
                     // of 34 tests the same bit as 2.
                     if ((1 << slotType & 1092) == 0) {
                        recordProgress(slotType, subtype);
                        notifyEvent(8);
                        setPending(unitRef, target);
                        handled = 1;
                     }
                  }

                  if (handled == 0) {
                     finishDelivery(unitRef, slotType, target);
                  }
               }

               setSlotField(slot, 13, cur - 1);
               return;
            }

            // Completion happens on the first tick with 25 or less left; otherwise the counter
            // counts down by 25 per tick.
            if (cur <= 25) {
               cur = 0;
               int target2;
               if ((target2 = getOccupantSlot(unitRef)) > 0) {
                  int targetType = getSlotType(target2);
                  if (slot == activeSlot) {
                     flushPanel();
                  }

                  int reissue = 0;
                  // With more than one active slot the counter is reloaded and the slot stays in
                  // mode 2; the queued build orders are reissued below.
                  if (targetType == 10 && countActiveSlots2() > 1) {
                     cur = target;
                     reissue = 1;
                  } else {
                     setSlotField(slot, 1, 3);
                     popSlotItem(slot);
                  }

                  popSlotItem(target2);
                  if (targetType < 10) {
                     int range = computeUnitRange(targetType, getSlotValue2());
                     addSlotCounter(target2, range);
                     drawUnit(11, unitRef, range, 0);
                  } else if (targetType == 10) {
                     int amount = getSlotField(target2, 20);
                     int extraAmount = computeSlotValue(target2);
                     addCollected(amount, extraAmount);
                     drawUnit(12, unitRef, amount, extraAmount);
                     int fx = addEffect(3, 81, -1, 1000);
                     effectSlots[fx * 10 + 7] = amount + extraAmount;
                     if (getSlotLevel(target2) == 5) {
                        setSlotField(target2, 21, getSlotField(target2, 21) | 2);
                     }

                     setCameraFrom(target2, 100);
                  }

                  int newType;
                  if ((newType = getSlotType(target2)) != 0 && newType != 10) {
                     int state = 1;
                     int unitType = getUnitField(unitRef, 0);
                     int wanted;
                     // The target goes to state 2 when the delivering unit belongs to the family
                     // it wants; otherwise it goes to state 1.
                     if (isSameUnitFamily(wanted = getTargetType(newType), unitType)) {
                        state = 2;
                     }

                     setSlotField(target2, 1, state);
                  } else {
                     setUnitIdle(target2);
                  }

                  if (reissue != 0) {
                     issueBuildOrders();
                     queueBuild(buildQueue[0]);
                  }
               } else {
                  setSlotField(slot, 1, 3);
                  popSlotItem(slot);
               }
            } else {
               cur -= 25;
            }

            setSlotField(slot, 13, cur);
         } else if (mode == 1) {
            setSlotField(slot, 14, 25 + getSlotField(slot, 14));
         }

      }
   }

   private static void scanTargets(int x, int y) {
      int cell = findUnitAt(x, y);
      int tgt = 0;
      if (cell > 0) {
         tgt = getUnitField(cell, 0);
      }

      int kind = tgt;
      int tgtSlot;
      if ((tgtSlot = getOccupantSlot(cell)) > 0) {
         int mode = getSlotField(tgtSlot, 1);
         int type = getSlotType(tgtSlot);
         if (mode == 1 && !hasDirection(tgtSlot)) {
            int wanted;
            if (findFreeUnitOfType(wanted = getTargetType(type)) > 0) {
               tryPlaceUnit(tgtSlot, wanted);
               changeSlotLevel(tgtSlot, 0);
            } else {
               showTimedMessage(true);
            }
         } else if (mode == 2) {
            assignAttack(tgtSlot, cell, kind, false);
         } else {
            showTimedMessage(true);
         }

      } else {
         if (kind == 8) {
            if ((demoMode ? bombCount2 : flags2[15]) > 0 && enemyAliveA == 0 && cardsDrawn == 0 && bombCount == 0) {
               // The active slot holds at most 5 items. Items pack the cell in the high 16 bits
               // and the kind 16 in the low bits.
               if (countSlotItems(activeSlot) < 5) {
                  addSlotItem(activeSlot, 16 | cell << 16);
               }
            } else {
               showTimedMessage(true);
            }
         } else if (kind == 30) {
            showTimedMessage(true);
         } else if (cell > 0 && countSlotItems(activeSlot) == 0) {
            int type = getUnitField(cell, 0);
            if (!isSameUnitFamily(1, type) && type != 9) {
               if (isSameUnitFamily(2, type) && combo3 > 0) {
                  showTimedMessage(true);
               } else if (isSameUnitFamily(4, type) && bonus2 > 0) {
                  showTimedMessage(true);
               } else {
                  queueAttack(activeSlot, cell, 0);
               }
            } else {
               showTimedMessage(true);
            }
         }

      }
   }

   private static void updateSelection() {
      int extra = 0;
      if (getSlotField(activeSlot, 1) == 2) {
         ++extra;
      }

      setupPanel(activeSlot, extra);
      int slot;
      int slotRef;
      if ((slotRef = getOccupantSlot(slot = findUnitOfType(7))) > 0) {
         setSlotField(slotRef, 1, 2);
      }

   }

   private static void assignAttack(int slot, int cell, int type, boolean quiet) {
      if (isSameUnitFamily(2, type) && combo3 > 0) {
         addSlotItem(combo3, cell << 16 | 16);
         setSlotField(slot, 1, 3);
      } else if (isSameUnitFamily(4, type) && bonus2 > 0) {
         addSlotItem(bonus2, cell << 16 | 16);
         setSlotField(slot, 1, 3);
      } else if (!quiet) {
         // The same 5-item cap applies here. When quiet is set, the caller gets no message and the
         // slot keeps its mode.
         if (countSlotItems(activeSlot) < 5) {
            addSlotItem(activeSlot, 16 | cell << 16);
            setSlotField(slot, 1, 3);
         } else {
            showTimedMessage(true);
         }
      }

   }

   private static void tickCredits() {
      accumulator2 -= 25;
      if (accumulator2 < 0) {
         // Only one spawn per call. Example: cycleLength 100 and an accumulator of 10 give -15,
         // then 85.
         accumulator2 += cycleLength;
         spawnUnit();
      }

   }

   private static int spawnUnit() {
      if (findFreeUnitOfType(1) > 0) {
         int slotType;
         int unit = allocSlot(slotType = pickRandomBit());
         int cell;
         int pos = getUnitPosition(cell = findUnitOfType(10));
         setSlotPosition(unit, getHigh(pos), getLow(pos));
         updateSlotFlags(unit, achievementBits);
         // The starting countdown is the type's stat 0 less cameraOffset.
         setSlotField(unit, 13, getUnitStat(slotType, 0) - cameraOffset);
         tryPlaceUnit(unit, 1);
         return unit;
      } else {
         return 0;
      }
   }

   private static int createUnit(int slotIndex, int typeIndex, int extra) {
      int info;
      if ((info = findUnitOfType(typeIndex)) > 0) {
         int unit;
         setSlotField(unit = allocSlot(slotIndex), 1, 3);
         // Any slotIndex other than 1, 2 or 3 is stored as bonus2.
         if (slotIndex == 1) {
            activeSlot = unit;
         } else if (slotIndex == 2) {
            enemyAliveA = unit;
         } else if (slotIndex == 3) {
            combo3 = unit;
         } else {
            bonus2 = unit;
         }

         int pos = getUnitPosition(findUnitOfType(10));
         setSlotPosition(unit, getHigh(pos), getLow(pos));
         queueAttack(unit, info, extra);
         return unit;
      } else {
         return 0;
      }
   }

   private static void retireUnit(int slot) {
      int target;
      if ((target = getSlotField(slot, 9)) > 0) {
         // The active slot's order for this slot's target is flagged before the slot's own items
         // are replaced by a single kind 11 item.
         setSlotItemFlag(activeSlot, 16 | target << 16);
      }

      removeSlotItem(slot);
      addSlotItem(slot, 11);
      setSlotField(slot, 21, getSlotField(slot, 21) | 4);
      setCameraFrom(slot, 100);
      countTick(slot);
   }

   private static void damageUnit(int slot) {
      int level = getSlotLevel(slot);
      // Only levels 1 to 4 take the hit, and each hit uses up one drawn card.
      if (cardsDrawn > 0 && level > 0 && level < 5) {
         --cardsDrawn;
         changeSlotLevel(slot, 0);
         changeSlotLevel(slot, 1);
         int fx;
         setEffectPos(fx = addEffect(4, 25, -1, 1000), 0, -40);
         effectSlots[fx * 10 + 7] = slot;
      }

   }

   private static void releaseSlot(int slot) {
      // releaseSlot and claimSlot move one point at a time between the active flag and
      // bonusPoints2, so the total stays the same.
      if (bonusPoints2 > 0 && !isUnitActive(slot)) {
         setUnitActive(slot);
         --bonusPoints2;
      }

   }

   private static void claimSlot(int slot) {
      if (isUnitActive(slot)) {
         setUnitInactive(slot);
         ++bonusPoints2;
      }

   }

   private static void activateBarrage() {
      int slot;
      if ((slot = findFreeUnitOfType(27)) > 0 && isSlotAvailable(slot)) {
         // There is one bit per slot, so slot numbers must stay below 32 to get distinct bits.
         buffFlags |= 1 << slot;
         barrageTimer = 16383;
         addEffect(3, 13, -1, 30000);
         updateAllUnitSpeeds();
      }

   }

   private static void activateNuke() {
      int slot;
      if ((slot = findFreeUnitOfType(28)) > 0 && isSlotAvailable(slot)) {
         buffFlags |= 1 << slot;
         bonusLevel = 16383;
         addEffect(3, 14, -1, 30000);
         // Old type 25 effects are removed first, so each affected slot ends up with exactly one
         // new one.
         removeEffectsOfType(25);

         for(int i = 1; i <= 31; ++i) {
            int kind;
            if ((kind = getSlotField(i, 0)) >= 5 && getSlotLevel(i) > 0) {
               changeSlotLevel(i, 0);
               changeSlotLevel(i, 1);
               int fx;
               setEffectPos(fx = addEffect(4, 25, -1, 1000), 0, -40);
               effectSlots[fx * 10 + 7] = i;
            }
         }

      }
   }

   private static void activateFreeze() {
      int slot;
      if ((slot = findFreeUnitOfType(29)) > 0 && isSlotAvailable(slot)) {
         buffFlags |= 1 << slot;
         combo2 = 16383;
         addEffect(3, 23, -1, 60000);
      }

   }

   private static void queueBuild(int slot) {
      int type;
      // This acts only while the freeze timer combo2 is non-negative, and only on type 10 slots.
      if (slot > 0 && combo2 >= 0 && (type = getSlotType(slot)) == 10) {
         changeSlotLevel(slot, 0);
         changeSlotLevel(slot, 1);
         int fx;
         setEffectPos(fx = addEffect(4, 25, -1, 1000), 0, -40);
         effectSlots[fx * 10 + 7] = slot;
      }

   }

   private static void startRushTimer() {
      // Any non-zero bombCount blocks the type 8 orders in updateUnits and scanTargets.
      bombCount = 30000;
   }

   // Writes the saved progress fields; loadGame reads them back in the same order.
   private static void saveGame() {
      try {
         // Fields written with writeByte keep only their low 8 bits and come back sign-extended to
         // the range -128 to 127.
         saveOut.writeByte(mapWidth);
         saveOut.writeByte(bossHealth);
         saveOut.writeByte(bossMaxHealth);
         saveOut.writeByte(bossPhase);
         saveOut.writeInt(bulletCount);
         saveOut.writeInt(enemyCount);
         saveOut.writeByte(panelLevelD);
         saveOut.writeByte(comboTimer);
         saveOut.writeByte(killCount);

         for(int i = 0; i < 6; ++i) {
            saveOut.writeByte(collisionData[i]);
            saveOut.writeByte(decodedImage[i]);
            saveOut.writeInt(collisionRows[i]);
         }

         saveOut.writeBoolean(emptyTextFlag);
         saveOut.writeByte(menuCursor);
         saveOut.writeInt(menuItemCount);
         saveOut.writeInt(cellRowHeight);
         saveOut.writeInt(cellColWidth);
         // labelText must not be null, and its encoded form must fit in 65535 bytes.
         // resetSaveState sets it to an empty string.
         saveOut.writeUTF(labelText);
         saveOut.writeInt(cashTarget);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * The fields must be read in the order saveGame writes them. A read error leaves earlier fields
    * already overwritten and later ones unchanged.
    */
   private static void loadGame() {
      try {
         mapWidth = input.readByte();
         bossHealth = input.readByte();
         bossMaxHealth = input.readByte();
         bossPhase = input.readByte();
         bulletCount = input.readInt();
         enemyCount = input.readInt();
         panelLevelD = input.readByte();
         comboTimer = input.readByte();
         killCount = input.readByte();

         for(int i = 0; i < 6; ++i) {
            // The three arrays must exist and hold at least 6 entries. loadFrames allocates them.
            collisionData[i] = input.readByte();
            decodedImage[i] = input.readByte();
            collisionRows[i] = input.readInt();
         }

         emptyTextFlag = input.readBoolean();
         menuCursor = input.readByte();
         menuItemCount = input.readInt();
         cellRowHeight = input.readInt();
         cellColWidth = input.readInt();
         labelText = input.readUTF();
         cashTarget = input.readInt();
      } catch (Exception e) {
         ;
      }

   }

   private static void reinitSave() {
      resetSaveState();
   }

   private static void loadFrames() {
      // The save state is reset on every call, while resources are loaded only when still null.
      resetSaveState();
      if (spriteData == null) {
         spriteData = loadResourceBytes(0, 12289, 1506, (byte[])null);
      }

      if (frameIndexA == null) {
         frameIndexA = loadResourceInts(0, 13795, 112, (int[])null);
      }

      if (tileData == null) {
         tileData = loadResourceBytes(0, 17259, 330, (byte[])null);
      }

      if (frameIndexB == null) {
         frameIndexB = loadResourceInts(0, 17589, 12, (int[])null);
      }

      if (layoutData == null) {
         layoutData = loadResourceBytes(0, 13907, 3240, (byte[])null);
      }

      if (frameIndexC == null) {
         frameIndexC = loadResourceInts(0, 17147, 112, (int[])null);
      }

      if (collisionData == null) {
         collisionData = new byte[6];
      }

      if (decodedImage == null) {
         decodedImage = new byte[6];
      }

      if (collisionRows == null) {
         collisionRows = new int[6];
      }

   }

   private static void resetSaveState() {
      bossPhase = 0;
      bulletCount = 0;
      enemyCount = 0;
      panelLevelD = 0;
      // -1 means nothing is set for these fields, and the same holds for killCount below.
      explosionFrame = -1;
      hitFlash = -1;
      bossHealth = 0;
      menuCursor = 0;
      menuItemCount = 0;
      mapWidth = 4;
      bossMaxHealth = 5;
      comboTimer = 0;
      killCount = -1;
      labelText = "";
      cashTarget = 0;
   }
}
