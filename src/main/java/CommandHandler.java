import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Turns reply strings from the server into updates of the static fields in GameData, CommandQueue
 * and MenuScreen, picking a parser by command byte. Some replies also queue the next command, and
 * the ad-text reply is saved to a record store.
 */
public class CommandHandler {
	private int state;
	/**
	 * Seven slots that parseFields fills and readAdTexts reads. They are instance state, so each
	 * parse overwrites what the last one left.
	 */
	String[] fields = new String[7];

	/**
	 * Picks a parser by command byte. Bytes 15 and 16 share readEndGameReply. Any byte not listed
	 * is ignored and still returns true. An exception from a parser, such as a bad digit or a
	 * short string, returns false. Static fields already assigned before the throw keep their new
	 * values, for example a count set ahead of its arrays.
	 */
	public boolean dispatch(byte command, String data) {
		try {
			switch (command) {
			case 10:
				readListenReply(data);
				break;
			case 2:
				readServerList(data);
				break;
			case 0:
				readRegisterReply(data);
				break;
			case 1:
				readLoginReply(data);
				break;
			case 3:
				readEnterHallReply(data);
				break;
			case 6:
				readTakeSeatReply(data);
				break;
			case 4:
				readRoomList(data);
				break;
			case 9:
				readPlayers(data);
				break;
			case 5:
				readSeatList(data);
				break;
			case 8:
				readLeaveSeatReply(data);
				break;
			case 11:
				readSendReply(data);
				break;
			case 17:
				readAdTexts(data);
				break;
			case 12:
				readScoreReply(data);
				break;
			case 13:
				readLeaveHallReply(data);
				break;
			case 15:
				readEndGameReply(data);
				break;
			case 16:
				readEndGameReply(data);
				break;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Characters 1 and 2 hold the status code. Status "02" means an extended code follows at 3 and
	 * 4. For "002L5..." the code becomes "L5" and the upgrade text is built. For "002L5" (length
	 * 5) the code is "L5" but no text is built. For "002", or for data too short to slice, the
	 * code is "L4".
	 */
	private void handleStatus(String data) {
		try {
			GameData.responseCode = data.substring(1, 3);

			if ("02".equals(GameData.responseCode)) {
				if (data.length() > 5) {
					GameData.responseCode = data.substring(3, 5);

					if (GameData.responseCode.equals("L5")) {
						buildUpgradeMessage(data);
					}
				} else if (data.length() > 3 && data.length() <= 5) {
					GameData.responseCode = data.substring(3);
				} else {
					GameData.responseCode = "L4";
				}
			}
		} catch (Exception e) {
			GameData.responseCode = "L4";
		}
	}

	/**
	 * The version is the four characters at 7 to 10, and the URL length is the two digits at 11
	 * and 12. Characters 5 and 6 are skipped. If any slice or parse fails, messageText keeps its
	 * old value.
	 */
	private void buildUpgradeMessage(String data) {
		try {
			String version = data.substring(7, 11);
			int urlLen = Integer.parseInt(data.substring(11, 13));
			String url = data.substring(13, 13 + urlLen);
			MenuScreen.messageText = "游戏已升级至" + version + "版本,请在" + url
					+ "下载最新版本的游戏";
		} catch (Exception ignored) {
		}
	}

	/**
	 * Only the first digit is read. Mode 1 reports "30", mode 0 defers to handleStatus, and other
	 * digits change nothing. Empty data throws and dispatch returns false.
	 */
	private void readRegisterReply(String data) {
		int mode = -1;

		if (data.length() > 1) {
			mode = Integer.parseInt(data.substring(0, 1));
		} else {
			mode = Integer.parseInt(data.substring(0));
		}

		if (mode == 1) {
			GameData.responseCode = "30";
		} else if (mode == 0) {
			handleStatus(data);
		}
	}

	/**
	 * Any first digit other than 1 goes to handleStatus. On success the two values are stored
	 * before anything is queued.
	 */
	private void readLoginReply(String data) {
		int mode = -1;

		if (data.length() > 1) {
			mode = Integer.parseInt(data.substring(0, 1));
		} else {
			mode = Integer.parseInt(data.substring(0));
		}

		// For "103abc02xy" the user id is "abc" and the server-list url is "xy".
		if (mode == 1) {
			// Each value is prefixed with its length as two digits
			int cursor = 1;
			int len = Integer.parseInt(data.substring(cursor, cursor + 2));
			cursor += 2;
			CommandQueue.userId = data.substring(cursor, cursor + len);
			cursor += len;
			len = Integer.parseInt(data.substring(cursor, cursor + 2));
			cursor += 2;
			GameData.serverListUrl = data.substring(cursor, cursor + len);
			// Queues byte 2, the same value that dispatch maps to readServerList.
			CommandQueue.enqueue((byte) 2);
		} else {
			handleStatus(data);
		}
	}

	/**
	 * The server count is itself length-prefixed. After it come four length-prefixed fields per
	 * server: id, name, URL and state. The arrays are built locally and published only after the
	 * loop, so a failure inside the loop keeps the old arrays, though serverCount has already
	 * changed.
	 */
	private void readServerList(String data) {
		int result = Integer.parseInt(data.substring(0, 1));

		if (result == 1) {
			int cursor = 1;
			int len = Integer.parseInt(data.substring(cursor, cursor + 2));
			cursor += 2;
			GameData.serverCount = (byte) Integer.parseInt(data.substring(cursor,
					cursor + len));
			cursor += len;

			// A count above 127 wraps negative under the byte cast, and this allocation then
			// throws.
			byte[] ids = new byte[GameData.serverCount];
			String[] names = new String[GameData.serverCount];
			String[] urls = new String[GameData.serverCount];
			String[] states = new String[GameData.serverCount];

			for (int i = 0; i < GameData.serverCount; i++) {
				len = Integer.parseInt(data.substring(cursor, cursor + 2));
				cursor += 2;
				ids[i] = (byte) Integer.parseInt(data.substring(
						cursor, cursor + len));
				cursor += len;
				len = Integer.parseInt(data.substring(cursor, cursor + 2));
				cursor += 2;
				names[i] = data.substring(cursor, cursor + len);
				cursor += len;
				len = Integer.parseInt(data.substring(cursor, cursor + 2));
				cursor += 2;
				urls[i] = data.substring(cursor, cursor + len);
				cursor += len;
				len = Integer.parseInt(data.substring(cursor, cursor + 2));
				cursor += 2;
				states[i] = data.substring(cursor, cursor + len);
				cursor += len;
			}

			GameData.serverIds = ids;
			GameData.serverNames = names;
			GameData.serverUrls = urls;
			GameData.serverStates = states;
		} else if (result == 0) {
			handleStatus(data);
		}
	}

	/**
	 * Same prefix scheme, with three numeric fields per room: id, type and player count. For
	 * example, "1011013011012" gives one room with id 3, type 1 and 2 players. Only a first digit
	 * of 0 reaches handleStatus; other failure digits are ignored.
	 */
	private void readEnterHallReply(String data) {
		int result = Integer.parseInt(data.substring(0, 1));

		if (result == 1) {
			int cursor = 1;
			int len = Integer.parseInt(data.substring(cursor, cursor + 2));
			cursor += 2;
			GameData.roomCount = (byte) Integer.parseInt(data.substring(cursor,
					cursor + len));
			cursor += len;

			byte[] ids = new byte[GameData.roomCount];
			byte[] types = new byte[GameData.roomCount];
			byte[] players = new byte[GameData.roomCount];

			for (int i = 0; i < GameData.roomCount; i++) {
				len = Integer.parseInt(data.substring(cursor, cursor + 2));
				cursor += 2;
				ids[i] = (byte) Integer.parseInt(data.substring(cursor,
						cursor + len));
				cursor += len;
				len = Integer.parseInt(data.substring(cursor, cursor + 2));
				cursor += 2;
				types[i] = (byte) Integer.parseInt(data.substring(cursor,
						cursor + len));
				cursor += len;
				len = Integer.parseInt(data.substring(cursor, cursor + 2));
				cursor += 2;
				players[i] = (byte) Integer.parseInt(data.substring(cursor,
						cursor + len));
				cursor += len;
			}

			GameData.roomIds = ids;
			GameData.roomTypes = types;
			GameData.roomPlayers = players;
			// Only this reply sets inHall. readRoomList fills the same three buffers
			// without it.
			GameData.inHall = true;
		} else if (result == 0) {
			handleStatus(data);
		}
	}

	/**
	 * Same layout as readEnterHallReply. Here any first digit other than 1 goes to handleStatus.
	 */
	private void readRoomList(String data) {
		if (Integer.parseInt(data.substring(0, 1)) == 1) {
			int cursor = 1;
			int len = Integer.parseInt(data.substring(cursor, cursor + 2));
			cursor += 2;
			GameData.roomCount = (byte) Integer.parseInt(data.substring(cursor,
					cursor + len));
			cursor += len;

			byte[] ids = new byte[GameData.roomCount];
			byte[] types = new byte[GameData.roomCount];
			byte[] players = new byte[GameData.roomCount];

			for (int i = 0; i < GameData.roomCount; i++) {
				len = Integer.parseInt(data.substring(cursor, cursor + 2));
				cursor += 2;
				ids[i] = (byte) Integer.parseInt(data.substring(cursor,
						cursor + len));
				cursor += len;
				len = Integer.parseInt(data.substring(cursor, cursor + 2));
				cursor += 2;
				types[i] = (byte) Integer.parseInt(data.substring(cursor,
						cursor + len));
				cursor += len;
				len = Integer.parseInt(data.substring(cursor, cursor + 2));
				cursor += 2;
				players[i] = (byte) Integer.parseInt(data.substring(cursor,
						cursor + len));
				cursor += len;
			}

			GameData.roomIds = ids;
			GameData.roomTypes = types;
			GameData.roomPlayers = players;
		} else {
			handleStatus(data);
		}
	}

	/**
	 * Each table has nine length-prefixed fields: the id, then name, gender, avatar and ready for
	 * the left seat, then the same four for the right seat. Every parsed value except the id is
	 * truncated to a byte.
	 */
	private void readSeatList(String data) {
		if (Integer.parseInt(data.substring(0, 1)) == 1) {
			int cursor = 1;
			int len = Integer.parseInt(data.substring(cursor, cursor + 2));
			cursor += 2;
			GameData.tableCount = (byte) Integer.parseInt(data.substring(cursor,
					cursor + len));
			cursor += len;

			int[] ids = new int[GameData.tableCount];
			String[] leftNames = new String[GameData.tableCount];
			byte[] leftGenders = new byte[GameData.tableCount];
			byte[] leftAvatars = new byte[GameData.tableCount];
			byte[] leftReady = new byte[GameData.tableCount];
			String[] rightNames = new String[GameData.tableCount];
			byte[] rightGenders = new byte[GameData.tableCount];
			byte[] rightAvatars = new byte[GameData.tableCount];
			byte[] rightReady = new byte[GameData.tableCount];

			for (int i = 0; i < GameData.tableCount; i++) {
				len = Integer.parseInt(data.substring(cursor, cursor + 2));
				cursor += 2;
				// The table id keeps its full int value.
				ids[i] = Integer.parseInt(data
						.substring(cursor, cursor + len));
				cursor += len;
				len = Integer.parseInt(data.substring(cursor, cursor + 2));
				cursor += 2;
				leftNames[i] = data.substring(cursor, cursor + len);
				cursor += len;
				len = Integer.parseInt(data.substring(cursor, cursor + 2));
				cursor += 2;
				leftGenders[i] = (byte) Integer.parseInt(data.substring(cursor,
						cursor + len));
				cursor += len;
				len = Integer.parseInt(data.substring(cursor, cursor + 2));
				cursor += 2;
				leftAvatars[i] = (byte) Integer.parseInt(data.substring(cursor,
						cursor + len));
				cursor += len;
				len = Integer.parseInt(data.substring(cursor, cursor + 2));
				cursor += 2;
				leftReady[i] = (byte) Integer.parseInt(data.substring(cursor,
						cursor + len));
				cursor += len;
				len = Integer.parseInt(data.substring(cursor, cursor + 2));
				cursor += 2;
				rightNames[i] = data.substring(cursor, cursor + len);
				cursor += len;
				len = Integer.parseInt(data.substring(cursor, cursor + 2));
				cursor += 2;
				rightGenders[i] = (byte) Integer.parseInt(data.substring(cursor,
						cursor + len));
				cursor += len;
				len = Integer.parseInt(data.substring(cursor, cursor + 2));
				cursor += 2;
				rightAvatars[i] = (byte) Integer.parseInt(data.substring(
						cursor, cursor + len));
				cursor += len;
				len = Integer.parseInt(data.substring(cursor, cursor + 2));
				cursor += 2;
				rightReady[i] = (byte) Integer.parseInt(data.substring(cursor,
						cursor + len));
				cursor += len;
			}

			GameData.tableIds = ids;
			GameData.leftNames = leftNames;
			GameData.leftGenders = leftGenders;
			GameData.leftAvatars = leftAvatars;
			GameData.leftReady = leftReady;
			GameData.rightNames = rightNames;
			GameData.rightGenders = rightGenders;
			GameData.rightAvatars = rightAvatars;
			GameData.rightReady = rightReady;

			// A successful seat list always clears seated, even if the player was seated before.
			GameData.seated = false;
		} else {
			handleStatus(data);
		}
	}

	/**
	 * On success it queues byte 9, which dispatch maps to readPlayers, and marks the player
	 * seated.
	 */
	private void readTakeSeatReply(String data) {
		if (Integer.parseInt(data.substring(0, 1)) == 1) {
			CommandQueue.enqueue((byte) 9);
			GameData.seated = true;
		} else {
			handleStatus(data);
		}
	}

	/**
	 * A failure digit leaves seated unchanged and does not call handleStatus.
	 */
	private void readLeaveSeatReply(String data) {
		if (Integer.parseInt(data.substring(0, 1)) == 1) {
			GameData.seated = false;
		}
	}

	/**
	 * Reads length-prefixed labels until the data ends, into at most twelve slots. A thirteenth
	 * label throws. If fewer than twelve arrive, the missing slots stay null.
	 */
	private void readPlayers(String data) {
		int result = Integer.parseInt(data.substring(0, 1));
		String[] labelArray = new String[12];

		if (result == 1) {
			int cursor = 1;
			int index = 0;

			// Trailing whitespace is excluded from the bound, so padding is never parsed as a
			// length.
			while (cursor < data.trim().length()) {
				int len = Integer.parseInt(data.substring(cursor, cursor + 2));
				cursor += 2;
				labelArray[index] = data.substring(cursor, cursor + len);
				cursor += len;
				index++;
			}

			String[] firstGroup = new String[6];
			String[] secondGroup = new String[6];

			// The local seat's six labels go first
			if (GameData.selectedSeat == 1) {
				for (int i = 0; i < 6; i++) {
					firstGroup[i] = labelArray[i];
					secondGroup[i] = labelArray[i + 6];
				}
			} else if (GameData.selectedSeat == 2) {
				for (int i = 0; i < 6; i++) {
					firstGroup[i] = labelArray[i + 6];
					secondGroup[i] = labelArray[i];
				}
			}

			// If selectedSeat is neither 1 nor 2, both lists are published full of nulls, and the
			// next check throws inside dispatch.
			GameData.headerList = firstGroup;
			GameData.footerList = secondGroup;

			// The local group's sixth label reads "1" when that player is ready.
			if (GameData.headerList[5].equals("1")) {
				GameData.readyConfirmed = true;
			} else {
				GameData.readyConfirmed = false;
			}
		} else {
			handleStatus(data);
		}
	}

	/**
	 * The two-digit subcode at positions 1 and 2 selects the action. "99" appends chat text, "77"
	 * clears the ready label and reports "77", and "88" records a game result.
	 */
	private void readSendReply(String data) {
		int code = Integer.parseInt(data.trim().substring(0, 1));

		if (code == 0) {
			handleStatus(data);
		} else if (code == 1) {
			String subCode = data.substring(1, 3);

			if (subCode.equals("99")) {
				String chatMsg = data.substring(3);
				GameData.receivedBlocks.addElement(chatMsg);
			} else if (subCode.equals("77")) {
				GameData.headerList[5] = "0";
				GameData.responseCode = "77";
			} else if (subCode.equals("88")) {
				// The turn digit is at 5 and the seat digit at 8; positions 3, 4, 6 and 7 are
				// skipped. lastResult becomes 1 when "turn is 1" and "seat is local" are both true
				// or both false. For example, turn 1 with seat 2 while selectedSeat is 2 gives 1.
				// Turn digits other than 0 or 1 change nothing.
				byte turn = (byte) Integer.parseInt(data.substring(5, 6));
				byte seat = (byte) Integer.parseInt(data.substring(8, 9));

				if (turn == 0) {
					if (seat == GameData.selectedSeat) {
						GameData.lastResult = 0;
					} else {
						GameData.lastResult = 1;
					}

					GameData.headerList[5] = "0";
					CommandQueue.enqueue((byte) 12);
				} else if (turn == 1) {
					if (seat == GameData.selectedSeat) {
						GameData.lastResult = 1;
					} else {
						GameData.lastResult = 0;
					}

					GameData.headerList[5] = "0";
					CommandQueue.enqueue((byte) 12);
				}
			}
		}
	}

	/**
	 * Unlike readSendReply there is no leading status digit, so the "88" offsets sit one
	 * position earlier: turn at 4 and seat at 7.
	 */
	private void readListenReply(String data) {
		// The first two characters choose the action. A non-numeric prefix throws inside dispatch.
		int op = Integer.parseInt(data.trim().substring(0, 2));

		if (op == 0) {
			// Of the op-0 messages, only the exact string "00271" acts.
			if (data.equals("00271")) {
				GameData.headerList[5] = "0";
				GameData.responseCode = "71";
			}
		} else if (op == 77) {
			GameData.headerList[5] = "0";
			GameData.responseCode = "77";
		} else if (op == 99) {
			// Chat text starts right after the two-digit op.
			GameData.receivedBlocks.addElement(data.substring(2));
		} else if (op == 88) {
			byte turn = (byte) Integer.parseInt(data.substring(4, 5));
			byte seat = (byte) Integer.parseInt(data.substring(7, 8));

			if (turn == 0) {
				if (seat == GameData.selectedSeat) {
					GameData.lastResult = 0;
				} else {
					GameData.lastResult = 1;
				}

				GameData.headerList[5] = "0";
				CommandQueue.enqueue((byte) 12);
			} else if (turn == 1) {
				if (seat == GameData.selectedSeat) {
					GameData.lastResult = 1;
				} else {
					GameData.lastResult = 0;
				}

				GameData.headerList[5] = "0";
				CommandQueue.enqueue((byte) 12);
			}

			// "88" is reported for every op-88 message, whatever its turn digit, whereas
			// readSendReply never sets it.
			GameData.responseCode = "88";
		}
	}

	/**
	 * Only the digit at position 3 is examined; positions 1 and 2 are not read. A digit other than
	 * 0 or 1 leaves lastResult and the ready label as they were, but byte 12 is still queued.
	 */
	private void readEndGameReply(String data) {
		if (data.substring(0, 1).equals("1")) {
			if (data.substring(3, 4).equals("1")) {
				GameData.headerList[5] = "0";
				GameData.lastResult = 1;
			} else if (data.substring(3, 4).equals("0")) {
				GameData.headerList[5] = "0";
				GameData.lastResult = 0;
			}

			CommandQueue.enqueue((byte) 12);
		} else {
			handleStatus(data);
		}
	}

	private void readScoreReply(String data) {
	}

	/**
	 * Clears both flags whatever the data holds.
	 */
	private void readLeaveHallReply(String data) {
		GameData.inHall = false;
		GameData.seated = false;
	}

	/**
	 * Each character of fields[0] enables one version/text pair. "110" sets the first two pairs and
	 * keeps the stored third. All six current GameData values are then saved, changed or not, and
	 * nothing is saved when parseFields fails.
	 */
	private void readAdTexts(String data) {
		if (data.substring(0, 1).equals("1")) {
			if (parseFields(data)) {
				if (fields[0].substring(0, 1).equals("1")) {
					GameData.helpVersion = Integer.parseInt(fields[1]);
					GameData.helpData = fields[2];
				}

				if (fields[0].substring(1, 2).equals("1")) {
					GameData.cacheVersion = Integer.parseInt(fields[3]);
					GameData.helpTextCache = fields[4];
				}

				// substring(2) takes the whole rest of the string, so a flag string longer than
				// three characters never enables the third pair. A flag string of one character
				// makes the slice before this throw, and nothing is saved.
				if (fields[0].substring(2).equals("1")) {
					GameData.welcomeVersion = Integer.parseInt(fields[5]);
					GameData.welcomeData = fields[6];
				}

				saveRecord(GameData.helpVersion, GameData.helpData,
						GameData.cacheVersion, GameData.helpTextCache,
						GameData.welcomeVersion, GameData.welcomeData);
			}
		} else {
			handleStatus(data);
		}
	}

	/**
	 * Fields use three-digit length prefixes starting at index 1. All seven are reset to empty
	 * first, so any field the data never reaches stays "". Running out of data after any field
	 * counts as success, so "1003110" yields only fields[0] = "110". On failure it returns false
	 * and keeps whatever was filled before the throw.
	 */
	private boolean parseFields(String data) {
		int cursor = 1;
		int index = 0;

		try {
			for (int i = 0; i < 7; i++) {
				fields[i] = "";
			}

			// Each field is prefixed with its length as three digits
			for (int i = 0; i < 7; i++) {
				int len = Integer.parseInt(data.substring(cursor, cursor + 3));
				cursor += 3;

				// A length reaching exactly to the end gives the same slice either way. A length
				// past the end takes only what remains instead of throwing.
				if (cursor + len >= data.length()) {
					fields[i] = data.substring(cursor);
				} else {
					fields[i] = data.substring(cursor, cursor + len);
				}

				cursor += len;

				if (cursor >= data.length()) {
					return true;
				}
			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Writes the six values as UTF strings, with each id first turned into its decimal text, into
	 * record store "AD", which is created if missing. The order written is the order a reader must
	 * use.
	 */
	public void saveRecord(int id, String data1, int id2, String data2, int id3,
			String data3) {
		RecordStore recordStore = null;
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			recordStore = RecordStore.openRecordStore("AD", true);
			dataStream.writeUTF(String.valueOf(id));
			dataStream.writeUTF(data1);
			dataStream.writeUTF(String.valueOf(id2));
			dataStream.writeUTF(data2);
			dataStream.writeUTF(String.valueOf(id3));
			dataStream.writeUTF(data3);
			byte[] buffer = byteStream.toByteArray();

			// The first save adds the record. Later saves overwrite record ID 1, which MIDP gives
			// to the first record added to a new store.
			if (recordStore.getNumRecords() == 0)
				recordStore.addRecord(buffer, 0, buffer.length);
			else
				recordStore.setRecord(1, buffer, 0, buffer.length);

			// The store is closed only on success. On any exception, including writeUTF given a
			// null string, the store is handed to AccountForm.closeStore instead.
			recordStore.closeRecordStore();
			dataStream.close();
			byteStream.close();
			dataStream = null;
			byteStream = null;
			recordStore = null;
			buffer = null;
		} catch (Exception e) {
			AccountForm.closeStore(recordStore);
		}
	}
}
