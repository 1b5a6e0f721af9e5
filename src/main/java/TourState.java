/*
 * Keeps a round-robin tour of eight slots, one player and seven distinct computer characters, with
 * scores, a played matrix and strengths, stored in the "tour" record store. createTour or load
 * produces a tour; playTurn records the player's race, simulates other matches, re-sorts the
 * standings and reports whether the tour is over. save writes fields in the same order load reads
 * them. nextRival, scenario and theme derive the next race from races and the played matrix.
 */
import javax.microedition.rms.RecordStore;

public final class TourState {
	public static boolean hasSave() {
	    RecordStore store = null;
	    try {
	        // Opening with create set to false fails when no store exists, so success means a save
	        // exists; the store is closed again in finally.
	        store = RecordStore.openRecordStore("tour", false);
	        return true;
	    } catch (Exception e) {
	        // if we can't open it, treat as no save
	        return false;
	    } finally {
	        try {
	            if (store != null) store.closeRecordStore();
	        } catch (Exception ignored) {  }
	    }
	}
	public static TourState createTour(int home, String playerName)
	{
		TourState tour = new TourState();

		tour.races = 0;
		tour.totalScore  = 0;
		tour.playerName = playerName;

		// Slot 0 is the player's; nameIds -1 there is never used for a name since isPlayer[0]
		// makes nameAt return playerName.
		tour.nameIds[0] = -1;
		tour.characters[0] = home;
		tour.isPlayer[0] = true;
		tour.scores[0] = 0;

		tour.strengths[0] = 0;

		for(int i = 0; i < 8; i++)
		{
			for(int j = 0; j < 8; j++)
			{
				// The diagonal starts true so no slot is ever scheduled against itself.
				tour.played[i][j] = (i == j);
			}
		}

		for(int i = 1; i < 8; i++)
		{
			tour.characters[i] = -1;
		}
		for(int i = 1; i < 8; i++)
		{
			tour.scores[i] = 0;
			tour.isPlayer[i] = false;

			// A taken character is stepped modulo 8 to the next free one: with 3 and 4 taken, a
			// roll of 3 becomes 5. Unfilled slots hold -1, so a free id always exists.
			int character = Midlet.rnd(0, 7);
			while(tour.hasCharacter(character))
			{
				character = (character + 1) % 8;
			}

			tour.characters[i] = character;
			tour.nameIds[i] = character;
			// The player's strength stays 0; the simulated matches never include the player's
			// slot.
			tour.strengths[i] = Midlet.rnd(50, 100);
		}

		tour.sortScores();

		System.out.println("created");

		return tour;
	}
	public static TourState load()
	{
		// Read order mirrors save: races, totalScore and name, five fields per slot, then the 64
		// played flags.
		RecordFile rf = new RecordFile("tour", "TOUR");
		TourState tour = null;

		try
		{
			rf.openForRead();
			if(!rf.isEmpty())
			{
				tour = new TourState();
				tour.races = rf.readInt();
				tour.totalScore = rf.readInt();
				tour.playerName = rf.readString();
				for(int i = 0; i < 8; i++)
				{
					tour.nameIds[i] = rf.readInt();
					tour.characters[i] = rf.readInt();
					tour.scores[i] = rf.readInt();
					tour.isPlayer[i] = rf.readBoolean();
					tour.strengths[i] = rf.readInt();
				}

				for(int i = 0; i < 8; i++)
				{
					for(int j = 0; j < 8; j++)
					{
						tour.played[i][j] = rf.readBoolean();
					}
				}
			}
		}catch(Exception e){ tour = null; }

		if(tour != null)
		{
			tour.sortScores();
			System.out.println("loaded");
		}

		return tour;
	}
	private TourState()
	{
		sortedNames = new String[8];
		characters = new int[8];
		scores = new int[8];
		sortedScores = new int[8];
		isPlayer = new boolean[8];
		strengths = new int[8];
		played = new boolean[8][8];
	}
	public final void save()
	{
		RecordFile rf = null;
		try {
			rf = new RecordFile("tour", "TOUR");
			// Errors during writing are swallowed, so the caller never learns whether the save
			// succeeded.
			rf.openForWrite("TOUR");

			rf.writeInt(races);
			rf.writeInt(totalScore);
			rf.writeString(playerName);

			for(int i = 0; i < 8; i++)
			{
				rf.writeInt(nameIds[i]);
				rf.writeInt(characters[i]);
				rf.writeInt(scores[i]);
				rf.writeBoolean(isPlayer[i]);
				rf.writeInt(strengths[i]);
			}

			for(int i = 0; i < 8; i++)
			{
				for(int j = 0; j < 8; j++)
				{
					rf.writeBoolean(played[i][j]);
				}
			}

			rf.finishWrite();

			System.out.println("saved");
		}catch(Exception e){ }
	}
	public final int playTurn(int rival, int score, int playerPoints, int rivalPoints)
	{
		int player = playerSlot();
		// rival is a character id; rivalSlot is its slot, or -1 if no slot holds that id.
		int rivalSlot = slotOf(rival);

		races++;
		totalScore += score;

		scores[player] += playerPoints;
		scores[rivalSlot] += rivalPoints;		

		played[player][rivalSlot] = true;
		played[rivalSlot][player] = true;

		if (playerPoints > rivalPoints)
		{
			// In matchLog a '$' marks the winner and each name ends with '~'; a 3 to 1 player win
			// adds "$name~   rival~" and scoreLog gets "+3~+1~".
			matchLog = "$" + nameAt(player) + "~   " + nameAt(rivalSlot) + "~";
		}
		else if (playerPoints <rivalPoints)
		{
			matchLog = "   " + nameAt(player) + "~$" + nameAt(rivalSlot) + "~";
		}else{
			matchLog = "   " + nameAt(player) + "~   " + nameAt(rivalSlot) + "~";
		}

		scoreLog = "+" + playerPoints + "~+" + rivalPoints + "~";

		// After the player's match, each other character not yet paired this turn plays at most one
		// opponent it has not met, the higher random strength roll earning 3 points to 1.
		if (races<=7)
			for(int i = 0; i < 8; i++)
			{
				if (i!=player && i!=rivalSlot)
					for(int j = 0; j < 8; j++)
						if (!played[i][j] && j!=player && j!=rivalSlot && countPlayed(i)<=races && countPlayed(j)<=races)
						{
							int eA, eB;
	
							// The higher random roll wins 3 to 1; an equal roll goes to j.
							if (Midlet.rnd(0, strengths[i])>Midlet.rnd(0, strengths[j]))
							{
								eA = 3;
								eB = 1;
							}else{
								eA = 1;
								eB = 3;
							}
							
							scores[i] += eA;
							scores[j] += eB;
							
							played[i][j] = true;
							played[j][i] = true;
							
							if (eA > eB)
							{
								matchLog += "$" + nameAt(i) + "~   " + nameAt(j) + "~";
							}
							else if (eA<eB)
							{
								matchLog += "   " + nameAt(i) + "~$" + nameAt(j) + "~";
							}else
							{
								matchLog += "" + nameAt(i) + "~" + nameAt(j) + "~";
							}
							
							scoreLog += "+" + eA + "~+" + eB + "~";
							
							break;
						}
			}

		// Re-sorted before the end check so the standings reflect this turn.
		sortScores();

		// From race 7 the tour ends: 1 if the player alone leads, 2 if behind; on a tie the match
		// with the tied character is cleared so a deciding match can follow.
		if (races >= 7)
		{
			int bestScore = 0;
			for(int i = 0; i < 8; i++) if (scores[i]>bestScore) bestScore = scores[i];
			if (scores[playerSlot()]==bestScore)
			{
				int tied = -1;
				for(int i = 0; i < 8; i++) if (scores[i]==bestScore && i!=playerSlot()) { tied = i; break; }
				if (tied==-1)
					return 1;
				else {
					// Clearing this pair makes nextRival pick the tied character, and 0 is
					// returned so the tour continues.
					played[playerSlot()][tied] = false;
					played[tied][playerSlot()] = false;
				}
			}else return 2;
		}

		return 0;
	}
	public final String nameAt(int index)
	{
		// Computer names come from Midlet.interfaceTexts at charsIndex plus the slot's name id.
		return isPlayer[index] ? playerName :
		Midlet.interfaceTexts[Midlet.charsIndex + nameIds[index]];
	}

	private int countPlayed(int slot) {
	    int count = 0;
	    for (int i = 0; i < 8; i++) {
	        if (played[slot][i]) {
	            count++;
	        }
	    }
	    return count;
	}
	
	/**
	 * A bubble sort on copies, descending; it swaps only on a strictly lower score, so equal
	 * scores keep slot order.
	 */
	private void sortScores()
	{
	    for (int i = 0; i < 8; i++) {
	            sortedNames[i] = nameAt(i);
	            sortedScores[i] = scores[i];
	        }
	        for (int i = 7; i > 0; --i) {
	            for (int j = 0; j < i; ++j) {
	                if (sortedScores[j] < sortedScores[j + 1]) {
	                    String tempName = sortedNames[j];
	                    int tempScore2  = sortedScores[j];

	                    sortedScores[j]    = sortedScores[j + 1];
	                    sortedScores[j + 1] = tempScore2;

	                    sortedNames[j]     = sortedNames[j + 1];
	                    sortedNames[j + 1] = tempName;
	                }
	            }
	        }
	}
	/**
	 * The first slot holding that character id, or -1.
	 */
	private int slotOf(int id) {
		int index = -1;
		for(int i = 0; i < 8; i++) {
			if (characters[i] == id) {
				index = i;
				break;
			}
		}
		return index;
	}
	public final int playerSlot()
	{
		// The first slot with isPlayer set: slot 0 once createTour has run.
		for (int i = 0; i < 8; i++)
			if (isPlayer[i])
				return i;
		return -1;
	}
	private boolean hasCharacter(int character) {
		boolean found = false;
		for(int i = 0; i < 8; i++) {
			if (characters[i] == character) found = true;
		}
		return found;
	}
	public final int playerRank() // the player's position in the standings sorted by score
    {
        // Matches by name, so a character sharing the player's name would give the wrong position.
        for (int i = 0; i < 8; ++i) if (sortedNames[i].compareTo(nameAt(playerSlot()))==0) return i;
        return -1;
    }
	/**
	 * Both cycle through 0 to 3; theme also offsets by the player's character, so character 2 at
	 * race 3 gives theme 1.
	 */
	public final int scenario() { return races % 4; }
	public final int theme() { return (characters[playerSlot()] + races) % 4; }
	/**
	 * Returns the character id of the first slot the player has not met, in slot order, or -1 when
	 * every slot is played; playTurn maps it back with slotOf.
	 */
	public final int nextRival() {
		int rival = -1;
		int player = playerSlot();
		for (int i = 0; i < 8; i++)
			if (!played[player][i]) {
				rival = characters[i];
				break;
			}
		return rival;
	}
	public static void deleteSave() {
	    try {
	        // After deletion hasSave returns false.
	        RecordStore.deleteRecordStore("tour");
	    } catch (Exception e) {
	        // if it fails (no such store, etc.), just ignore
	    }
	}
	
	public int races, totalScore;
	public String playerName;

	public String[] sortedNames;
	public String matchLog, scoreLog;
	
	/**
	 * nameIds is allocated here; the other arrays are allocated in the constructor.
	 */
	public int[] nameIds = new int[8], characters,
		scores, sortedScores;
	
	public boolean[] isPlayer;
	
	public int[] strengths;

	/**
	 * Kept symmetric: played[i][j] and played[j][i] are set and cleared together.
	 */
	private boolean[][] played;
}
