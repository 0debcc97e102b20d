import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class AlButton extends Applet {

    JLabel mylab;

    public void start() {
        // A start after stop drops the old label, polls again and shows the first answer anew.
        removeAll();
        running = true;
        last_alarm = 3;
        setLayout( new GridLayout( 1, 1 ));

        // The placeholder text only sizes the label until the first poll replaces it.
        mylab = new JLabel( "01234567890123456", SwingConstants.CENTER );
        // Colour parameters are read as "#rrggbb" style strings, so the first character is dropped
        // and the rest parsed as hex. A missing parameter throws here.
        mylab.setForeground( new Color(Integer.valueOf(getParameter("COL_NOALM").substring(1), 16).intValue()));
        mylab.setBackground( new Color(Integer.valueOf(getParameter("COL_NOALM").substring(1), 16).intValue()));
        mylab.setOpaque( true );

        setFont ( new Font( "arial", Font.BOLD, 12 ));

        add( mylab );

        setBackground( new Color(Integer.valueOf(
            getParameter("COL_NOALM").substring(1), 16).intValue()));

        // Each start() builds a new label in place of the old one and a new poll thread.
        new PollThread( this ).start();
    }

    /**
     * Set by start(), cleared by stop() or destroy(); PollThread checks it once per pass and ends
     * at most one sleep interval later.
     */
    public volatile boolean running = true;

    public void stop() {
        running = false;
    }

    public void destroy() {
        running = false;
    }

    public void updateData() {
        try {
            // the URL to ask for the data
            URL url = new URL( "http://" +
                getCodeBase().getHost() +
                "/cgi-bin/devalarm.cgi" );

            // the connection to this object
            URLConnection server = url.openConnection();

            // we need to send output
            server.setDoOutput( true );

            // set up print writer to send UID
            PrintWriter pw = new PrintWriter( server.getOutputStream() );
            // The script receives one line, "UID=" followed by the UID parameter, as the POST
            // body.
            pw.println( "UID=" + getParameter( "UID" ));
            pw.close();

            // read back the script answer, and close it however the reading ends
            try( BufferedReader in = new BufferedReader (
                new InputStreamReader( server.getInputStream()))) {

                // get number, one line, only one
                String number = in.readLine();

                // only act on an actual answer
                if( number != null ) {
                    // all zeros means no alarm
                    if( number.equals( "00000000000" )) {
                        // Only an exact eleven-zero line clears the alarm; any other non-null line,
                        // blank included, counts as an alarm.
                        alarm_state = 0;
                    } else {
                        alarm_state = 1;
                    }

                    // set the alarm if new one
                    setAlarm();
                }
            }

        } catch( Exception e ) {
            // no luck, don't set anything
            // this is a kluge, but i'll preserve
            // the old state this way. so there.
        }
    }

    // unique marker for start.
    private int last_alarm = 3;

    // set the alarm state
    volatile int alarm_state = 2;
    /**
     * last_alarm starts at 3 and alarm_state at 2, so the first real answer of 0 or 1 always
     * differs and is acted on.
     */
    public void setAlarm() {
        // will we call the alarm thread?

        // only act when the state changed
        if( alarm_state != last_alarm ) {

            // we clear correctly no matter what
            last_alarm = alarm_state;

            // are we with or without?
            if( alarm_state == 0 ) {

                // this is the easier of the two
                setBackground( new Color(Integer.valueOf(
                    getParameter("COL_NOALM").substring(1), 16).intValue()));
                // The label is opaque, so its background must be reset as well as the applet's.
                mylab.setBackground(new Color(Integer.valueOf(
                    getParameter("COL_NOALM").substring(1), 16).intValue()));
                mylab.setText( getParameter( "LABEL_OFF" ));
                mylab.setForeground( new Color(Integer.valueOf(
                    getParameter("COL_LABEL_OFF").substring(1), 16).intValue()));

            // with?
            } else {
                // Each change into alarm starts its own blink thread, which stops on its own once
                // alarm_state leaves 1.
                new BlinkThread( this ).start();
            }
        }
    }
}
