class PollThread extends Thread {

    // definitions
    private final AlButton button;

    // constructor for this thread
    PollThread( AlButton b ) {

        this.button = b;

    }

    public void run() {
        // used for timeout, set default for that too
        int sleeper = 1000, data;
        boolean update = true;
        long lasttime = System.currentTimeMillis();

        // is there a timeout parameter set?
        if( button.getParameter( "TIMEOUT" ) != null ) {

            // yes, read the number of milliseconds
            data = Integer.parseInt( button.getParameter( "TIMEOUT" ));

            // this gives us a range of 1 second to 3 minutes,
            // and we "trust" that they know what they're doing
            // and a range at all is to protect against negative
            if( data > 1000 && data < 180000 ) {
                // Both ends are excluded: 1000 or 180000 given exactly keeps the 1000 ms default.
                // A non-numeric value throws and ends the thread before polling.
                sleeper = data;
            }
        }

        // run always - or until
        while( button.running == true ) {

            // update the alarm state
            try {
                // After an interrupted sleep the next pass skips the poll and only sleeps again.
                if( update )
                    button.updateData();

                // call through to the timer
                sleep( sleeper );

                // set again
                lasttime =  System.currentTimeMillis();

            // we might get interrupted
            } catch( Exception e ) {

                // so we have to check to see
                // if the timeout really was done
                if( System.currentTimeMillis() < lasttime + sleeper ) {
                    // Woken early, so the next pass only sleeps, not polls.
                    update = false;

                // it was
                } else {
                    // The full interval had passed, so the next pass polls again.
                    update = true;
                }
            }
        }
    }
}
