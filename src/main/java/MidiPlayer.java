/*
 * Plays one MIDI resource at a time on an endless loop, tearing down the previous player before
 * each new one. Each player step sits in its own try block, so a failure is swallowed and the
 * later steps are still attempted.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer {
	
    public final synchronized void playMidi(String resourcePath) {
    	startPlayer(resourcePath + ".mid", "audio/midi");
    }
    
    public final synchronized void stop() {
        try {
            player.deallocate();
        }catch(Exception e){}

        try {
            player.close();
        }catch(Exception e){}

        player = null;
    }
    
	private void startPlayer(String resourcePath, String type) 
    {    	
    	// Releases any current player first; stop swallows its errors, including the one when
    	// player is still null.
    	stop();
    	
    	try
    	{
    		player = Manager.createPlayer(getClass().getResourceAsStream(resourcePath), type);
    	}catch(Exception e){}
            
    	try
    	{
    		player.realize();
    	}catch(Exception e){}
    		
    	try
    	{
    		player.prefetch();
    		player.setMediaTime(0);
    	}catch(Exception e){}
            
    	try
    	{
    		// A loop count of -1 repeats playback indefinitely until stop is called.
    		player.setLoopCount(-1);
    		player.start();
    	}catch(Exception e){}
    }
	
    private Player player = null;
}
