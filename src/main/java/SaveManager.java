/*
 * Holds the game's shared progress in static fields and stores it in the record store. A small
 * index record keeps each mode's slot titles and times, which modes are opened and passUnlocked,
 * with a second "_bak" copy. Each of the three modes has three slot records holding a full game
 * snapshot. The menu (showSaveMenu, drawSaveMenu, handleKey) picks a slot. Saving writes the index
 * first and then serializeGame's bytes, and loadGame reads the fields back in the same order.
 * initSlots must run before any other slot method, since the slot arrays stay null until then.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreNotFoundException;

public class SaveManager {
	/**
	 * Replaced by a fresh Hero in resetState, after the other team fields are cleared.
	 */
	public static Hero profile;
	public static Fighter[] teamRoles;
	public static Equipment[] teamEquips;
	/**
	 * Each entry is an int pair, saved as [0] then [1].
	 */
	public static int[][] teamItems;
	public static int teamMoney;
	/**
	 * loadGame appends to this list without clearing it, so a load starts from an empty list only
	 * after resetState has nulled it.
	 */
	public static short[] openedBoxNums;
	public static short[] mechAlreadyIds;
	public static short[] deletedRoleIds;
	public static boolean allowShowRadar;
	public static short[] cnIds;
	public static String[] cnNames;
	/**
	 * Unlike the other appended lists, loadGame clears this one itself before refilling it.
	 */
	public static int[] finishedEvents;
	public static int phase;
	public static Task[] tasks;
	public static boolean roleInfoUiOpen = true;
	public static boolean weaponUiOpen;
	public static boolean sysUiOpen;
	public static boolean mapUiOpen;
	public static boolean shortCutUiOpen;
	public static boolean findUiOpen;
	public static boolean auxUiOpen;
	public static boolean extraUiOpen;
	public static byte musicVolume = 60;
	public static byte soundVolume = 60;
	public static byte[] bossFlags;
	/**
	 * Parallel to Mechanism.numbers. Entries are saved as (number, state) pairs and matched back
	 * by number, so a saved number that is no longer listed is skipped. resetState copies into
	 * this array, so it must already be allocated.
	 */
	public static byte[] mechStates;
	/**
	 * Parallel to Task.taskIds. resetState reallocates it at that length with all states zero.
	 */
	public static byte[] taskStates;
	/**
	 * Parallel to GameData.challengeIds and matched back by code on load.
	 */
	public static byte[] challengeStates;
	/** Music on (the player's answer at start), sound effects on; not saved. */
	public static boolean musicOn;
	public static boolean soundOn;
	public static boolean gameEnded;

	/**
	 * Sets six of the eight UI flags; auxUiOpen and extraUiOpen are left unchanged.
	 */
	public static void setUiFlags(boolean open) {
		roleInfoUiOpen = open;
		weaponUiOpen = open;
		mapUiOpen = open;
		sysUiOpen = open;
		shortCutUiOpen = open;
		findUiOpen = open;
	}

	/**
	 * Not saved. resetState puts it back to 1000.
	 */
	private static short nextId = 1000;

	/**
	 * Post-increment, so the first call returns 1000 and the next returns 1001. Past 32767 the
	 * short wraps to -32768.
	 */
	public static short allocateId() {
		return nextId++;
	}

	/**
	 * Name of the slot index record, set in initSlots. Its backup copy is this name plus "_bak".
	 */
	private static String recordName;
	public static boolean passUnlocked;

	/**
	 * Shown above the slot boxes, indexed by mode.
	 */
	private static String[] modeNames;
	/**
	 * Store names by [mode][slot], e.g. the rmsNames prefix plus "story_1".
	 */
	private static String[][] recordNames;
	/**
	 * Persisted in the index record. Only mode 0 starts opened.
	 */
	private static boolean[] modeOpened;
	/**
	 * An empty string marks an empty slot; the menu and hasSlotData both test for it.
	 */
	private static String[][] slotTitles;
	private static String[][] slotTimes;

	/**
	 * 0 is story, 1 is endless (isEndlessMode) and 2 is survival (isSurvivalMode). It indexes
	 * every [mode][slot] array.
	 */
	private static byte mode;
	/**
	 * Moved by handleKey and kept between menu openings.
	 */
	private static byte selectedSlot;

	private static boolean isSaveMode;
	private static boolean menuVisible;

	/**
	 * Set around saveGame in handleKey so a confirm key cannot start a second save while one is
	 * running. closeMenu also clears it.
	 */
	private static boolean busy;

	/**
	 * Builds the tables only on the first call, guarded by recordNames being null. It reads no
	 * records; loadSlots fills the titles, times and flags afterwards.
	 */
	public static void initSlots() {
		if (recordNames == null) {
			modeNames = new String[3];
			modeNames[0] = "Chế độ Kịch bản";
			modeNames[1] = "Chế độ Vô hạn";
			modeNames[2] = "Chế độ Sinh tồn";

			recordNames = new String[3][3];
			for (int i = 0; i < 3; ++i) {
				recordNames[0][i] = GameConfig.rmsNames[0] + "story_" + (i + 1);
				recordNames[1][i] = GameConfig.rmsNames[0] + "recom_" + (i + 1);
				recordNames[2][i] = GameConfig.rmsNames[0] + "exist_" + (i + 1);
			}
			modeOpened = new boolean[3];
			modeOpened[0] = true;

			slotTitles = new String[3][3];
			slotTimes = new String[3][3];
			for (int i = 0; i < slotTitles.length; ++i) {
				for (int j = 0; j < slotTitles[i].length; ++j) {
					slotTitles[i][j] = "";
					slotTimes[i][j] = "";
				}
			}
			recordName = GameConfig.rmsNames[0] + "hand";
		}
	}

	/**
	 * Needs initSlots first, since it reads recordNames.length. With three modes, values up to 2
	 * pass and 3 fails.
	 */
	public static boolean isValidMode(byte modeIndex) {
		return modeIndex <= recordNames.length - 1;
	}

	/**
	 * An invalid value is only logged, and the current mode is kept.
	 */
	public static void setMode(byte newMode) {
		if (isValidMode(newMode)) {
			mode = newMode;

			System.out.println("Thiết trí hình thức thành công trước mặt hình thức: " + mode);
		} else {
			System.out.println("Thiết trí trò chơi hình thức thất bại, không tồn tại trò chơi hình thức:" + newMode);
		}
	}

	/**
	 * The story is cleared: passUnlocked is set and the slot index saved with it. Modes open
	 * through unlockMode.
	 */
	public static void onGameEnd() {
		passUnlocked = true;
		saveSlots();
	}

	public static boolean isEndlessMode() {
		return mode == 1;
	}

	public static boolean isSurvivalMode() {
		return mode == 2;
	}

	/**
	 * Persists at once through saveSlots, which writes both the index and its backup.
	 */
	public static void unlockMode(byte modeIndex) {
		if (isValidMode(modeIndex)) {
			modeOpened[modeIndex] = true;
			saveSlots();
		} else {
			System.out.println("Mở ra trò chơi hình thức thất bại, không tồn tại trò chơi hình thức:" + modeIndex);
		}
	}

	/**
	 * Mode 0 is always available. Modes 1 and 2 need their opened flag or
	 * CheatForm.allModeEnabled. An index that fails isValidMode returns true.
	 */
	public static boolean isModeAvailable(byte modeIndex) {
		boolean available = true;
		if (isValidMode(modeIndex)) {
			if (modeIndex == 1) {
				if (!modeOpened[modeIndex] && !CheatForm.allModeEnabled) {
					available = false;
				}
			} else if (modeIndex == 2 && !modeOpened[modeIndex] && !CheatForm.allModeEnabled) {
				available = false;
			}
		}
		return available;
	}

	/**
	 * True as soon as one slot of the mode has a non-empty title.
	 */
	public static boolean hasSlotData(byte modeIndex) {
		boolean found = false;
		if (isValidMode(modeIndex)) {
			for (int slot = 0; slot < slotTitles[modeIndex].length; ++slot) {
				if (!slotTitles[modeIndex][slot].equals("")) {
					found = true;
					break;
				}
			}
		}
		return found;
	}

	/**
	 * Mode and selectedSlot keep their previous values, so the cursor reopens where it was left.
	 */
	public static void showSaveMenu(boolean saveMode) {
		isSaveMode = saveMode;
		menuVisible = true;
	}

	public static boolean isMenuVisible() {
		return menuVisible;
	}

	/**
	 * The vertical start centers rmsCount boxes, each two lines tall, with 5-pixel gaps. With
	 * screenHeight 320, lineHeight 20 and rmsCount 3: slotHeight is 40, the stack is 3*40+2*5 =
	 * 130, and top is (320-130)/2 = 95. The boxes then start at 95, 140 and 185.
	 */
	public static void drawSaveMenu(Graphics g) {
		if (menuVisible) {
			int boxWidth = GameCanvas.instance.screenWidth - 10;
			int slotHeight = Utils.lineHeight << 1;
			int top = (GameCanvas.instance.screenHeight - slotHeight * GameConfig.rmsCount - 5 * (GameConfig.rmsCount - 1)) / 2;
			g.setColor(858407);
			g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
			g.setColor(16777215);
			// The mode name sits just above the first box.
			g.drawString(modeNames[mode], 5, top, Graphics.BOTTOM | Graphics.LEFT);
			for (int slot = 0; slot < GameConfig.rmsCount; ++slot) {
				short offset;
				BaseScreen.drawBox(g, 5, top + (offset = (short) ((slotHeight + 5) * slot)), boxWidth, slotHeight, slot == selectedSlot);
				if (slot == selectedSlot) {
					g.setColor(16777215);
				} else {
					g.setColor(6456990);
				}
				if (slotTitles[mode][slot].equals("")) {
					// The single line is moved down half a line to sit in the middle of the two-line box.
					g.drawString("Không có dữ liệu lưu", GameCanvas.instance.screenWidth / 2, top + Utils.lineHeight / 2 + offset, Graphics.TOP | Graphics.HCENTER);
				} else {
					g.drawString(slotTitles[mode][slot], GameCanvas.instance.screenWidth / 2, top + offset, Graphics.TOP | Graphics.HCENTER);
					g.drawString(slotTimes[mode][slot], GameCanvas.instance.screenWidth / 2, top + Utils.lineHeight + offset, Graphics.TOP | Graphics.HCENTER);
				}
			}
			BaseScreen.drawSoftKeys(g, (byte) 4);
		}
	}

	/**
	 * Three key codes confirm and 1 or 6 move the cursor. In save mode the menu stays open after
	 * saving. In load mode only a non-empty slot is accepted; it calls resetGame and then closes
	 * the menu.
	 */
	public static void handleKey(int key) {
		if (menuVisible) {
			if (key == KeyMap.softLeftCode || key == 8 || key == 51) {
				if (isSaveMode) {
					if (!busy) {
						busy = true;
						saveGame();
						busy = false;
					}
				} else if (!slotTitles[mode][selectedSlot].equals("")) {
					GameCanvas.instance.resetGame();
					closeMenu();
				}
			} else if (key == 1 || key == 6) {
				// The cursor moves between 0 and rmsCount-1.
				selectedSlot = (byte) GraphicsUtil.stepIndex(selectedSlot, GameConfig.rmsCount - 1, key, false);
			} else if (key == KeyMap.softRightCode) {
				closeMenu();
			}
		}
	}

	private static void closeMenu() {
		menuVisible = false;
		busy = false;
	}

	/**
	 * Layout: nine UTF (title, time) pairs in mode-major order, then one boolean per mode, then
	 * passUnlocked. loadSlots reads this exact order, so both must change together.
	 */
	public static void saveSlots() {
		try {
			System.out.println("------ đầu bản ghi chép lưu trữ -------");
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteOut);

			byte[] data;
			for (int i = 0; i < slotTitles.length; ++i) {
				for (int j = 0; j < slotTitles[i].length; ++j) {
					writeStringField(out, slotTitles[i][j], "Model_TitleName");
					writeStringField(out, slotTimes[i][j], "Model_Time");
				}
			}
			for (int i = 0; i < modeOpened.length; ++i) {
				writeBooleanField(out, modeOpened[i], "Model_Open");
			}
			writeBooleanField(out, passUnlocked, "Model_Pass");
			if ((data = byteOut.toByteArray()) != null) {
				writeRecord(recordName, data);
				System.out.println("------ lưu trữ hoàn thành, số liệu chiều dài : " + data.length + "------");
				// The same bytes go to the backup, so loadSlots has a copy to fall back on.
				writeRecord(recordName + "_bak", data);
				System.out.println("------ đổi mới đầu văn kiện dành trước lưu trữ ------");
			} else {
				System.out.println("Thu hoạch tồn trữ số liệu thất bại, số liệu vi không!");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Falls back to the backup only when readRecord returns null for the main record. A short or
	 * corrupt record throws partway; fields read before the failure keep their new values, and the
	 * rest keep their old ones.
	 */
	public static void loadSlots() {
		try {
			byte[] data;
			System.out.println("------ đầu bản ghi chép lấy ngăn cản -------");
			if ((data = readRecord(recordName)) == null) {
				data = readRecord(recordName + "_bak");
				System.out.println("------ đầu văn kiện không tồn tại, tìm tòi đầu văn kiện dành trước lưu trữ -------");
			}
			if (data != null) {
				ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
				DataInputStream in = new DataInputStream(byteIn);

				for (int i = 0; i < slotTitles.length; ++i) {
					for (int j = 0; j < slotTitles[i].length; ++j) {
						slotTitles[i][j] = readStringField(in, "Model_TitleName");
						slotTimes[i][j] = readStringField(in, "Model_Time");
					}
				}
				for (int i = 0; i < modeOpened.length; ++i) {
					modeOpened[i] = readBooleanField(in, "Model_Open");
				}
				passUnlocked = readBooleanField(in, "Model_Pass");
				System.out.println("------ lấy ngăn cản hoàn thành, số liệu chiều dài : " + data.length + "------");
			} else {
				System.out.println("Đọc đến dữ liệu thất bại, số liệu vi không!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The slot header is updated and saved before the game record. A record that cannot be written
	 * (the store is full) leaves the slot empty, as the old record is already gone.
	 */
	public static void saveGame() {
		try {
			// The slot title is the current scene name, and the time line is the formatted current
			// time.
			slotTitles[mode][selectedSlot] = GameCanvas.instance.gameScreen.sceneScreen.getSceneName();
			slotTimes[mode][selectedSlot] = GraphicsUtil.formatCurrentTime();
			saveSlots();
			System.out.println("------ trò chơi lưu trữ -------");
			byte[] data;
			if ((data = serializeGame()) != null) {
				if (!writeRecord(recordNames[mode][selectedSlot], data)) {
					slotTitles[mode][selectedSlot] = "";
					slotTimes[mode][selectedSlot] = "";
					saveSlots();
					MessageBox.show("Lưu trữ thất bại!");
					return;
				}
				// Reached only after the slot record was written.
				TopUpPage.resetCounters();
				System.out.println("------ lưu trữ hoàn thành, số liệu chiều dài : " + data.length + "------");
			} else {
				System.out.println("Thu hoạch tồn trữ số liệu thất bại, số liệu vi không!");
			}
			MessageBox.show("Lưu trữ đã hoàn thành!");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the record of the current mode and selected slot, mirroring serializeGame field by
	 * field. If reading fails partway, the inner catch keeps the fields already applied, leaves
	 * the rest unchanged, and still logs completion.
	 */
	public static void loadGame() {
		try {
			System.out.println("------ trò chơi lấy ngăn cản -------");
			byte[] data;
			if ((data = readRecord(recordNames[mode][selectedSlot])) != null) {
				try {
					ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
					DataInputStream in;
					// SceneScreen and Hero come first in the stream, so their own formats
					// decide where every later field starts.
					SceneScreen.load(in = new DataInputStream(byteIn));
					Hero.load(in);
					byte count;
					// A zero count keeps whatever teamRoles already held. Each role is rebuilt
					// from its id alone, with the other constructor arguments zero.
					if ((count = readByteField(in, "teamRole")) > 0) {
						teamRoles = new Fighter[count];
						for (int i = 0; i < count; ++i) {
							teamRoles[i] = new BattleRole(readShortField(in, "teamRole"), 0, 0, 0);
						}
						GameScreen.printParty();
					}
					// teamEquips is cleared before each piece is rebuilt. Equipment.load reads
					// that piece's own fields after its id.
					count = readByteField(in, "teamEquip");
					teamEquips = null;
					for (int i = 0; i < count; ++i) {
						Equipment equipment = Equipment.createById(readShortField(in, "teamEquip"));
						equipment.load(in);
						Equipment.appendTo(equipment);
					}
					count = readByteField(in, "teamItems");
					// Each entry is two ints handed to ItemEffects.addItem in the order they were
					// written.
					teamItems = null;
					for (int i = 0; i < count; ++i) {
						ItemEffects.addItem(readIntField(in, "teamItems"), readIntField(in, "teamItems"));
					}
					teamMoney = readIntField(in, "teamMoney");
					// This count and the mechanism and event counts are shorts, not bytes,
					// matching the write side.
					short entryCount = readShortField(in, "openedBoxNumArr");
					for (int i = 0; i < entryCount; ++i) {
						openedBoxNums = Utils.append(openedBoxNums, readShortField(in, "openedBoxNumArr"));
					}
					// The state byte is read even when the number is unknown, so the stream stays
					// aligned for the next pair.
					entryCount = readShortField(in, "mechState");
					for (int i = 0; i < entryCount; ++i) {
						short number = readShortField(in, "mechState_num");
						byte state = readByteField(in, "mechState");
						short index;
						if ((index = GameData.indexOfShort(Mechanism.numbers, number)) >= 0) {
							mechStates[index] = state;
						}
					}
					count = readByteField(in, "mechAlready");
					for (int i = 0; i < count; ++i) {
						mechAlreadyIds = Utils.append(mechAlreadyIds, readShortField(in, "mechAlready"));
					}
					count = readByteField(in, "deleteRoleIdArr");
					for (int i = 0; i < count; ++i) {
						deletedRoleIds = Utils.append(deletedRoleIds, readShortField(in, "deleteRoleIdArr"));
					}
					allowShowRadar = readBooleanField(in, "allowShowRadar");
					count = readByteField(in, "cnId");
					for (int i = 0; i < count; ++i) {
						cnIds = Utils.append(cnIds, readShortField(in, "cnId"));
						cnNames = Utils.append(cnNames, readStringField(in, "cnName"));
					}
					finishedEvents = null;
					entryCount = readShortField(in, "finishedEvents");
					for (int i = 0; i < entryCount; ++i) {
						finishedEvents = Utils.append(finishedEvents, readIntField(in, "finishedEvents"));
					}
					phase = readIntField(in, "phase");
					entryCount = readShortField(in, "taskState");
					for (int i = 0; i < entryCount; ++i) {
						short number = readShortField(in, "taskState_num");
						byte state = readByteField(in, "taskState");
						short index;
						if ((index = GameData.indexOfShort(Task.taskIds, number)) >= 0) {
							taskStates[index] = state;
						}
					}
					short taskCount;
					// Written as a byte, though it is held in a short here.
					taskCount = readByteField(in, "doTasks");
					for (int i = 0; i < taskCount; ++i) {
						tasks = Task.addTask(tasks, new Task(readShortField(in, "doTasks")));
					}
					roleInfoUiOpen = readBooleanField(in, "openRoleInfoUI");
					weaponUiOpen = readBooleanField(in, "openWeaponUI");
					sysUiOpen = readBooleanField(in, "openSysUI");
					mapUiOpen = readBooleanField(in, "openMapUI");
					shortCutUiOpen = readBooleanField(in, "openShortCutUI");
					findUiOpen = readBooleanField(in, "openFindUI");
					ShopScreen.load(in);
					// Music volume goes through GameCanvas.setVolume; sound volume is only stored.
					GameCanvas.setVolume(readByteField(in, "musicVolume"));
					soundVolume = readByteField(in, "soundVolume");
					byte bossCount;
					// The array is sized from the saved count and then filled.
					bossFlags = new byte[bossCount = readByteField(in, "alreadyBoss")];
					for (int i = 0; i < bossCount; ++i) {
						bossFlags[i] = readByteField(in, "alreadyBoss");
					}
					// Codes missing from GameData.challengeIds are read and dropped.
					byte challengeCount = readByteField(in, "challenge");
					for (int i = 0; i < challengeCount; ++i) {
						byte code = readByteField(in, "challenge");
						byte state = readByteField(in, "challenge");
						short index;
						if ((index = GameData.indexOfByte(GameData.challengeIds, code)) >= 0) {
							challengeStates[index] = state;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				System.out.println("------ lấy ngăn cản hoàn thành, số liệu chiều dài : " + data.length + "------");
			} else {
				System.out.println("Đọc đến dữ liệu thất bại, số liệu vi không!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the slot record. loadGame reads the same fields in the same order with the same
	 * widths (byte, short, int, UTF), so any change here must be made there too. The label strings
	 * only go to the debug log and do not affect the bytes. On an exception null is returned, so
	 * no partial record is written.
	 */
	static byte[] serializeGame() {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(byteOut);
		try {
			SceneScreen.save(out);
			Hero.save(out);

			// A null array is written as count 0 with no entries, which loadGame reads back as
			// nothing to add.
			writeByteField(out, (byte) (teamRoles != null ? teamRoles.length : 0), "teamRole");
			for (int i = 0; teamRoles != null && i < teamRoles.length; ++i) {
				writeShortField(out, teamRoles[i].unitId, "teamRole");
			}
			writeByteField(out, (byte) (teamEquips != null ? teamEquips.length : 0), "teamEquip");
			for (int i = 0; teamEquips != null && i < teamEquips.length; ++i) {
				writeShortField(out, teamEquips[i].itemId, "teamEquip");
				teamEquips[i].save(out);
			}
			writeByteField(out, (byte) (teamItems != null ? teamItems.length : 0), "teamItems");
			for (int i = 0; teamItems != null && i < teamItems.length; ++i) {
				// Each entry is a pair of ints. loadGame passes them to ItemEffects.addItem in
				// this same order, relying on Java evaluating arguments left to right.
				writeIntField(out, teamItems[i][0], "teamItems");
				writeIntField(out, teamItems[i][1], "teamItems");
			}
			writeIntField(out, teamMoney, "teamMoney");
			writeShortField(out, (short) (openedBoxNums != null ? openedBoxNums.length : 0), "openedBoxNumArr");
			for (int i = 0; openedBoxNums != null && i < openedBoxNums.length; ++i) {
				writeShortField(out, openedBoxNums[i], "openedBoxNumArr");
			}
			// Written as (number, state) pairs so that loadGame can match states by number rather
			// than by position.
			writeShortField(out, (short) mechStates.length, "mechState");
			for (int i = 0; i < mechStates.length; ++i) {
				writeShortField(out, Mechanism.numbers[i], "mechState_num");
				writeByteField(out, mechStates[i], "mechState");
			}
			writeByteField(out, (byte) (mechAlreadyIds != null ? mechAlreadyIds.length : 0), "mechAlready");

			for (int i = 0; mechAlreadyIds != null && i < mechAlreadyIds.length; ++i) {
				writeShortField(out, mechAlreadyIds[i], "mechAlready");
			}
			writeByteField(out, (byte) (deletedRoleIds != null ? deletedRoleIds.length : 0), "deleteRoleIdArr");
			for (int i = 0; deletedRoleIds != null && i < deletedRoleIds.length; ++i) {
				writeShortField(out, deletedRoleIds[i], "deleteRoleIdArr");
			}
			writeBooleanField(out, allowShowRadar, "allowShowRadar");
			writeByteField(out, (byte) (cnIds != null ? cnIds.length : 0), "cnId");
			for (int i = 0; cnIds != null && i < cnIds.length; ++i) {
				writeShortField(out, cnIds[i], "cnId");
				writeStringField(out, cnNames[i], "cnName");
			}
			writeShortField(out, (short) (finishedEvents != null ? finishedEvents.length : 0), "finishedEvents");
			for (int i = 0; finishedEvents != null && i < finishedEvents.length; ++i) {
				writeIntField(out, finishedEvents[i], "finishedEvents");
			}
			writeIntField(out, phase, "phase");
			writeShortField(out, (short) taskStates.length, "taskState");
			for (int i = 0; i < taskStates.length; ++i) {
				writeShortField(out, Task.taskIds[i], "taskState_num");
				writeByteField(out, taskStates[i], "taskState");
			}
			writeByteField(out, (byte) (tasks != null ? tasks.length : 0), "doTasks");
			for (int i = 0; tasks != null && i < tasks.length; ++i) {
				writeShortField(out, tasks[i].taskId, "doTasks");
			}
			writeBooleanField(out, roleInfoUiOpen, "openRoleInfoUI");
			writeBooleanField(out, weaponUiOpen, "openWeaponUI");
			writeBooleanField(out, sysUiOpen, "openSysUI");
			writeBooleanField(out, mapUiOpen, "openMapUI");
			writeBooleanField(out, shortCutUiOpen, "openShortCutUI");
			writeBooleanField(out, findUiOpen, "openFindUI");
			ShopScreen.save(out);
			writeByteField(out, musicVolume, "musicVolume");
			writeByteField(out, soundVolume, "soundVolume");

			writeByteField(out, (byte) (bossFlags != null ? bossFlags.length : 0), "alreadyBoss");
			for (int i = 0; bossFlags != null && i < bossFlags.length; ++i) {
				writeByteField(out, bossFlags[i], "emVolume");
			}
			writeByteField(out, (byte) (challengeStates != null ? challengeStates.length : 0), "challengeState");
			for (int i = 0; i < challengeStates.length; ++i) {
				writeByteField(out, GameData.challengeIds[i], "challengeState");
				writeByteField(out, challengeStates[i], "challengeState");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return byteOut.toByteArray();
	}

	/**
	 * Logs the label and value through CheatForm.debugLog, then writes 4 bytes. The short, byte
	 * and boolean writers below follow the same pattern at 2, 1 and 1 bytes; writeUTF adds a
	 * 2-byte length prefix.
	 */
	public static void writeIntField(DataOutputStream out, int value, String label) throws IOException {
		CheatForm.debugLog(label + " " + value);
		out.writeInt(value);
	}

	public static void writeShortField(DataOutputStream out, short value, String label) throws IOException {
		CheatForm.debugLog(label + " " + value);
		out.writeShort(value);
	}

	public static void writeByteField(DataOutputStream out, byte value, String label) throws IOException {
		CheatForm.debugLog(label + " " + value);
		out.writeByte(value);
	}

	public static void writeStringField(DataOutputStream out, String value, String label) throws IOException {
		CheatForm.debugLog(label + " " + value);
		out.writeUTF(value);
	}

	public static void writeBooleanField(DataOutputStream out, boolean value, String label) throws IOException {
		CheatForm.debugLog(label + " " + value);
		out.writeBoolean(value);
	}

	/**
	 * Reads first and then logs, so a read that throws logs nothing.
	 */
	public static int readIntField(DataInputStream in, String label) throws IOException {
		int value = in.readInt();
		CheatForm.debugLog(label + " " + value);
		return value;
	}

	public static short readShortField(DataInputStream in, String label) throws IOException {
		short value = in.readShort();
		CheatForm.debugLog(label + " " + value);
		return value;
	}

	public static byte readByteField(DataInputStream in, String label) throws IOException {
		byte value = in.readByte();
		CheatForm.debugLog(label + " " + value);
		return value;
	}

	public static String readStringField(DataInputStream in, String label) throws IOException {
		String value = in.readUTF();
		CheatForm.debugLog(label + " " + value);
		return value;
	}

	public static boolean readBooleanField(DataInputStream in, String label) throws IOException {
		boolean value = in.readBoolean();
		CheatForm.debugLog(label + " " + value);
		return value;
	}

	/**
	 * Each store keeps a single record holding the whole payload. If opening fails, store stays
	 * null and the write throws, which is caught and printed. Returns whether the record was written.
	 */
	public static boolean writeRecord(String name, byte[] data) {
		RecordStoreWrapper store = null;
		try {
			// recreate the store so it holds only the new record
			(store = RecordStoreWrapper.openStore(name, true)).close();
			RecordStoreWrapper.deleteStore(name);
			store = RecordStoreWrapper.openStore(name, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			try {
				store.writeRecords(data, 0, data.length);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} finally {
			if (store != null) {
				try {
					store.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Also returned when the write succeeded but closing the store failed.
		return true;
	}

	/**
	 * Returns the first record the enumeration yields, which is the whole payload because
	 * writeRecord leaves one record per store. Returns null when the store is missing, empty or
	 * unreadable.
	 */
	public static byte[] readRecord(String name) {
		byte[] data = null;
		RecordStoreWrapper store = null;
		try {
			try {
				RecordEnumeration enumeration;
				if ((store = RecordStoreWrapper.openStore(name, false)) != null && (enumeration = store.enumerate(null, null, false)).hasNextElement()) {
					data = store.fetchRecord(enumeration.nextRecordId());
				}
			} catch (RecordStoreNotFoundException e) {
				System.out.println("Không tìm được chỉ định lưu trữ: " + name);
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} finally {
			try {
				if (store != null) {
					store.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	/**
	 * Clears the team and world progress and puts the UI flags back to their field defaults.
	 * challengeStates, the volumes, auxUiOpen, extraUiOpen and the slot index are left as they
	 * are.
	 */
	public static void resetState() {
		teamRoles = null;
		teamEquips = null;
		teamItems = null;
		teamMoney = 0;

		openedBoxNums = null;
		mechAlreadyIds = null;
		deletedRoleIds = null;
		cnIds = null;
		cnNames = null;
		allowShowRadar = false;
		finishedEvents = null;
		phase = 0;
		tasks = null;

		roleInfoUiOpen = true;
		weaponUiOpen = false;
		sysUiOpen = false;
		mapUiOpen = false;
		shortCutUiOpen = false;
		findUiOpen = false;

		ShopScreen.resetStock();
		bossFlags = null;

		System.arraycopy(Mechanism.initialStates, 0, mechStates, 0, Mechanism.initialStates.length);
		taskStates = new byte[Task.taskIds.length];
		nextId = 1000;
		// The hero comes last: it fills the team money, bag and equipment cleared above.
		profile = new Hero();
	}
}
