/**
 * Lets a connection task ask the midlet's current menu screen, if there is one, to redraw.
 */
public final class RefreshTask extends BaseTask implements Runnable   {
	   
	    public RefreshTask(Midlet midlet) {
	        this.midlet = midlet;
	    }

	    public final void refresh() {	       
	        if (midlet.menuScreen != null)
	        midlet.menuScreen.refresh();
	    	}
		private Midlet midlet;
}
