import java.awt.Color;

class BlinkThread extends Thread {

    // definitions
    private final AlButton button;

    // constructor for this thread
    BlinkThread( AlButton b ) {

        this.button = b;
    }

    /**
     * Any exception, such as a missing colour parameter, silently ends the blinking.
     */
    public void run() {
        try {
            boolean phase = false;

            // set the text correctly initially
            button.mylab.setText( button.getParameter( "LABEL_ON" ));
            button.mylab.setForeground( new Color(Integer.valueOf(
                button.getParameter( "COL_LABEL_ON" ).substring(1), 16).intValue()));

            // run while it should
            while( button.alarm_state == 1 ) {

                // blink once per second
                sleep( 1000 );

                // still alarmed? toggle the label colour
                if( button.alarm_state == 1 ) {
                    // The off phase uses the no-alarm colour, which is also the label background,
                    // so the text vanishes every other second.
                    if( phase ) {
                        button.mylab.setForeground( new Color(Integer.valueOf(
                            button.getParameter( "COL_NOALM" ).substring(1), 16).intValue()));
                    } else {
                        button.mylab.setForeground( new Color(Integer.valueOf(
                            button.getParameter( "COL_LABEL_ON" ).substring(1), 16).intValue()));
                    }
                    // Toggles once per second, giving a two-second blink cycle.
                    phase = !phase;
                }
            }

        // should not give exception
        } catch( Exception e ) {}
    }
}
