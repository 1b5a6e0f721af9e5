import javax.microedition.rms.RecordStore;

public final class TourState {
	public static boolean hasSave() {
	    RecordStore store = null;
	    try {
	        // Passing false means a missing store throws instead of being created, so only an
	        // existing save returns true.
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
	public static TourState createTour(int homeCityId, String playerName)
	{
		TourState tour = new TourState();

		tour.moves = 0;
		tour.totalDistance  = 0;
		tour.playerName = playerName;

		// Slot 0 is the player's city; cityIds -1 there is never used for a name since visited[0]
		// makes cityName return playerName.
		tour.cityIds[0] = -1;
		tour.cityOrder[0] = homeCityId;
		tour.visited[0] = true;
		tour.scores[0] = 0;

		tour.costs[0] = 0;

		for(int i = 0; i < 8; i++)
		{
			for(int j = 0; j < 8; j++)
			{
				tour.linked[i][j] = (i == j);
			}
		}

		for(int i = 1; i < 8; i++)
		{
			tour.cityOrder[i] = -1;
		}
		for(int i = 1; i < 8; i++)
		{
			tour.scores[i] = 0;
			tour.visited[i] = false;

			int cityId = Midlet.rnd(0, 7);
			// Steps forward modulo 8 until an unused id is found, so the seven other slots take
			// distinct ids among 0 to 7.
			while(tour.containsCity(cityId))
			{
				cityId = (cityId + 1) % 8;
			}

			tour.cityOrder[i] = cityId;
			tour.cityIds[i] = cityId;
			tour.costs[i] = Midlet.rnd(50, 100);
		}

		tour.sortScores();

		System.out.println("created");

		return tour;
	}
	public static TourState load()
	{
		RecordFile rf = new RecordFile("tour", "TOUR");
		TourState tour = null;

		try
		{
			rf.openForRead();
			if(!rf.isEmpty())
			{
				tour = new TourState();
				// Fields are read in exactly the order save writes them; any failure leaves null.
				tour.moves = rf.readInt();
				tour.totalDistance = rf.readInt();
				tour.playerName = rf.readString();
				for(int i = 0; i < 8; i++)
				{
					tour.cityIds[i] = rf.readInt();
					tour.cityOrder[i] = rf.readInt();
					tour.scores[i] = rf.readInt();
					tour.visited[i] = rf.readBoolean();
					tour.costs[i] = rf.readInt();
				}

				for(int i = 0; i < 8; i++)
				{
					for(int j = 0; j < 8; j++)
					{
						tour.linked[i][j] = rf.readBoolean();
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
		orderNames = new String[8];
		cityOrder = new int[8];
		scores = new int[8];
		sortedScores = new int[8];
		visited = new boolean[8];
		costs = new int[8];
		linked = new boolean[8][8];
	}
	public final void save()
	{
		RecordFile rf = null;
		try {
			rf = new RecordFile("tour", "TOUR");
			rf.openForWrite("TOUR");

			rf.writeInt(moves);
			rf.writeInt(totalDistance);
			rf.writeString(playerName);

			for(int i = 0; i < 8; i++)
			{
				rf.writeInt(cityIds[i]);
				rf.writeInt(cityOrder[i]);
				rf.writeInt(scores[i]);
				rf.writeBoolean(visited[i]);
				rf.writeInt(costs[i]);
			}

			for(int i = 0; i < 8; i++)
			{
				for(int j = 0; j < 8; j++)
				{
					rf.writeBoolean(linked[i][j]);
				}
			}

			rf.finishWrite();

			System.out.println("saved");
		}catch(Exception e){ }
	}
	public final int playTurn(int cityA, int distance, int earnA, int earnB)
	{
		int cityB = currentCity();
		// cityA is a city id; bc is its slot, or -1 if no slot holds that id.
		int bc = indexOfCity(cityA);

		moves++;
		totalDistance += distance;

		scores[cityB] += earnA;
		scores[bc] += earnB;		

		linked[cityB][bc] = true;
		linked[bc][cityB] = true;

		if (earnA > earnB)
		{
			moveLog = "$" + cityName(cityB) + "~   " + cityName(bc) + "~";
		}
		else if (earnA <earnB)
		{
			moveLog = "   " + cityName(cityB) + "~$" + cityName(bc) + "~";
		}else{
			moveLog = "   " + cityName(cityB) + "~   " + cityName(bc) + "~";
		}

		scoreLog = "+" + earnA + "~+" + earnB + "~";

		// After the player's match, each other city not yet paired this turn plays at most one
		// unlinked opponent, the higher random cost roll earning 3 points to 1.
		if (moves<=7)
			for(int i = 0; i < 8; i++)
			{
				if (i!=cityB && i!=bc)
					for(int j = 0; j < 8; j++)
						if (!linked[i][j] && j!=cityB && j!=bc && countLinks(i)<=moves && countLinks(j)<=moves)
						{
							int eA, eB;
	
							if (Midlet.rnd(0, costs[i])>Midlet.rnd(0, costs[j]))
							{
								eA = 3;
								eB = 1;
							}else{
								eA = 1;
								eB = 3;
							}
							
							scores[i] += eA;
							scores[j] += eB;
							
							linked[i][j] = true;
							linked[j][i] = true;
							
							if (eA > eB)
							{
								moveLog += "$" + cityName(i) + "~   " + cityName(j) + "~";
							}
							else if (eA<eB)
							{
								moveLog += "   " + cityName(i) + "~$" + cityName(j) + "~";
							}else
							{
								moveLog += "" + cityName(i) + "~" + cityName(j) + "~";
							}
							
							scoreLog += "+" + eA + "~+" + eB + "~";
							
							break;
						}
			}

		sortScores();

		// From move 7 the game ends: 1 if the player alone leads, 2 if behind; on a tie the link
		// to the tied city is cleared so a deciding match can follow.
		if (moves >= 7)
		{
			int bestScore = 0;
			for(int i = 0; i < 8; i++) if (scores[i]>bestScore) bestScore = scores[i];
			if (scores[currentCity()]==bestScore)
			{
				int bc2 = -1;
				for(int i = 0; i < 8; i++) if (scores[i]==bestScore && i!=currentCity()) { bc2 = i; break; }
				if (bc2==-1)
					return 1;
				else {
					linked[currentCity()][bc2] = false;
					linked[bc2][currentCity()] = false;
				}
			}else return 2;
		}

		return 0;
	}
	public final String cityName(int index)
	{
		return visited[index] ? playerName :
		Midlet.interfaceTexts[Midlet.charsIndex + cityIds[index]];
	}

	private int countLinks(int startCity) {
	    int count = 0;
	    for (int i = 0; i < 8; i++) {
	        if (linked[startCity][i]) {
	            count++;
	        }
	    }
	    return count;
	}
	
	private void sortScores()
	{
	    for (int i = 0; i < 8; i++) {
	            orderNames[i] = cityName(i);
	            sortedScores[i] = scores[i];
	        }
	        // Bubble sort, highest score first, keeping names paired with scores.
	        for (int i = 7; i > 0; --i) {
	            for (int j = 0; j < i; ++j) {
	                if (sortedScores[j] < sortedScores[j + 1]) {
	                    String tempName = orderNames[j];
	                    int tempScore2  = sortedScores[j];

	                    sortedScores[j]    = sortedScores[j + 1];
	                    sortedScores[j + 1] = tempScore2;

	                    orderNames[j]     = orderNames[j + 1];
	                    orderNames[j + 1] = tempName;
	                }
	            }
	        }
	}
	private int indexOfCity(int id) {
		int index = -1;
		for(int i = 0; i < 8; i++) {
			if (cityOrder[i] == id) {
				index = i;
				break;
			}
		}
		return index;
	}
	public final int currentCity()
	{
		// Returns the first visited slot, which is slot 0 once createTour has run.
		for (int i = 0; i < 8; i++)
			if (visited[i])
				return i;
		return -1;
	}
	private boolean containsCity(int index) {
		boolean n = false;
		for(int i = 0; i < 8; i++) {
			if (cityOrder[i] == index) n = true;
		}
		return n;
	}
	public final int findCityIndex() // position of the current city in the standings sorted by score
    {
        // Matches by name, so a city sharing the player's name would give the wrong position.
        for (int i = 0; i < 8; ++i) if (orderNames[i].compareTo(cityName(currentCity()))==0) return i;
        return -1;
    }
	public final int phase() { return moves % 4; }
	public final int directionIndex() { return (cityOrder[currentCity()] + moves) % 4; }
	public final int unlinkedCity() {
		int f = -1;
		int b = currentCity();
		for (int i = 0; i < 8; i++)
			if (!linked[b][i]) {
				f = cityOrder[i];
				break;
			}
		return f;
	}
	public static void deleteSave() {
	    try {
	        RecordStore.deleteRecordStore("tour");
	    } catch (Exception e) {
	        // if it fails (no such store, etc.), just ignore
	    }
	}
	
	public int moves, totalDistance;
	public String playerName;

	public String[] orderNames;
	public String moveLog, scoreLog;
	
	public int[] cityIds = new int[8], cityOrder,
		scores, sortedScores;
	
	public boolean[] visited;
	
	public int[] costs;

	private boolean[][] linked;
}
