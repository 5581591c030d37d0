/*
 * Lists system properties: reads a bundled "/props" resource of property names, sorts them, looks
 * each one up with System.getProperty and shows the name and value pairs on a form. While this
 * runs, a modal alert with a progress gauge shows the current stage, and the finished form then
 * replaces it. Both screens carry the same Exit command, which commandAction handles.
 */
import java.io.InputStreamReader;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class Sym9TestMIDlet extends MIDlet implements CommandListener {
    private boolean started;
    private Command exitCommand = new Command("Exit", Command.EXIT, 1);
    
    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
    
    protected void pauseApp() {
    }
    
    protected void startApp() {
        // startApp runs again after every resume from pauseApp, so this flag keeps the form from
        // being rebuilt and refilled.
        if (started) return;
        
        started = true;
        
        Form form = new Form("Properties Test");
        
        form.setCommandListener(this);
        form.addCommand(exitCommand);
        
        Alert alert = new Alert("");
        alert.addCommand(exitCommand);
        alert.setCommandListener(this);
        alert.setString("Init");
        
        // The maximum of 500 is a placeholder until the real name count is known after reading.
        Gauge gauge = new Gauge(null, false, 500, 0);
        alert.setTimeout(Alert.FOREVER);
        
        // Some hosts (MicroEmulator among them) refuse every Gauge as an indicator; the alert then
        // shows its text alone and the listing goes on.
        try {
            alert.setIndicator(gauge);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        
        Display.getDisplay(this).setCurrent(alert);
        
        try {
            // Room for at most 500 names; a 501st throws ArrayIndexOutOfBoundsException, which the
            // outer catch appends to the form.
            final String[] names = new String[500];
            int count = 0;
            
            boolean comment = false;
            
            alert.setString("Reading props list");
            
            // If the resource is absent, the reader constructor throws NullPointerException, which
            // also lands in the outer catch.
            final InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream("/props"), "UTF-8");
            final StringBuffer line = new StringBuffer();
            int c;
            
            // One property name per line; lines starting with '#' are skipped
            while ((c = reader.read()) != -1) {
                // A line counts as a comment only when '#' is its very first character, so "  #x"
                // is read as the name "#x".
                if (line.length() == 0 && c == '#') {
                    comment = true;
                }
                
                // With "\r\n" endings the '\n' ends an empty line, which the length check below
                // drops.
                if (c == '\n' || c == '\r') {
                    String l = line.toString().trim();
                    
                    if (!comment && l.length() > 0) {
                        names[count++] = l;
                    }
                    
                    comment = false;
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
            
            // Handles a last line that has no trailing newline.
            String l = line.toString().trim();
            
            if (!comment && l.length() > 0) {
                names[count++] = l;
            }
            
            reader.close();
            
            gauge.setMaxValue(count);
            
            alert.setString("Sorting");
            
            final String[] sorted = new String[count];
            System.arraycopy(names, 0, sorted, 0, count);
            String temp = null;
            
            // Exchange sort into ascending String.compareTo order, which compares UTF-16 code
            // units, so "Z" comes before "a".
            for (int i = 0; i < count; i++){
                for (int ii = i + 1; ii < count; ii++){
                    if (sorted[i] != null && sorted[ii] != null && sorted[i].compareTo(sorted[ii]) > 0) {
                        temp = sorted[i];
                        sorted[i] = sorted[ii];
                        sorted[ii] = temp;
                    }
                }
            }
            
            form.append("System Properties:\n");
            
            alert.setTitle("Testing");
            alert.setString("");
            
            for (int i = 0; i < count; i++){
                String k = null;
                
                if ((k = sorted[i]) != null) {
                    try {
                        String v = System.getProperty(k);
                        System.out.println(k + "=" + v);
                        
                        // Unset properties go only to the console, not the form, but still advance
                        // the gauge.
                        if (v == null) {
                            gauge.setValue(i + 1);
                            continue;
                        }
                        
                        form.append(new StringItem(k, v));
                    } catch (Throwable t) {
                        System.out.println(k + ": " + t.toString());
                        t.printStackTrace();
                        form.append(new StringItem(k, t.toString()));
                    }
                    
                    gauge.setValue(i + 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            form.append(e.toString());
        }
        
        // Replaces the alert, whose timeout is FOREVER, so the form always appears once the loop
        // ends or fails.
        Display.getDisplay(this).setCurrent(form);
    }
    
    public void commandAction(Command com, Displayable dis) {
        if (com == exitCommand) {
            notifyDestroyed();
        }
    }
}
