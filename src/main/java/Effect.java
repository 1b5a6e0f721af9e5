/**
 * Models one short-lived on-screen effect whose kind picks its animation, drift and size. The
 * constructor and reset put it in a known starting state, so one object can be reused. update is
 * called once per tick: it counts the timer down, lifts phase-0 kinds below 14 by a per-kind
 * amount from GameTables.spriteRise, and then sets frame and position by kind. It returns false
 * once the effect has died. width and height read per-kind sizes from GameTables for kinds below
 * 14, which gives update the jitter range for kind 7.
 */
public final class Effect {
    public boolean alive;
    public boolean visible;
    public int posX;
    public int posY;
    public int frame;
    public int kind;
    public int direction;
    public int speed;
    public byte phase;
    public int timer;

    
    public Effect(final int x, final int y, final int kind, final int speed, final int dir, final int time) {
        reset(x, y, kind, speed, dir, time);
    }

    public final void reset(final int x, final int y, final int kind, final int speed, final int dir, final int time) {
        alive = true;    
        this.kind = kind;
        // Kinds 0, 4, 6 and every kind from 14 up start hidden; for example kind 7 is visible and
        // kind 15 is not.
        visible = this.kind != 0 && this.kind != 4 && this.kind != 6 && this.kind < 14;
        posX = x;
        posY = y;
        this.speed = speed;
        frame = 0;
        if(this.kind == 30)
            frame = 11;
        else {     
        // Kinds from 14 up store their frame as an offset, so kind 17 starts on frame 3.
        if(this.kind >= 14) frame = this.kind - 14; else frame = 0;
        
    }
        direction = dir;
        timer = time;
        phase = 0;
    }

    public final boolean update() 
    {
        // A positive timer counts down and kills the effect when it reaches zero, so a timer of 1
        // lasts one call; zero or a negative timer never expires here.
        if(timer > 0 && --timer == 0) alive = false;
        if(!alive) return false;
        if (phase == 0 && kind < 14) {     	
        	// spriteRise is indexed by kind, so only kinds below 14 may move here.
        	posY -= GameTables.spriteRise[kind];
        }
        
        // animation frame and movement depend on the sprite kind
            if(kind == 0) {
               	// Kind 0 shows frame 0 until the timer drops to 25, then frame 1.
               	if(timer > 25) frame = 0; else frame = 1;
            	}else
	                if(kind == 4) {
	                    if(phase == 0) frame = 0;
	                    else
	                    	if(timer > 10) frame = 1; 
	                    else frame = 2;
	                	}
	                else
	                    if(kind == 6)
	                        frame = 0;
	                   else
	                        if(kind == 7) {
	                            // Toggles between frames 0 and 1.
	                            frame = ++frame % 2;
	                            // Random sideways jitter within half the height either way, so a
	                            // height of 10 gives a shift of -5 to 5.
	                            posX += Midlet.rnd(-this.height() / 2, this.height() / 2);
	                            }
	                        else	
	                            if(kind == 8) frame = ++frame % 4;
	                                else
	                                    if(kind == 10) {
	                                        // Kind 10 plays frames 0 to 3 once, stepping 2 pixels
	                                        // right on each of frames 1 to 3, and dies when the
	                                        // frame would reach 4.
	                                        frame++;
	                                        if(frame >= 4) {
	                                            frame = 0;
	                                            alive = false;
	                                        } else
	                                        posX += 2;
	                                    }                                
	                                   else
	                                        if(kind == 11)
	                                        {
	                                            // In phase 0 the timer also loses one at the top of
	                                            // update, so it drops by two per call: starting from
	                                            // 50 it runs 48, 46 and so on until 8, then becomes
	                                            // -1, which stops expiry, and phase 1 begins.
	                                            if(phase == 0)
	                                            {
	                                                frame = 0;
	                                                if(timer < 0) timer = 50; else                                                
	                                                if(--timer < 10) { timer = -1; phase = 1; };
	                                            } else {
	                                            // In phase 1 it slides 2 pixels per call, right for
	                                            // direction 0 and left otherwise, cycling frames 0
	                                            // to 2.
	                                            if(direction == 0) posX += 2; else posX -= 2;
	                                            frame = ++frame % 3;
	                                        }
	                                   } 
	                                   else if (kind == 30)
	                                        frame = 11;
	                                   else if (kind >= 14)
	                                	   frame = kind - 14;
	                                   else
	                                       if (kind == 12) {
	                                	   // Kind 12 keeps frame 0 and drifts 1 pixel left per
	                                	   // call.
	                                	   frame = 0;
	                                	   posX--;
	                                   }
	                                    else if (kind != 0) frame = ++frame % 2;

		// Returns true while alive, so a caller can drop the effect as soon as this returns false.
		return true;
    }
    public final int width() {
    	 // Kinds 14 and above share a fixed 20x20 size, and lower kinds use the GameTables tables.
    	 if(kind >= 14) return 20;
    	 return GameTables.spriteW[kind];
    	}

    public final int height() {
   	 if(kind >= 14) return 20;
    	return GameTables.spriteH[kind];
   	}

   
}
