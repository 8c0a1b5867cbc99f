import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Canvas code for the score and unlock screens, the message panel transitions,
// the scripted tutorial steps and the menu that lists unlocks.
public final class MainCanvas extends GameCanvas implements Runnable
{

	public static int[] palette;
	public static int cellCursor;
	public static int cellTotal;
	public static final byte[] chunkPLTE = "PLTE".getBytes();
	public static final byte[] idatTag = "IDAT".getBytes();
	public static byte[] readBuffer = new byte[4096];
	public static byte[] compressedData = new byte[33060];
	public static byte[] imageBuffer = new byte[33060];
	public static Font plainFont = Font.getFont(0, 0, 8);
	public static int frameIndex2;
	public static int selectedIndex2 = -1;
	public static int clipX;
	public static int clipY;
	public static int clipHeight;
	public static int rowIndex;
	public static boolean backspaced;
	public static int visibleCount;
	public static byte[] flags2;
	public static short[] actionFlags;
	public static String[] strings = new String[298];
	public static Graphics graphics;
	public static DataInputStream input;
	public static boolean paused4;
	public static boolean hidden;
	public static boolean autoAdvance;
	public static GameMidlet currentScreen;
	public static Thread gameThread;
	public static MainCanvas instance;
	public static boolean inputHandled;
	public static int[] keyStates = new int[8];
	public static int coins;
	public static int bonusPoints;
	public static int[] cachedBounds;
	public static String[] labels;
	public static int bonus;
	public static int maxTime;
	public static String messageText;
	public static short[] runData = new short[900];
	public static int goldCount;
	public static int laneIndex;
	public static int count;
	public static int lineCapacity;
	public static int enemyTimer;
	public static int ammo;
	public static int alpha;
	public static int boxX;
	public static int boxY;
	public static int boxW;
	public static int panelHeight;
	public static int barX;
	public static int barY;
	public static int anchor;
	public static int currentLine;
	public static String playerName;
	public static int coinsEarned;
	public static byte[] byteTableB;
	public static int[] effectSlots;
	public static int[] cellFlags;
	public static int elapsedTicks;
	public static int[] cellOffsets;
	public static int[] mapWidths;
	public static byte[] costTable;
	public static byte[] itemCount;
	public static int credits;
	public static int combo2;
	public static int activeSlot;
	public static int bonus2;
	public static byte[] chipBytes;
	public static int cashTarget;
	public static int cursorRow;
	public static int cursorCol;
	public static int distanceTravelled;
	public static int endTime;
	public static int audioVolume;
	public static int baseB;
	public static int clockTicks;
	public static int altitude;
	public static int buttonMask;
	public static int cgTimer;
	public static int activeTool;
	public static boolean exitRequested;
	public static boolean blocked;
	public static int accumulatedTime;
	public static int endLevel;
	public static int[] levelBest;
	public static String hintText;
	public static int bonusTimer2;
	public static int rowCount;
	public static short[] sineTable;
	public static boolean isTutorialPending;
	public static boolean flagA;
	public static boolean autoFire;
	public static boolean flagC;
	public static int columnCount;
	public static int currentSetIndex;
	public static int dropCount;
	public static int[] colorTable;
	public static byte[] playerSave;
	public static int dropIndex2;
	public static int dropTotal;
	public static boolean demoMode;
	public static int[] bannerX;
	public static int[] bannerY;
	public static int[] bannerW;
	public static int[] achievementFlags;
	public static int screen;
	public static int substate;
	public static boolean dirty;
	public static int progress;
	public static int startTick;
	public static int delay;
	public static int fadeMode;
	public static int stepId;
	public static int waitTicks;
	public static int stepCount;
	public static int stepTarget;
	public static int selectedId;
	public static boolean[] cellVisible;
	public static boolean[] achievementFlags2;
	public static int cursorIndex;

private static int constantZero()
	{
		return 0;
	}

private static String getCreditName()
	{
		return "Pinwheel";
	}

private static String buildHintText()
	{
		StringBuffer buffer = new StringBuffer();
		// Needs at least 20 entries in cachedBounds and 10 in labels. Placeholders 1 to 3 take the
		// value at 10 + i, the label and the formatted value at i.
		for(int i = 0; i < 10; i++)
		{
			String s = strings[37];
			s = replacePlaceholder(s,"" + cachedBounds[10 + i],1);
			s = replacePlaceholder(s,labels[i],2);
			s = replacePlaceholder(s,formatNumber(cachedBounds[i]),3);
			buffer.append(s);
		}

		return buffer.toString();
	}

private static void showHint()
	{
		showMessage(5,3,buildHintText(),1);
	}

private static boolean trySpendScore(int amount)
	{
		// A slot above -1 means the amount earns a table place. The player is then asked for a
		// name, the entry is inserted and the updated table is shown.
		if(findSlot(0,amount) > -1)
		{
			showMessage(6,3,strings[39],1);
			String name = promptInput(strings[27],"",22,8);
			insertScore(0,name,amount,0,0,null);
			showHint();
			return true;
		} else
		{
			return false;
		}
	}

private static void drawNameEntry()
	{
		if(autoAdvance)
		{
			renderFrame();
			drawFrame(16384);
		}
		String s1 = playerName;
		int k = textWidth(3,s1);
		String s2 = "_";
		int l = textWidth(3,s2);
		// The name and cursor are centred together, so the name does not shift when the cursor
		// blinks off.
		int i1 = k + l;
		int j1 = 64 + panelHeight / 2 - achievementFlags[1];
		graphics.setColor(0xff6df6);
		drawText(3,s1,64 - i1 / 2,j1,36);
		if(backspaced)
		{
			graphics.setColor(0xffffff);
			drawText(3,s2,64 + i1 / 2,j1,40);
		}
		drawLabels(coinsEarned,29);
	}

private static void showMessage(int i, int j, String s, int k)
	{
		drawTextPanel(i,j,s,k,true);
	}

private static void drawTextPanel(int i, int j, String s, int k, boolean _flag)
	{
		drawPanel(i,j,s,k,64,64,_flag);
	}

private static void drawPanel(int i, int j, String s, int k, int l, int i1, boolean _flag)
	{
		drawPanelAt(i,j,s,k,l,i1,min(89,144),89,_flag);
	}

private static void drawPanelAt(int i, int j, String s, int k, int l, int i1, int j1, int k1, boolean _flag)
	{
		screen = i;
		achievementFlags[2] = j;
		// setupMenu reads screen, so screen must be set first. Its padding then grows the inner
		// size on both sides.
		setupMenu(k);
		j1 += 2 * achievementFlags[0];
		k1 += 2 * achievementFlags[1];
		// Turns the centre point into the top-left corner. Example: width 89, padding 5 gives 99,
		// so a centre at 64 puts x at 15.
		l -= j1 / 2;
		i1 -= k1 / 2;
		drawBox(j,s,l,i1,j1,k1,achievementFlags[0],achievementFlags[1],fadeMode,true);
		if(_flag)
		{
			setFocus(-1,true);
		}
		// drawBox has already used the caller's fadeMode, so a value set just before this call (as
		// moveMenuCursor does) affects only this box.
		fadeMode = 15;
		substate = -1;
		progress = 0;
		startTick = elapsedTicks;
		delay = 0;
		removeEffectsOfType(61);
	}

	// Progress is 14-bit fixed point: 0x4000 means the current stage is complete.
private static void updateFade()
	{
		int i = 0;
		if(screen == 1)
		{
			if(substate == 0)
			{
				i = 800;
			}
			if(progress >= 0x4000 && substate < 6)
			{
				i = 800;
				if(substate == 2 || substate == 3)
				{
					i = 400;
				}
			}
		}
		// drawPanelAt leaves substate at -1, so the first call always moves it to 0 with delay 0
		// and a fresh startTick. On screen 1, stage 0 then waits 800 ticks, and each finished
		// stage below 6 starts the next: 400 ticks after stages 2 and 3, 800 otherwise. Other
		// screens stop at substate 0 with progress 0.
		if(i > 0 || substate < 0)
		{
			substate++;
			startTick = elapsedTicks;
			delay = i;
			dirty = true;
		}
		int j = elapsedTicks - startTick;
		if(delay == 0)
		{
			progress = 0;
		} else
		if(j >= delay)
		{
			progress = 0x4000;
		} else
		{
			progress = (0x4000 * j) / delay;
		}
	}

private static void drawFrame(int i)
	{
		drawTransition(i,0x7fffffff,0x7fffffff,0);
	}
private static void drawFrameWithColor(int i, int j)
	{
		drawTransition(i,0x7fffffff,0x7fffffff,j);
	}

private static void drawTransition(int i, int j, int k, int l)
	{
		dirty = false;
		// 0x7fffffff in both coordinates means use the stored box position. Any other pair also
		// moves the panel through shiftPanel once it is fully open.
		boolean _flag = j != 0x7fffffff && k != 0x7fffffff;
		int i1 = boxW;
		int j1 = panelHeight;
		int k1 = (_flag ? j : boxX) + i1 / 2;
		int l1 = (_flag ? k : boxY) + j1 / 2;
		// Below 0x4000 the box is still opening. Width and height are scaled by the amplitude as a
		// 14-bit fraction around the centre found above, so an amplitude of 0x2000 draws the box
		// at half size.
		if(i < 0x4000)
		{
			i1 = (i1 * computeWaveAmplitude(i,0)) >> 14;
			j1 = (j1 * computeWaveAmplitude(i,1)) >> 14;
		}
		switch(achievementFlags[3])
		{
		case 1: // '\001'
		case 2: // '\002'
			drawPanelFrame(k1 - i1 / 2,l1 - j1 / 2,i1,j1,achievementFlags[3]);
			break;

		case 3: // '\003'
			drawFilledBox(k1 - i1 / 2,l1 - j1 / 2,i1,j1,0xff66f1);
			break;

		case 4: // '\004'
			drawFilledBox(k1 - i1 / 2,l1 - j1 / 2,i1,j1,0xffc8fa);
			break;
		}
		// Text, the fade stages and the scroll hints only appear once the box is fully open.
		if(i >= 0x4000)
		{
			updateFade();
			if(_flag)
			{
				shiftPanel(j,k);
			}
			graphics.setColor(l);
			drawPanelText(anchor,barX,barY,bonus >> 10);
			drawEffects(60,-1);
			boolean flag = currentLine > 0 || bonus > 0;
			boolean flag1 = currentLine < count - 1;
			drawScrollHints(flag,flag1);
		}
	}

private static void setupMenu(int i)
	{
		for(int j = 0; j < 7; j++)
		{
			achievementFlags[j] = 0;
		}

		achievementFlags[6] = fontHeight(3);
		if(screen == 1)
		{
			int k = getTotalScore();
			int l = max(textWidth(3,formatNumber(audioVolume)),textWidth(3,formatNumber(k)));
			achievementFlags[5] = l;
		}
		achievementFlags[3] = i;
		if(i == 1)
		{
			achievementFlags[0] = achievementFlags[1] = fontHeight(3) / 3;
		} else
		if(i == 2)
		{
			achievementFlags[0] = achievementFlags[1] = fontHeight(3) / 3;
		} else
		if(i == 3)
		{
			achievementFlags[0] = achievementFlags[1] = fontHeight(3) / 3;
		} else
		if(i == 4)
		{
			achievementFlags[0] = achievementFlags[1] = fontHeight(3) / 3;
		}
	}

private static int getItemInfo(int i, int j)
	{
		if(screen == 1)
		{
			switch(j)
			{
			case 3: // '\003'
			case 4: // '\004'
			case 6: // '\006'
				// Packs width into the high 16 bits and height into the low 16. 0x130015 is 19
				// wide by 21 high, and unknown items get 0.
				return (achievementFlags[5] << 16) | achievementFlags[6];

			case 9: // '\t'
				String s = "" + altitude;
				return (textWidth(3,s) << 16) | fontHeight(3);

			case 11: // '\013'
				String s1 = "" + clockTicks;
				return (textWidth(3,s1) << 16) | fontHeight(3);
			}
		} else
		if(screen == 2)
		{
			switch(j)
			{
			case 1: // '\001'
			case 2: // '\002'
				return (1 << 16) | achievementFlags[6];
			}
		} else
		if(screen == 3)
		{
			if(j >= 1 && j <= 15)
			{
				int k = getUnlockState(j - 1);
				return (getBannerWidth(k) << 16) | getBannerHeight(k);
			}
		}
		if(j == 120)
		{
			return 0x130015;
		} else
		{
			return 0;
		}
	}

private static void drawStats(int i, int j, int k, int l)
	{
		if(screen == 1)
		{
			int i1 = (fontHeight(3) - fontHeight(3)) / 2;
			switch(j)
			{
			case 3: // '\003'
				if(substate >= 1)
				{
					drawText(3,formatNumber(((substate != 1 ? 0x4000 : progress) * audioVolume) >> 14),k,l + i1,20);
				}
				break;

			case 4: // '\004'
				if(substate >= 2)
				{
					drawText(3,formatNumber(((substate != 2 ? 0x4000 : progress) * baseB) >> 14),k,l + i1,20);
				}
				break;

			case 6: // '\006'
				if(substate >= 3)
				{
					drawText(3,formatNumber(getTotalScore()),k,l + i1,20);
				}
				break;

			case 9: // '\t'
				if(substate >= 4)
				{
					drawText(3,"" + altitude,k,l,20);
				}
				break;

			case 11: // '\013'
				if(substate >= 5)
				{
					int j1 = substate != 5 ? 0x4000 : progress;
					drawText(3,"" + ((j1 * clockTicks) >> 14),k,l,20);
				}
				break;
			}
		} else
		if(screen == 2)
		{
			int k1 = getTotalScore();
			switch(j)
			{
			case 1: // '\001'
				drawText(3,formatNumber(k1),k,l,17);
				break;

			case 2: // '\002'
				drawText(3,formatNumber(max(0,k1 - bonusTimer2)),k,l,17);
				break;
			}
		} else
		if(screen == 3)
		{
			if(j >= 1 && j <= 15)
			{
				int l1 = getUnlockState(j - 1);
				drawFrameSprite(l1,k,l,20,0);
				if(dirty)
				{
					layoutItems(61,k + getBannerWidth(l1) / 2,l + getBannerHeight(l1) / 2,getBannerWidth(l1),getBannerHeight(l1),400,1000,true);
				}
			}
		}
		if(j == 120)
		{
			drawFrameSprite(308,k,l,20,0);
		}
	}

private static int getRowSpan(int i)
	{
		if(i == 3)
		{
			return 3;
		}
		if(i == 2)
		{
			return 3;
		} else
		{
			return 3;
		}
	}

private static int getTierColor(int i)
	{
		switch(i)
		{
		default:
			return 0;

		case 1: // '\001'
			return 0xffffff;

		case 2: // '\002'
			return 0xf9b7ea;

		case 3: // '\003'
			return 0xf852ce;
		}
	}

private static void resetSoundState()
	{
		blocked = false;
		actionFlags[958] = 2;
		actionFlags[962] = (short)(demoMode ? 2 : 0);
	}

private static void beginGame()
	{
		blocked = true;
		stepId = 0;
		waitTicks = 0;
		stepCount = 0;
		flagA = true;
		autoFire = true;
		stepTarget = 0;
		if(!isTutorialPending)
		{
			actionFlags[958] = 0;
		}
		actionFlags[962] = 2;
	}

private static void updateScriptStep()
	{
		// Counted per call, so the 2000 wait of step 7 takes 80 calls.
		waitTicks += 25;
		// Looked up before the phase check, because the step 5 and step 9 conditions compare
		// against it.
		int k = findUnitAt(cursorRow,cursorCol);
		if(getPhase() == 7)
		{
			return;
		}
		if((stepId == 9 || stepId == 10) && !hasDirection(stepTarget))
		{
			removeEffectsOfType(42);
		}
		if((stepId < 2 && !hasDirection(activeSlot)) || (stepId == 2 && getSlotField(stepTarget,2) >= 0) || (stepId == 3 && !hasDirection(stepTarget)) || (stepId == 4 && isAtStart()) || (stepId == 5 && k == getSlotField(stepTarget,9)) || (stepId == 7 && waitTicks >= 2000) || (stepId == 8 && hasDirection(stepTarget)) || (stepId == 9 && k == selectedId) || (stepId == 10 && !hasDirection(stepTarget)) || (stepId == 12 && getSlotField(activeSlot,13) > 0) || (stepId == 13 && getSlotField(activeSlot,13) == 0) || (stepId == 14 && hasDirection(stepTarget)) || (stepId == 15 && getPhase() == 8 && elapsedTicks >= 800) || (stepId == 21 && !isTopEitherOf8Or9() && getSlotField(activeSlot,13) == 0) || (stepId == 22 && hasDirection(stepTarget)) || (stepId == 23 && !hasDirection(stepTarget)) || (stepId == 24 && getSlotField(activeSlot,13) > 0) || (stepId == 25 && getSlotField(activeSlot,13) == 0) || (stepId == 26 && !hasDirection(stepTarget)) || (stepId == 28 && getSlotField(activeSlot,13) > 0) || (stepId == 29 && getSlotField(activeSlot,13) == 0))
		{
			stepCount++;
		}
		// Only one step advances per call, and only once stepCount has passed stepId, either
		// because the condition above held or because runStepAction or setStep raised stepCount
		// directly.
		if(stepCount <= stepId)
		{
			return;
		}
		waitTicks = 0;
		// Reads strings[137 + stepId] before the increment, so step n shows strings[136 + n]. A
		// null or empty entry advances silently with no panel.
		String s = strings[137 + ((stepId + 1) - 1)];
		stepId++;
		if(s != null && s.length() > 0)
		{
			pushValue(7);
			showMessage(99,3,s,2);
		}
		if(stepId == 3)
		{
			int i = addEffect(4,42,-1,1000);
			setEffectPos(i,-13,-35);
			effectSlots[i * 10 + 7] = stepTarget;
		} else
		if(stepId == 6)
		{
			autoFire = true;
			flagC = false;
		} else
		if(stepId == 7)
		{
			flagA = true;
			selectedId = findFreeUnitOfType(2);
			setCameraFrom(selectedId,false);
			drawUnit(41,selectedId,0,0);
		} else
		if(stepId == 8)
		{
			setCameraFrom(getSlotField(stepTarget,9),false);
		} else
		if(stepId == 10)
		{
			autoFire = true;
		} else
		if(stepId == 11)
		{
			;
		} else
		if(stepId == 12)
		{
			autoFire = false;
			flagC = false;
			setLimitPercent(10);
		} else
		if(stepId == 13)
		{
			autoFire = true;
			removeEffectsOfType(41);
		} else
		if(stepId == 14)
		{
			setSelectedFromUnit(3);
		} else
		if(stepId == 15)
		{
			autoFire = false;
			setLimitPercent(20);
		} else
		if(stepId == 16)
		{
			removeEffectsOfType(41);
		} else
		if(stepId == 22)
		{
			setSelectedFromUnit(4);
		} else
		if(stepId == 24)
		{
			setLimitPercent(30);
		} else
		if(stepId == 25)
		{
			removeEffectsOfType(41);
		} else
		if(stepId == 27)
		{
			setSelectedFromUnit(7);
			setLimitPercent(40);
		} else
		if(stepId == 28)
		{
			removeEffectsOfType(42);
		} else
		if(stepId == 29)
		{
			removeEffectsOfType(41);
		}
	}

private static void advanceStep()
	{
		setStep(getSlotValue2() <= 0 ? 17 : 19);
	}

private static boolean advanceStepIfSaved()
	{
		if(getSlotValue2() > 0)
		{
			setStep(20);
			return true;
		} else
		{
			setStep(18);
			return false;
		}
	}

private static void setStep(int i)
	{
		stepCount = i;
		// Leaves stepCount one above stepId, so the next updateScriptStep advances straight to
		// step i without testing its condition.
		stepId = i - 1;
	}

private static void setLimitPercent(int i)
	{
		// Example: endTime 5000 at 20 percent gives 1000.
		distanceTravelled = (endTime * i) / 100;
	}

private static void runStepAction()
	{
		if(stepId == 2)
		{
			credits = 2;
			stepTarget = spawnUnit();
			setCameraFrom(getSlotField(stepTarget,9),false);
			clearSlotItems(stepTarget);
			addSlotItem(stepTarget,2);
			addSlotItem(stepTarget,4);
			addSlotItem(stepTarget,6);
			addSlotItem(stepTarget,10);
			addSlotItem(stepTarget,11);
		} else
		if(stepId == 4)
		{
			setCameraFrom(findFreeUnitOfType(7),true);
			flagA = false;
		} else
		if(stepId == 5)
		{
			autoFire = false;
			flagC = true;
		} else
		if(stepId == 6)
		{
			// Lets this step advance on the next update without its own condition.
			stepCount++;
		} else
		if(stepId == 9)
		{
			flagC = true;
		} else
		if(stepId == 8)
		{
			flagA = false;
			autoFire = false;
		} else
		if(stepId == 11)
		{
			stepCount++;
		} else
		if(stepId == 14)
		{
			autoFire = false;
		} else
		if(stepId == 16 || stepId == 19)
		{
			setStep(17);
		} else
		if(stepId == 20)
		{
			setStep(21);
		} else
		if(stepId == 27)
		{
			stepCount++;
		} else
		if(stepId == 30)
		{
			// Two above stepId, so the next two updates pass 31 and then 32 without their
			// conditions, one step per call.
			stepCount = 32;
		} else
		if(stepId == 32)
		{
			resumeAfterStep();
		}
	}

private static void resumeAfterStep()
	{
		// Set on both paths, before the pending tutorial flag decides between exiting and
		// restarting.
		flags2[25] = 1;
		if(isTutorialPending)
		{
			isTutorialPending = false;
			setPendingExit();
		} else
		{
			startStack(0);
			restartLoad();
		}
	}

private static void setCameraFrom(int i, boolean _flag)
	{
		// Ids of 0 or below leave the camera where it is.
		if(i > 0)
		{
			cursorRow = getUnitField(i,3);
			cursorCol = getUnitField(i,2);
			if(_flag)
			{
				resetPosFixed();
			}
		}
	}

private static void setSelectedFromUnit(int i)
	{
		int j = getSlotField(stepTarget,9);
		selectedId = findNearestUnit(i,getUnitField(j,3),getUnitField(j,2));
		drawUnit(41,selectedId,0,0);
	}

private static void allocateUnlockArrays()
	{
		if(cellVisible == null)
		{
			cellVisible = new boolean[15];
		}
		if(achievementFlags2 == null)
		{
			achievementFlags2 = new boolean[15];
		}
	}

private static void resetMenuSelection()
	{
		cursorIndex = 0;
		updateUnlocks(0);
		moveMenuCursor(0);
	}

private static void moveMenuCursor(int i)
	{
		if(i != 0)
		{
			// Cursor moves through the 15 unlock entries with mod. A step of 0 just redraws the
			// current entry.
			cursorIndex = mod(cursorIndex + i,15);
		}
		int j = 45 - fontHeight(3);
		int k = min(102,144);
		String s = strings[65 + cursorIndex];
		fadeMode = 8;
		drawPanelAt(99,3,s,2,64,48 + j / 2 + 35,k,j,true);
	}

	// Recomputes the unlock flags and returns how many became unlocked since the last call.
private static int updateUnlocks(int i)
	{
		// flags2[112] acts as a floor on the count, so the count-based unlocks at 10, 15 and 20
		// never drop below it.
		i = max(i,flags2[112]);
		// Keeps the previous state so the last loop can report only entries that changed from
		// locked to unlocked. Both arrays must already exist (allocateUnlockArrays).
		for(int j = 0; j < 15; j++)
		{
			achievementFlags2[j] = cellVisible[j];
		}

		int k = getOption(9);
		cellVisible[0] = k >= 3000;
		cellVisible[1] = k >= 10000;
		cellVisible[2] = k >= 25000;
		cellVisible[3] = k >= 50000;
		cellVisible[4] = k >= 100000;
		for(int j = 0; j < 5; j++)
		{
			cellVisible[5 + j] = getLevelScore((j + 1) * 10) > 0;
		}

		cellVisible[10] = false;
		cellVisible[11] = false;
		cellVisible[12] = false;
		if(i >= 20)
		{
			cellVisible[12] = true;
		}
		if(i >= 15)
		{
			cellVisible[11] = true;
		}
		if(i >= 10)
		{
			cellVisible[10] = true;
		}
		cellVisible[13] = getLevelScore(50) > 0;
		cellVisible[14] = cellVisible[13];
		// The last entry needs level 50 scored and every level 1 to 50 at or above its tier-2
		// threshold.
		for(int j = 1; j <= 50; j++)
		{
			cellVisible[14] &= getLevelScore(j) >= getLevelThreshold(j,2);
		}

		int l = 0;
		for(int j = 0; j < 15; j++)
		{
			achievementFlags2[j] = cellVisible[j] && !achievementFlags2[j];
			if(achievementFlags2[j])
			{
				l++;
			}
		}

		return l;
	}

/**
 * 1 means unlocked and 2 locked. The value is used directly as the sprite frame and the banner
 * size index.
 */
private static int getUnlockState(int i)
	{
		if(cellVisible[i])
		{
			return 1;
		} else
		{
			return 2;
		}
	}

private static void drawMenuItem()
	{
		int i = getUnlockState(cursorIndex);
		int j = 15 - fontHeight(3) / 2;
		fontHeight(3);
		graphics.setColor(cellVisible[cursorIndex] ? 0xff6df6 : 0x808080);
		drawText(3,strings[49 + cursorIndex],64,j,17);
		drawFrameSprite(i,64,51,3,0);
		drawFrameSprite(0,31,51,3,4);
		drawFrameSprite(0,97,51,3,0);
		drawFrame(0x4000);
	}

public MainCanvas()
	{
		super(false);
	}

public MainCanvas(GameMidlet gamemidlet1)
	{
		super(false);
		currentScreen = gamemidlet1;
		instance = this;
		setFullScreenMode(true);
		// Created but not started here.
		gameThread = new Thread(this);
	}
}
